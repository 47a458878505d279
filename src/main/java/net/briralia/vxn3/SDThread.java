package net.briralia.vxn3;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Vector Network V3 Client TCP Client Library.
 * 
 * Thread that queries a VSPS for the list of URLs offering the service.
 */
class SDThread
        extends Thread {

    /**
     * An object that synchronizes between main thread and this thread query VSPS for list of other VSPSs.
     */
    public static class Notifier {

        /** the first thread that finished the query. */
        public SDThread m_thread;

        /**
         * Constructor just initialize members.
         */
        public Notifier() {
            m_thread = null;
        }
    }

    /** The URL to query. */
    private String m_url = null;

    /** An object that synchronizes between main thread and this thread. */
    private Notifier m_notifier = null;

    /** the VXN Interface object to use for sending request, etc. */
    private VXNIfce m_vxn = null;

    /** the list of URLs received from the query. */
    private List m_urlList = null;

    /** JDK logger. */
    private static Logger m_log = Logger
            .getLogger("net.briralia.vxn3");

    /**
     * @return The list of URLs received from the query
     */
    List getUrlList() {
        return m_urlList;
    }

    /**
     * Constructor of the class.
     * 
     * @param url
     *            the URL of the VSPS to query.
     * @param notifier
     *            An object that synchronizes between main thread and this thread.
     * @param vxn
     *            The VXN Interface object to use for sending request, etc..
     */

    public SDThread(String url, Notifier notifier, VXNIfce vxn) {
        m_url = url;
        m_notifier = notifier;
        m_vxn = vxn;
    }

    /**
     * Queries <url>/<service ID> and parses the reply into a URL list. Only the first thread to
     * finish is recorded in the notifier; later threads are ignored even if they succeed.
     */
    public void run() {
        try {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("SDThread.run().");
            }
            RequestSender sender = new RequestSender(m_vxn);
            // if the passed URL string does not have a trailing slash
            // append one: we'll need it later.
            int lastCharIndex = m_url.length() - 1;
            // An empty URL throws StringIndexOutOfBoundsException here, which the catch below only
            // logs. For example, "host/sd" becomes "host/sd/", then "host/sd/X" for service ID
            // "X".
            if ('/' != m_url.charAt(lastCharIndex)) {
                m_url = m_url + '/';
            }

            // append the service ID to the URL.
            m_url = m_url + m_vxn.getSvcID();
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("SDThread: run(): url: [" + m_url + "]");
            }

            ServiceDiscovery sd = new ServiceDiscovery(
                    m_vxn.getDid(), m_vxn.getMid(), m_vxn.getTid(), m_vxn
                            .getApplication(), "service discovery", m_vxn);
            sd.setUrl(m_url);
            // The request string is null; sd is used only to parse the response.
            String response = sender.sendRequest(null, m_url);
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("SDThread.run(): response: " + response);
            }

            // interrupted() clears the flag. An interrupted thread skips parsing and never touches
            // the notifier.
            if (interrupted()) {
                // the other thread is finished.
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("SDThread.run(): interrupted - exiting.");
                }
                return;
            }

            sd.parseXmlResponse(response);
            m_urlList = sd.getUrlList();
            // The null check lets only the first arriving thread set m_thread and call notify().
            synchronized (m_notifier) {
                if (null == m_notifier.m_thread) {
                    m_notifier.m_thread = this;
                    m_notifier.notify();
                }
            }
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("SDThread.run(): Exiting");
            }
        } catch (Throwable t) {
            // Failures are only logged, so a failed thread never sets m_thread.
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("SDThread.run(): " + "exception: " + t);
                while (null != t) {
                    StackTraceElement[] elements = t.getStackTrace();
                    for (int i = 0; i < elements.length; i++) {
                        m_log.fine(" --- " + elements[i].toString());
                    }
                    t = t.getCause();
                    if (null != t) {
                        m_log.fine(" *** caused by: " + t);
                    }
                }
            }
        }
    }
}
