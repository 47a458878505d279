package net.briralia.vxn3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Vector Network V3 Client TCP Client Library. This class is used to perform a
 * merchant self-registration on VSN. It sends out a <code>RegisterMerchant</code>
 * then <code>ActivateMerchant</code> requests.
 */
public class SelfRegistration {

    /**
     * Constructor that does not require DID.
     */
    public SelfRegistration(List sdUrlList, String mid, String tid,
            String application, String svcID)
            throws VXNException {
        // With no DID given, an empty string is used rather than null.
        init(sdUrlList, null, "", mid, tid, application, svcID);
    }

    /**
     * general constructor with DID.
     */
    public SelfRegistration(List sdUrlList, String did, String mid, String tid,
            String application, String svcID)
            throws VXNException {
        init(sdUrlList, null, did, mid, tid, application, svcID);
    }

    /**
     * Constructor that does not require DID.
     */
    public SelfRegistration(String srsUrl, String mid, String tid,
            String application, String svcID)
            throws VXNException {
        List srsUrlList = new ArrayList();
        srsUrlList.add(srsUrl);
        // A single SRS URL is wrapped in a list, and no SD lookup happens.
        init(null, srsUrlList, "", mid, tid, application, svcID);
    }

    /**
     * general constructor with DID.
     */
    public SelfRegistration(String srsUrl, String did, String mid, String tid,
            String application, String svcID)
            throws VXNException {
        List srsUrlList = new ArrayList();
        srsUrlList.add(srsUrl);
        init(null, srsUrlList, did, mid, tid, application, svcID);
    }

    /**
     * Initialize members. If a list of SD URLs is given, the SRS URL list is
     * obtained by querying them; otherwise the given SRS URL list is used.
     * 
     * @param sdUrlList
     *            if not <code>null</code>, the SD URLs to query for the SRS URL list.
     * @param srsUrlList
     *            The SRS URL list used when no SD URL list is given.
     * @param did
     *            The DID of the merchant
     * @param mid
     *            The Merchant ID of the merchant
     * @param tid
     *            The Terminal Id of the merchant
     * @param application
     *            The Application to be used
     * @param svcID
     *            The Service ID to be used
     * @throws VXNException
     */
    private void init(
            List sdUrlList, List srsUrlList,
            String did, String mid, String tid, String application, String svcID)
            throws VXNException {

        try {
            // Any failure building the VXN is rethrown as an unchecked RuntimeException, not as a
            // VXNException.
            m_vxn = new VXN(null, did, mid, tid, application, svcID);
        } catch (Throwable t) {
            throw new RuntimeException("Exception in the SelfRegistration", t);
        }

        if (null != sdUrlList) {
            // When SD URLs are given, their answer replaces srsUrlList. This call throws if no SD
            // URL yields a non-empty list.
            srsUrlList = getListOfSrsUrlsFromListOfSdUrls(m_vxn, sdUrlList);
        }

        if (m_log.isLoggable(Level.FINE)) {
            Iterator it = srsUrlList.iterator();
            while (it.hasNext()) {
                String s = (String) it.next();
                m_log.fine("SelfRegistration: init(): srsUrl: [" + s + "]");
            }
        }

        if (null == srsUrlList) {
            // Ensures setSrsUrlList never receives null from here.
            srsUrlList = new ArrayList();
        }
        setSrsUrlList(srsUrlList);
    }

    /**
     * Get the SRS URL list by querying the given SD URLs until one answers.
     * 
     * @param vxn
     *            The VXN object.
     * @param sdUrlList
     *            The SD URLs to query.
     * @return SRS URL list.
     * @throws VXNException
     */
    List getListOfSrsUrlsFromListOfSdUrls(VXN vxn, List sdUrlList)
            throws VXNException {

        // SD URLs are tried in order. The first one whose response parses ends the loop, even if
        // its list is empty. An empty result then throws below instead of moving on to the next
        // URL.
        List urlList = null;
        Iterator it = sdUrlList.iterator();
        while (it.hasNext()) {
            try {
                String url = (String) it.next();

                // An empty URL throws here and is caught, so the next one is tried. For example,
                // "host/sd" becomes "host/sd/srs".
                if ('/' != url.charAt(url.length() - 1)) {
                    url = url + '/';
                }

                url = url + "srs";

                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("SelfRegistration: getSrsUrlFromListOfSdUrls(): url: ["
                            + url + "]");
                }

                RequestSender sender = new RequestSender(m_vxn);
                ServiceDiscovery sd = new ServiceDiscovery("",
                        "", "", "", "", m_vxn);
                sd.setUrl(url);
                String response = sender.sendRequest(null, url);
                sd.parseXmlResponse(response);
                urlList = sd.getUrlList();
                break;
            } catch (Throwable t) {
                // try another one.
            }
        }

        // Both null (no URL answered) and an empty list count as failure.
        if (null == urlList || true == urlList.isEmpty()) {
            throw new VXNException("Failed to get Self Registration URL");
        }
        return urlList;
    }

    /**
     * Send request to VSPS and returns response. If fails, will try all URL until one
     * responds.
     * 
     * @param req
     *            The request
     * @param urlList
     *            The SRS URLs to send request to.
     * @return The response
     * @throws VXNException
     */
    protected String sendRequestRetrying(String req, List urlList)
            throws VXNException {
        // An empty urlList skips the loop, so "" is returned.
        String response = "";

        XmlExecutor executor = m_vxn.getXmlExecutor();

        // randomize the list.
        List urlListShuffled = new ArrayList(urlList);
        // The copy leaves the caller's list untouched. The try order changes on each call.
        Collections.shuffle(urlListShuffled);
        Iterator iterator = urlListShuffled.iterator();
        while (iterator.hasNext()) {
            String currentUrl = (String) iterator.next();
            try {
                RequestSender sender = executor.getRequestSender();
                response = sender.sendRequest(req, currentUrl);
                break;
            } catch (IOException e) {
                // Only the failure on the last URL is thrown, wrapped; earlier failures are
                // dropped.
                if (iterator.hasNext()) {
                    // more URLs to try.
                    continue;
                }
                throw new VXNException("No SRS URL responded.", e);
            } catch (VXNHttpCodeException e) {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("SelfRegistration.sendRequestRetrying():"
                            + "VXNHttpCodeException [" + e + "].");
                }
                if (iterator.hasNext()) {
                    // more URLs to try.
                    continue;
                }
                throw new VXNException("No SRS URL responded.", e);
            } catch (VXNException e) {
                // a VXNException wrapping an IOException is not retried.
                Throwable ex = e.getCause();
                if (null != ex && ex instanceof IOException) {
                    throw e;
                }

                // Any other VXNException moves on to the next URL. On the last URL it is rethrown
                // unchanged.
                if (iterator.hasNext()) {
                    // more URLs to try.
                    continue;
                }
                throw e;
            }
        }
        return response;
    }

    /**
     * performs merchant self registration (RegisterMerchant) and activates the
     * merchant (ActivateMerchant) if a DID was returned.
     * 
     * @return The DID returned by the RegisterMerchant transaction.
     * @throws VXNException
     *             If either transaction fails.
     */
    public String registerAndActivateMerchant()
            throws VXNException {
        // Activation runs only when registration returned a non-empty DID.
        String did = registerMerchant();
        if (did.length() > 0) {
            activateMerchant();
        }
        return did;
    }

    /**
     * Performs merchant self registration, sending RegisterMerchant transaction.
     * 
     * @return The DID returned by the transaction.
     * @throws VXNException
     *             Passes the status exception from the transaction object; other
     *             failures are wrapped in a VXNException, and one is thrown when no
     *             attempt got a DID.
     */
    public String registerMerchant()
            throws VXNException {
        String clientRefBase = "RegisterMerchant";
        RegisterMerchant registerTransaction = new RegisterMerchant(
                m_vxn.getDid(), m_vxn.getMid(), m_vxn.getTid(), m_vxn
                        .getApplication(), clientRefBase,
                m_vxn);

        // The loop ends on success, or by throwing on any status other than "Retry". With 0 or a
        // negative attempt count, or when every attempt gets "Retry", the check after the loop
        // throws.
        int retry = 0;

        while (retry < m_maxRegAttempts) {
            try {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("SelfRegistration.registerMerchant():"
                            + "sending request, attempt [" + retry + "].");
                }

                // Make the ClientRef unique per attempt by post-fixing its value
                // with the attempt counter.
                registerTransaction.setClientRef(clientRefBase + "/" + retry);

                String response = sendRequestRetrying(registerTransaction
                        .createXmlRequest(), getSrsUrlList());

                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("SelfRegistration.registerMerchant():"
                            + " response: [" + response + "].");
                }
                registerTransaction.parseXmlResponse(response);
                // good - done
                break;
            } catch (VXNStatusException t) {
                // The comparison is exact and case-sensitive.
                if (t.getStatusCode().equals("Retry")) {
                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.fine("SelfRegistration.registerMerchant():"
                                + " 'retry' response.");
                    }
                    try {
                        // The sleep also follows the last "Retry" attempt. With the defaults, 3 ×
                        // 30000 ms can add up to 90 s. An interrupted sleep keeps the thread's
                        // interrupt and stops the registration; a failed one is ignored and the
                        // next attempt goes ahead.
                        Thread.sleep(getRegisterAttemptsWaitMilliseconds());
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new VXNException("wrapped exception", ie);
                    } catch (Throwable tt) {
                    }
                } else {
                    throw t;
                }
            } catch (Throwable t) {
                // Non-status failures, including VXNExceptions from sending, are wrapped and never
                // retried.
                throw new VXNException("wrapped exception", t);
            }
            retry++;
        }

        if (retry >= m_maxRegAttempts) {
            throw new VXNException("RegisterMerchant gave no DID, attempts: " + retry);
        }

        // Stored on m_vxn so that activateMerchant and getDid see the new DID.
        m_vxn.setDid(registerTransaction.getDid());
        // save the URL list. we'll need it to activate.
        m_urlList = registerTransaction.getUrlList();
        return m_vxn.getDid();
    }

    /**
     * Activates merchant sending ActivateMerchant transaction to the SRS.
     * 
     * @throws VXNException
     *             Passes the exception from the transaction object; failures to
     *             send are wrapped in a VXNException.
     */
    public void activateMerchant()
            throws VXNException {
        m_vxn.getXmlExecutor();

        ActivateMerchant activateTransaction = new ActivateMerchant(
                m_vxn.getDid(), m_vxn.getMid(), m_vxn.getTid(), m_vxn
                        .getApplication(),
                "RegisterMerchant", m_vxn);

        String request = activateTransaction.createXmlRequest();
        String response = "";

        try {
            // Sent to the URL list saved by registerMerchant, or to the SRS list when there is
            // none. Any send failure is wrapped in a new VXNException.
            List urlList = (null == m_urlList || m_urlList.isEmpty()) ? getSrsUrlList() : m_urlList;
            response = sendRequestRetrying(request, urlList);
        } catch (Throwable t) {
            throw new VXNException("wrapped exception", t);
        }

        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("SelfRegistration.activateMerchant(): response: ["
                    + response + "].");
        }

        // Parse and status exceptions here propagate unwrapped.
        activateTransaction.parseXmlResponse(response);
    }

    // SRS Url List
    private List m_srsUrlList = new ArrayList();

    /**
     * @return The List that contains SRS URL list.
     */
    public List getSrsUrlList() {
        // Returns the live list, so changes made by the caller affect later requests.
        return m_srsUrlList;
    }

    /**
     * @param srsUrlList
     *            The SRS URL list
     */
    public void setSrsUrlList(List srsUrlList) {
        // The list is kept by reference, not copied.
        this.m_srsUrlList = srsUrlList;
    }

    /**
     * @return The SRS URL string
     */
    public String getSrsUrl() {
        String srsUrl = null;
        // Returns null when the list is empty.
        if(0 < m_srsUrlList.size()) {
            srsUrl = (String)m_srsUrlList.get(0);
        }
        return srsUrl;
    }

    /**
     * @param srsUrl
     *            The SRS URL string
     */
    public void setSrsUrl(String srsUrl) {
        // A null URL is ignored. Otherwise the first entry is replaced, or added if the list is
        // empty.
        if(null != srsUrl) {
            if(0 < m_srsUrlList.size()) {
                m_srsUrlList.set(0, srsUrl);
            } else {
                m_srsUrlList.add(srsUrl);
            }
        }
    }

    /**
     * @return The DID of the merchant
     */
    public String getDid() {
        return m_vxn.getDid();
    }

    /**
     * @param did
     *            The DID of the merchant
     */
    public void setDid(String did) {
        m_vxn.setDid(did);
    }

    /**
     * @return The Merchant ID of the merchant
     */
    public String getMid() {
        return m_vxn.getMid();
    }

    /**
     * @param mid
     *            The Merchant ID of the merchant
     */
    public void setMid(String mid) {
        m_vxn.setMid(mid);
    }

    /**
     * @return The Terminal Id of the merchant
     */
    public String getTid() {
        return m_vxn.getTid();
    }

    /**
     * @param tid
     *            The Terminal Id of the merchant
     */
    public void setTid(String tid) {
        m_vxn.setTid(tid);
    }

    /**
     * @return The Service ID to be used
     */
    public String getSvcID() {
        return m_vxn.getSvcID();
    }

    /**
     * @param svcID
     *            The Service ID to be used
     */
    public void setSvcID(String svcID) {
        m_vxn.setSvcID(svcID);
    }

    /**
     * @return The Application to be used
     */
    public String getApplication() {
        return m_vxn.getApplication();
    }

    /**
     * @param application
     *            The Application to be used
     */
    public void setApplication(String application) {
        m_vxn.setApplication(application);
    }

    /** The list of URL received from RegisterMerchant */
    private List m_urlList = null;

    /** The list of URL received from RegisterMerchant */
    public List getUrlList() {
        return m_urlList;
    }

    /**
     * The maximum times to make the RegisterMerchant call. Default is 3. Having 0
     * causes no attempt to be made.
     */
    private int m_maxRegAttempts = 3;

    /**
     * Set the maximum times to make the RegisterMerchant call. Default is 3. Having 0
     * causes no attempt to be made.
     */
    public void setMaxRegisterAttempts(int maxRegAttempts) {
        // No range check is made. A negative value acts like 0, and registerMerchant makes no
        // attempt.
        m_maxRegAttempts = maxRegAttempts;
    }

    /**
     * Get the maximum times to make the RegisterMerchant call. Default is 3. Having 0
     * causes no attempt to be made.
     */
    public int getMaxRegisterAttempts() {
        return m_maxRegAttempts;
    }

    /**
     * The period (in milliseconds) to wait between RegisterMarchant
     * calls when gets "Retry". The default value is 30 seconds.
     */
    private int m_regAttemptsWaitMsec = 30000;

    /**
     * @param regAttemptsWaitMsec
     *            the period (in milliseconds) to wait between RegisterMarchant calls
     *            to set.
     */
    public void setRegisterAttemptsWaitMilliseconds(int regAttemptsWaitMsec) {
        // The value goes to Thread.sleep. A negative value makes sleep throw, and registerMerchant
        // ignores that, so there is no wait at all.
        m_regAttemptsWaitMsec = regAttemptsWaitMsec;
    }

    /**
     * @return the period (in milliseconds) to wait between RegisterMarchant calls. Each
     *         time <code>RegisterMerchant</code> gets a "Retry" status, the
     *         library will pause for specified period of time and try another
     *         attempt.
     */
    public int getRegisterAttemptsWaitMilliseconds() {
        return m_regAttemptsWaitMsec;
    }

    /** the VXN object to hold merchant information */
    private VXN m_vxn = null;

    /** JDK logger */
    private static Logger m_log = Logger
            .getLogger("net.briralia.vxn3");
}
