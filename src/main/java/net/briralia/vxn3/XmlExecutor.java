package net.briralia.vxn3;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
  An XML transaction executor that can perform ServiceDiscovery etc.
  */
public class XmlExecutor {

    /*-------------  ctor: -------------*/
    /**
      Constructor which takes the API interface as an argument
      @param  vxn  API interface to the server instance
      */
    public XmlExecutor(VXNIfce vxn) throws  KeyStoreException,
                                            NoSuchAlgorithmException,
                                            UnrecoverableKeyException,
                                            KeyManagementException,
                                            IOException,
                                            CertificateException {

        m_vxn = vxn;
        // The checked exceptions declared by this constructor can only come from creating the
        // RequestSender.
        m_rqSend = new RequestSender(vxn);
    }


    /*-------------  methods: -------------*/
    /**
     Executes the XML request against the discovered URLs and lets the request
     parse the XML response.
     <br> Note: a failed URL is dropped and the next one is tried while the error
     can be retried; Service Discovery is repeated at most once when the URLs run out.
     */
    void execute(RequestSupport xmlReq) throws VXNException, IOException {

        // increase transaction count with synch
        boolean discover = false;
        // The transaction count is reset to 0 at the end of each successful discovery.
        synchronized(this) {
           m_sdNumTrans ++;

           if(m_urlList.size() == 0) {
                discover = true;
           }
        }

        if(discover == true) {
           doServiceDiscovery(m_vxn);
        }

        // note: we give the doServiceDiscovery above a chance to get the problems,
        // then try to send request. If we still have problems after this, we discover again,
        // etc.

        boolean tryDiscovery = false;
        int attempts = 0; // counts any requests
        int urlNum = 0;  // number of urls

        synchronized(this) {
            urlNum = m_urlList.size();
        }
        boolean gotResponse = false;

        // Each failed attempt drops the head URL. When the list runs out, discovery is repeated at
        // most once per call.
        while(  !gotResponse && urlNum > 0 ) {

           if(m_log.isLoggable(Level.FINE)) {
               m_log.fine("execute(): atempts left: " + urlNum);
           }

           // Only VXNException is handled here. IOException and runtime exceptions propagate at
           // once and leave the URL list unchanged.
           try {

                // get request string
                String request = xmlReq.createXmlRequest();

                // select url and set
                String url = selectUrl();
                // This exception is retriable and is caught below like any other send failure.
                if(url == null || url.length() == 0)
                   throw new VXNException("No usable URLs to select from!", true);

                xmlReq.setUrl(url);

                // this returns here unless exception was thrown
                String response = getRequestSender().sendRequest(request, url);
                // Parsing is inside the try, so a VXNException from parsing also drops the current
                // URL.
                xmlReq.parseXmlResponse(response);
                gotResponse = true;

           } catch (VXNException ex) {
                String msg = null;

                if(m_log.isLoggable(Level.FINE)) {
                    msg = "execute(): Exception: " + ex.getMessage();
                    m_log.fine(msg);
                }

                // Index 0 is the URL that selectUrl returned, as getCurrentUrl always reads the
                // head of the list.
                synchronized(this) {
                    if(m_urlList.size() > 0) {
                        m_urlList.remove(0);  // remove wrong URL
                    }
                    // decrease num retires
                    urlNum = m_urlList.size();
                }

                // out of URLs, get new ones
                if((urlNum <= 0) && !tryDiscovery) {
                    // tryDiscovery limits this to one rediscovery per execute call.
                    doServiceDiscovery(m_vxn);
                    synchronized(this) {
                       urlNum = m_urlList.size();
                       tryDiscovery = true;
                    }
                }

                // we try transaction repeatedly,
                // but don't discover repeatedly
                boolean canRetry = false;
                Throwable e;
                // check if this is retriable
                // errors from XML processing should break here
                for(e = ex; e != null; e = e.getCause()) {

                   if(e instanceof VXNException && ((VXNException)e).m_canRetry) {
                       canRetry = true;
                       break;
                   }
                }

                // check if error can be retried
                if(m_log.isLoggable(Level.FINE)) {
                    m_log.fine("execute(): size of url list: " + m_urlList.size()
                        + ", ex.m_canRetry: " + ex.m_canRetry
                        + ", attempts: " + urlNum);
                }

                // if can be retried and we have retries left - try again
                if(!canRetry || urlNum <= 0) {
                    // we got the caused exception, throw it, not urlNull exception that hides it
                    throw ex;
                }
           }
           if(m_log.isLoggable(Level.FINE)) {
               m_log.fine("execute(): size of url list: " + m_urlList.size()
                          + ", attempts: " + urlNum);
           }
        }

        // no discovery URLs: nothing was sent
        if(!gotResponse)
           throw new VXNException("No usable URL returned from ServiceDiscovery!");
        return;
     }
      /**
      Selects the URL to use for the next request, running Service Discovery
      first when no URLs are known or the list has expired
      @return the selected URL, or an empty string if none is available
      */
     //--------------------------------------------------------------------------------------
     protected String selectUrl() throws VXNException {
         // to guard Integer overflow, use long for time
         long timeSince = System.currentTimeMillis() - m_sdLastTime;

         int size = 0;
         synchronized(this) {
            size = m_urlList.size();
         }

         // m_sdLastTime starts at 0, so on the first call timeSince is the whole epoch time, far
         // above 604800000, and discovery runs.
         if(size == 0 || timeSince >= MAXTIMEINTERVAL) {
            doServiceDiscovery(m_vxn);
         }
         String url = getCurrentUrl();

         if(m_log.isLoggable(Level.FINE)) {
             m_log.fine("selectUrl(): size of url list: " + m_urlList.size());
             m_log.fine("selectUrl(): selected [" + url + "]");
         }
         return url;
     }
    //--------------------------------------------------------------------------------------
    /**
      Performs ServiceDiscovery
      */

    synchronized void doServiceDiscovery(VXNIfce vxn) throws VXNException {

        try {

            // try load from file if allowed
            boolean loaded = false;
            // The saved list is tried at most once per setUseSavedUrls(true). The flag is cleared
            // before loading, so a failed load falls back to network discovery and is not
            // repeated.
            if(m_useSavedUrls) {
                // use only once
                m_useSavedUrls = false;

                UrlListLoader uListLoader = new UrlListLoader();
                List loadedList = null;
                try {
                    loadedList = uListLoader.load(getSavedUrlsFileName());
                }
                catch(VXNException e) {
                    if(m_log.isLoggable(Level.WARNING)) {
                        String msg = "doServiceDiscovery(): error when loading " +
                                     "URL list from file  [" +
                                     getSavedUrlsFileName() + "]";
                        Throwable cause = e.getCause();
                        if(cause != null)
                            msg += ": "+cause.getMessage();
                        m_log.warning(msg);
                    }
                }
                if(m_log.isLoggable(Level.FINE)) {
                    m_log.fine("doServiceDiscovery(): loaded url list. " +
                               "list timestamp: [" +
                               new Date(uListLoader.getFileTimestampSec()*1000L) +
                               "]");
                }

                if(loadedList != null) {
                    // url list validates by time
                    if(uListLoader.getFileTimestampSec()*1000L + MAXTIMEINTERVAL
                       > System.currentTimeMillis()) {

                        // got good list, use it
                        m_urlList = loadedList;
                        loaded = true;

                        if(m_log.isLoggable(Level.FINE)) {
                            m_log.fine("doServiceDiscovery(): using loaded url list.");
                        }
                    }
                }
            }
            // loaded from file failed or explicitly not allowed
            if(!loaded) {

                // the same timeout is used for discovery and for pings
                int timeoutInterval = vxn.getTimeout();
                List sdList = vxn.getServiceDiscoveryList();
                // With no discovery list the method returns without changing the URL list or
                // m_sdLastTime, so the next selectUrl tries discovery again.
                if (sdList == null) return;

                ArrayList threadList;
                List discoveredUrls = null;

                SDThread.Notifier notf = new SDThread.Notifier();
                // Holding notf's monitor while the threads start means no thread can notify on
                // notf until wait below releases it, so an early report is not lost.
                synchronized(notf) {

                    // invite a plural of ServiceDiscovery threads to the dance
                    threadList = new ArrayList(10);

                    Iterator iter;

                    iter = sdList.iterator();
                    int i = 0;
                    // At most the first 10 discovery URLs get a thread. Any others are ignored.
                    while (iter.hasNext() && i < 10) {

                        String url = (String)iter.next();
                        SDThread thread = new SDThread(url, notf, vxn);
                        // add to array such that we cleanup later
                        threadList.add(thread);
                        // Daemon threads do not keep the JVM alive if they are still blocked after
                        // being interrupted.
                        thread.setDaemon(true);
                        thread.start(); ++i;
                    }

                    // wait for success or failure (notification) or timeout
                    notf.wait(timeoutInterval);

                    // kill zombie threads
                    iter = threadList.iterator();
                    while (iter.hasNext()) {
                        ((Thread)iter.next()).interrupt();
                    }

                    //----------------------------------------------------
                    if(notf.m_thread == null) {
                        if(m_log.isLoggable(Level.FINE)) {
                            m_log.fine("doServiceDiscovery(): No transaction URLs within the timout "
                               + timeoutInterval + "msec.");
                        }
                        throw new VXNException("No usable URL returned from ServiceDiscovery!");
                    }

                    // ok, we got something. Get list to work on
                    discoveredUrls = notf.m_thread.getUrlList();

                } // unlock notf here
            // end synch block

            //----------------------------------------------------
             // Loop over returned URLs and Ping them

             // clear any old info
             m_urlList.clear();

             // The old URL list has just been cleared, so only URLs that answer a ping in this
             // round end up in it.
             PingThread.Notifier notfP = new PingThread.Notifier();
             notfP.m_allFinished = false;

             synchronized(notfP) {

                 // launch a plural of Ping threads
                 ArrayList pingThreads = new ArrayList(10);

                 Iterator iter1 = discoveredUrls.iterator();
                 int i = 0;
                 // At most the first 10 returned URLs are pinged.
                 while (iter1.hasNext() && i < 10) {
                     String urlPing = (String)iter1.next();

                     PingThread pingThr = new PingThread(urlPing, notfP, vxn);
                     pingThreads.add(pingThr);
                     pingThr.setDaemon(true);
                     pingThr.start(); ++i;
                 }

                 // one catch: we should timeout early
                 // when first ping comes back and
                 // we have some URLs. So, we wait
                 // until we get first url and then reset time and
                 // put timeout to <= 2s, then when we get some URLs, notify
                 int lastAttemptsLeft = pingThreads.size();
                 int attemptsLeft = lastAttemptsLeft;


                 boolean firstNotification = true;

                 int timeToWait = timeoutInterval;
                 long currentTime = System.currentTimeMillis();
                 long lastTime    = currentTime;

                 while ( lastAttemptsLeft > 0 && timeToWait > 0 ) {

                     // wait releases notfP's monitor so ping threads can report. It returns on a
                     // notify, on timeout, or spuriously, and the elapsed time is taken into
                     // account below.
                     notfP.wait(timeToWait);

                     // analyze the threads that reported back since the last wake-up;
                     // successful pings are added to the url list

                     // check time
                     lastTime = currentTime;
                     currentTime = System.currentTimeMillis();

                     // Only the time spent in this wait is subtracted, so all rounds together wait
                     // at most timeoutInterval. For example, with a 10000 ms timeout and the first
                     // successful ping after 3000 ms, 7000 ms remain, and the cap below then cuts
                     // this to 2000.
                     timeToWait -= (currentTime - lastTime);

                     // m_threadList holds only the threads that reported since the last wake-up,
                     // and it is cleared after each round. Each reported thread lowers
                     // attemptsLeft once, so the loop ends once every started ping has reported.
                     Iterator itrt = notfP.m_threadList.iterator();
                     while(itrt.hasNext()) {

                        PingThread pth = (PingThread)itrt.next();
                        // only positive work times are successful pings
                        if(pth.getWorkTime() > 0) {
                            // The list is sorted by ping time in ascending order further down, so
                            // index 0, which getCurrentUrl returns, is the fastest URL that
                            // answered.
                            UrlListElem uLE = new UrlListElem(pth.getUrl(), pth.getWorkTime());
                            m_urlList.add(uLE);
                        }
                        --attemptsLeft;
                     }

                     // check if m_urlList is ready
                     if(m_urlList.size() > 0 && firstNotification) {
                        // restet time
                        if(timeToWait > 2000) timeToWait = 2000;
                        firstNotification = false;
                     }

                     // reset our stored # of threads
                     notfP.m_threadList.clear();
                     lastAttemptsLeft = attemptsLeft;
                 }

                 // set global crossing to signal PingThread
                 // they don't need to come back
                 notfP.m_allFinished = true;

                 // stop the remaining ping threads
                 iter1 = pingThreads.iterator();
                 while (iter1.hasNext())
                    ((Thread)iter1.next()).interrupt();

                 // Reaching this point with an empty list means no ping succeeded within the time
                 // left.
                 if(m_urlList.size() == 0) {

                    if(m_log.isLoggable(Level.FINE)) {
                        m_log.fine("doServiceDiscovery(): No successful Pings within the timeout "
                               + timeoutInterval + "msec.");
                    }
                    throw new VXNException("No usable URL returned from ServiceDiscovery!");
                 }
             }// unlock notfp
        }// end if(!loaded)

        // sort list by pingTime
        Collections.sort(m_urlList);

        // m_sdNumTrans is accessed only from w a lock
        m_sdNumTrans = 0;

        // to guard Integer overflow, use long for time
        m_sdLastTime = System.currentTimeMillis();

        //------------------
        // if url list is ready, write it out to the file for future usage

        String fname = getSavedUrlsFileName();

        // Saving happens only when a non-empty file name was set, because setSavedUrlsFileName
        // turns saving on only in that case.
        if(fname != null && m_saveUrls) {

           saveUrlsToFile(fname);
        }
    } catch (Throwable e) {
        if(m_log.isLoggable(Level.FINE)) {
            m_log.fine("doServiceDiscovery(): Exception: " + e.getMessage());
        }
        throw new VXNException("No usable URL returned from ServiceDiscovery!", e);
     }
     if(m_log.isLoggable(Level.FINE)) {
         m_log.fine("doServiceDiscovery(): finished, size of url list: " + m_urlList.size());
     }
     return;
   }
    //--------------------------------------------------------------------------------------
    /**
      Forces a re-ServiceDiscovery on the next transaction
      */
    public void forceServiceDiscovery () {
        // Setting this to 100 ms after the epoch makes the age check in selectUrl exceed one week,
        // so the next selectUrl runs discovery. The current list is kept until then.
        m_sdLastTime = 100L;
    }
    //--------------------------------------------------------------------------------------
    /**
      Processes an ErrorResponse appropriately
      */
      void processErrorResponse () throws VXNException {

        // The head URL is the one that was used last, so it is the one dropped.
        synchronized(this) {
            if(m_urlList.size() > 0)
                m_urlList.remove(0);  // remove wrong URL
        }

        // we got no responses, if don't have urls to use, re-discover now
        if( m_urlList.size() == 0) {
           // Rediscovery happens right away only when no URLs remain.
           doServiceDiscovery(m_vxn);
        }

        return;
    }
    //--------------------------------------------------------------------------------------
    /*---------------- inner classes ----------------------*/
     public static class UrlListElem implements Comparable {

         public UrlListElem (String url, long pingTimeMs) {
             m_url = url;
             m_pingTime = pingTimeMs;
         }
         public String getUrl() { return m_url; }
         public long getPingTime() { return m_pingTime; }

         public int compareTo(Object o) {
             // Comparing with anything other than a UrlListElem throws ClassCastException.
             long ptime1 = ((UrlListElem)o).getPingTime();
             // Values are compared rather than subtracted, so very large ping times cannot
             // overflow the int result. The order is ascending by ping time.
             return (m_pingTime < ptime1 ? -1 : (m_pingTime == ptime1 ? 0 : 1));
         }

         private String        m_url;
         private long         m_pingTime;
     }
    //--------------------------------------------------------------------------------------
    /*-------------  properties: -------------*/
    /*-------------  SYNC get/set: -------------*/
     /**
        Return the urlList
      <p>
      @param none
      @return <code>List</code> returns the urlList
      */
    synchronized List getUrlList() {
        // return vector of strings
        List urls = new ArrayList(5);

        // The result is a new list of URL strings, so changes made by the caller do not touch
        // m_urlList.
        Iterator it = m_urlList.listIterator();
        while(it.hasNext()) {
            UrlListElem elem = (UrlListElem)it.next();
            urls.add(elem.getUrl());
        }

        return urls;
    }
    //--------------------------------------------------------------------------------------
    /*-------------  SYNC get/set: -------------*/
     /**
      * returns service URL or an empty string.
      * @return <code>String</code> service URL selected or an empty string
      */
    private String getCurrentUrl() {
        String url = null;
        UrlListElem urlElem = null;
        synchronized(this){
           // An empty list yields "" rather than null, and callers treat both as no URL.
           if(m_urlList.size() == 0) return "";
           urlElem = (UrlListElem)m_urlList.get(0);
        }

        if(urlElem == null)
            return "";
        else
            return urlElem.getUrl();
    }

    /*-------------  private/protected properties: -------------*/

     private List       m_urlList = new ArrayList(5);       // list of URLs
     private VXNIfce     m_vxn     = null;  // core interface


    VXNIfce getVxn() { return m_vxn; }
    Socket getSocket() { return m_rqSend.getSocket() ; }
    public RequestSender getRequestSender() { return m_rqSend;}

    private RequestSender m_rqSend = null;

    private volatile int    m_sdNumTrans = 0;    // number of transactions performed since last service discovery
    private volatile long   m_sdLastTime = 0;    // last time service discovery was performed (in msecs)
    /**
     * 60*60*24*7*1000 = 604800000, which still fits in an int before being widened to long.
     */
    private static final long    MAXTIMEINTERVAL = 60 * 60 * 24 * 7 * 1000;  // 604800000 miliseconds (one week)

    //-------------------------------------------------------------
    // URL loading/saving related
    //
    /**
     Sets name of the file to load/save the service URLs fetched from the Service Discovery.
     Note that this call will enable saving the urls to the file.

     @param fname file name to save/load to/from
     */
    public synchronized void setSavedUrlsFileName(String fname) {
       // A null or empty name turns saving off.
       m_savedUrlsFileName = fname;
       if(m_savedUrlsFileName != null &&
          m_savedUrlsFileName.length() != 0) {
          setSaveUrls(true);
       }
       else {
          setSaveUrls(false);
       }
    }
    //--------------------------------------------------------------------------------------
    /*-------------  SYNC get/set: -------------*/
     /**
      * returns file name used or saving the service URLs obtained from the Service Discovery.
      * @return <code>String</code> file name used or saving the service URLs
      * obtained from the Service Discovery.
      *
      */
    public synchronized String getSavedUrlsFileName() {
        return m_savedUrlsFileName;
    }
    //--------------------------------------------------------------------------------------
    /*-------------  SYNC get/set: -------------*/
     /**
        Controls loading of the URLs at the nex call to the Service Discovery.
      <p>
      @params <code>boolean</code> - whether to load saved URLs when doing Service Discovery
      */
    public synchronized void setUseSavedUrls(boolean useSavedUrls) {
         m_useSavedUrls = useSavedUrls;
    }
    //--------------------------------------------------------------------------------------
    synchronized void setSaveUrls(boolean bval) {
         m_saveUrls = bval;
    }

    /**
     *  This saves the URL list to a file together with the discovery time and service id
     */
    void saveUrlsToFile(String fileName) throws VXNException {

        // "0" is written as the service id when there is no interface.
        String svcId = "0";

        VXNIfce vxn = getVxn();
        if(vxn != null) {
            svcId = vxn.getSvcID();
        }
        
        // The saved discovery time is m_sdLastTime, which doServiceDiscovery sets just before
        // calling this while holding the lock.
        UrlListLoader.save(fileName, m_sdLastTime, svcId, m_urlList);

    }

    boolean m_useSavedUrls = false;   // whether to use save URlList in service discovery
    boolean m_saveUrls = false;   // whether to save the URL list after service discovery
    String m_savedUrlsFileName = null;

    //--------------------------------------------------------------------------------------

    // for console
    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");

}
// END XmlExecutor.java
