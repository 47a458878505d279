package net.briralia.vxn3;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

/**
 * The client object as the executor, the request sender, the socket factory, the discovery and
 * ping threads and the requests see it.
 */
public interface VXNIfce {

    /** @return the service discovery URLs, or null when there are none. */
    public List getServiceDiscoveryList();

    /** @return the Distributor ID. */
    public String getDid();

    /** @return the Merchant ID. */
    public String getMid();

    /** @return the Terminal ID. */
    public String getTid();

    /** @return the Service ID. */
    public String getSvcID();

    /** @return the application name. */
    public String getApplication();

    /** @return the version of the XML API this library speaks. */
    public String getDwApiVersion();

    /** @return the client certificate presented over HTTPS, or null. */
    public Certificate getClientCertificate();

    /** @return the private key of the client certificate, or null. */
    public PrivateKey getPrivateKey();

    /** @return the executor that runs the requests of this client. */
    public XmlExecutor getXmlExecutor();

    /** @return the timeout in milliseconds. */
    public int getTimeout();
}
