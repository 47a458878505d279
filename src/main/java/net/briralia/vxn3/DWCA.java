package net.briralia.vxn3;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DWCA object encapsulate the attributes and the methods needed for the client certificate Web
 * Service invocations.
 *
 */
public class DWCA extends VXNSupport {
  /**
   * List of URLs returned from the Service Discovery phase.
   */
  private List m_urlList = null;

  /**
   * Set only by algorithmNegotiation.
   */
  private String m_retKeyAlg = null;

  private String m_retSigAlg = null;

  private int m_retMinKeyLen = 0;

  /**
   * Returns the list of urls from the service discovery response.
   */
  public List getUrlList() {
    return m_urlList;
  }

  public String getReturnedKeyAlgorithm() {
    return m_retKeyAlg;
  }

  public String getReturnedSignatureAlgorithm() {
    return m_retSigAlg;
  }

  public int getReturnedMinKeyLength() {
    return m_retMinKeyLen;
  }

  /**
   * The constructor takes all the configuration parameters and the list of URLs on which service discovery
   * can be invoked.
   *
   * @param serviceDiscoveryList A list of URLs where the service discovery can initially be tried on.
   * @param did The id of the Device we are running on.
   * @param mid The id of the Manufacturer that has made the Device we are running on.
   * @param tid The id of the Transaction we are requesting service for.
   * @param application The name of the application we are running on.
   * @param svcId The id of the service.
   */
  public DWCA(List serviceDiscoveryList, String did, String mid, String tid, String application, String svcId) throws VXNException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, IOException, CertificateException {
    // Discovery runs at construction, so if no discovery URL yields a list this throws
    // VXNException. If the discovery list itself is null it returns without setting a URL list.
    super(serviceDiscoveryList, did, mid, tid, svcId, application);
    // Do service discovery.
    // Note that serviceDiscovery is called again from execute() if the
    // url list is empty.
    serviceDiscovery();
  }

  /**
   * Algorithm Negotiation
   *
   * @param pubAlgList the offered public key algorithms
   * @param sigAlgList the offered signature algorithms
   *
   * @throws VXNException
   */
  public void algorithmNegotiation(List pubAlgList, List sigAlgList) throws VXNException {
    if(m_log.isLoggable(Level.INFO)) m_log.info("DWCA.algorithmNegotiation()");
    ClientCertAlgNegotiation request = new ClientCertAlgNegotiation(
        "algorithmNegotiation", pubAlgList, sigAlgList, this);
    execute(request);
    // Results are stored only after execute returns normally. On an exception the previous values
    // remain, initially null and 0.
    m_retKeyAlg = request.getReturnedKeyAlgorithm();
    m_retSigAlg = request.getReturnedSignatureAlgorithm();
    m_retMinKeyLen = request.getReturnedMinKeyLength();
  }

  /**
   * Request a certificate for the sent CSR.
   * @throws CertificateEncodingException
   */
  public Certificate requestCertificate(byte[] csr)
    throws VXNException, CertificateEncodingException {

    if(m_log.isLoggable(Level.INFO)) m_log.info("DWCA.requestCertificate()");
    RequestClientCertificate request =new RequestClientCertificate("requestCertificate", csr, this);
    execute(request);
    Certificate cert = request.getCertificate();
    // The acknowledgement goes through execute as well; if it fails, the certificate is not
    // returned.
    execute(new AcknowledgeCertificate("acknowledgeCertificate", cert, this));
    return cert;
  }

  /**
   * Ask to register a certificate.
   */
  public Certificate registerCertificate(Certificate certReq) throws VXNException,
  CertificateEncodingException {
    if(m_log.isLoggable(Level.INFO)) m_log.info("DWCA.registerCertificate()");
    RegisterClientCertificate request = new RegisterClientCertificate("requestCertificate", certReq, this);
    execute(request);
    Certificate cert = request.getCertificate();
    execute(new AcknowledgeCertificate("acknowledgeCertificate", cert, this));
    return cert;
  }

  /**
   * Ask to renew a certificate.
   */
  public Certificate renewCertificate(Certificate oldCertReq, PrivateKey pk)
    throws VXNException, NoSuchAlgorithmException, InvalidKeySpecException, CertificateEncodingException
    {
    if(m_log.isLoggable(Level.INFO)) m_log.info("DWCA.renewCertificate()");
    RenewClientCertificate request = new RenewClientCertificate("requestCertificate", oldCertReq, pk, this);
    execute(request);
    Certificate cert = request.getCertificate();
    execute(new AcknowledgeCertificate("acknowledgeCertificate", cert, this));
    return cert;
  }

  /**
   * Queries the certificate status.
   *
   * @return the response status code
   */
  public String queryCertificate() throws VXNException {
    if(m_log.isLoggable(Level.INFO)) m_log.info("DWCA.queryCertificate()");
    QueryClientCertificate request  =new QueryClientCertificate("queryCertificate", this);
    execute(request);
    return request.getResponseStatusCode();
  }

  /**
   * Executes Service Discovery.
   */
  protected synchronized void serviceDiscovery() throws VXNException {
    if(m_log.isLoggable(Level.INFO)) m_log.info("DWCA.serviceDiscovery()");

    List svcDiscURLs = getServiceDiscoveryList();
    if(svcDiscURLs == null)
      return;
    String svcDiscURL = null;
    Throwable lastTh = null;
    XmlExecutor executor = getXmlExecutor();
    // Try available URL until ServiceDiscovery is successful.
    for(Iterator it=svcDiscURLs.iterator(); it.hasNext();) {
      svcDiscURL = (String)it.next();
      if(svcDiscURL == null || svcDiscURL.length() == 0)
        continue;
      if('/' != svcDiscURL.charAt(svcDiscURL.length() - 1))
        svcDiscURL += '/';
      svcDiscURL += getSvcID();
      if(m_log.isLoggable(Level.FINE))
        m_log.fine("serviceDiscovery(): [" + svcDiscURL + "]");
      // Each discovery attempt uses a fixed 10000 timeout. The finally block restores the
      // configured value whether the attempt succeeds, fails or breaks out.
      int origTimeout = getTimeout();
      try {
        if(m_log.isLoggable(Level.FINE))
          m_log.fine("serviceDiscovery(): setting timeout to 10000");
        setTimeout(10000);
        // Send request to the URL.
        ServiceDiscovery sdRequest = new ServiceDiscovery(
            getDid(), getMid(), getTid(), getApplication(),
            "service discovery", this);
        sdRequest.setUrl(svcDiscURL);
        // Discovery passes null in place of a request document; only the response is used.
        String responseStr = executor.getRequestSender().sendRequest(null, svcDiscURL);
        // Parse response.
        sdRequest.parseXmlResponse(responseStr);
        m_urlList = sdRequest.getUrlList();
        // If at least one URL is returned then this ServiceDiscovery is
        // successful.
        if(0 != m_urlList.size()) {
          break;
        }
      } catch(Throwable th) {
        if(m_log.isLoggable(Level.FINE)) m_log.fine("serviceDiscovery(): Exception: " + th.getMessage());
        lastTh = th;
      } finally {
        setTimeout(origTimeout);
        if(m_log.isLoggable(Level.FINE))
          m_log.fine("serviceDiscovery(): timeout restored to "
                     + origTimeout);
      }
    }
    // Check whether any URL was returned.
    if(m_urlList == null || 0 == m_urlList.size())
      throw new VXNException("No usable URL returned from ServiceDiscovery!", lastTh);
    if(m_log.isLoggable(Level.FINE)) m_log.fine("serviceDiscovery(): finished, size of url list: " + m_urlList.size());
  }

  /**
   * Synchronized on the same lock as serviceDiscovery, so a rediscovery and a request never
   * interleave on one instance. The request document is built before any rediscovery. Only the
   * first URL of the list is used; the others are never tried.
   */
  protected synchronized void execute(RequestSupport request)
    throws VXNException {
    XmlExecutor executor = getXmlExecutor();
    String requestStr = request.createXmlRequest();
    List actualURLs = getUrlList();
    if(actualURLs == null || 0 == actualURLs.size()) {
      serviceDiscovery();
      actualURLs = getUrlList();
      if(actualURLs == null)
        throw new VXNException("No usable URL returned from ServiceDiscovery!");
    }
    String actualURL = (String)actualURLs.get(0);
    String responseStr = null;
    try {
      responseStr = executor.getRequestSender().sendRequest(requestStr, actualURL);
    } catch(Throwable th) {
      // Only sender failures are wrapped here; failures from parsing the response propagate as
      // parseXmlResponse throws them.
      throw new VXNException("wrapped exception", th);
    }
    if(m_log.isLoggable(Level.FINE)) m_log.fine("ClientCertificate: response: [" + responseStr + "].");
    request.parseXmlResponse(responseStr);
  }

  /**
   * The logger of this package.
   */
  private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
