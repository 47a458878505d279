/*
 * Abstract base for a VXNIfce that holds the connection settings: identifiers, the service
 * discovery URL list, an optional client certificate and private key, and a timeout. Both
 * constructors end in init(), which stores the identifiers, copies the discovery list and finally
 * builds an XmlExecutor around this object. The timeout is read from and written to the executor's
 * current socket when one exists, with a stored value as fallback.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class VXNSupport implements VXNIfce
{
    public List getServiceDiscoveryList()
    {
        return m_serviceDiscoveryList;
    }

    /**
     * Stores the given list object as is; unlike init(), it neither copies the list nor turns an
     * empty one into null.
     */
    public void setServiceDiscoveryList(List serviceDiscoveryList)
    {
        m_serviceDiscoveryList = serviceDiscoveryList;
    }

    public String getDid()
    {
        return m_did;
    }

    public void setDid(String did)
    {
        m_did = did;
    }

    public String getMid()
    {
        return m_mid;
    }

    public void setMid(String mid)
    {
        m_mid = mid;
    }

    public String getTid()
    {
        return m_tid;
    }

    public void setTid(String tid)
    {
        m_tid = tid;
    }

    public String getSvcID()
    {
        return m_svcID;
    }

    public void setSvcID(String svcID)
    {
        m_svcID = svcID;
    }

    public String getApplication()
    {
        return m_application;
    }

    public void setApplication(String application)
    {
        m_application = application;
    }

    public String getDwApiVersion()
    {
        return m_dwApiVersion;
    }

    public Certificate getClientCertificate()
    {
        return m_cliCer;
    }

    public void setClientCertificate(Certificate cliCer)
    {
        m_cliCer = cliCer;
    }

    public PrivateKey getPrivateKey()
    {
        return m_privKey;
    }

    public void setPrivateKey(PrivateKey privKey)
    {
        m_privKey = privKey;
    }

    public XmlExecutor getXmlExecutor()
    {
        return m_executor;
    }

    /**
     * Needs the executor that init() creates. A live socket's SO_TIMEOUT wins over the stored
     * value, and 0 from the socket means no timeout. If reading the socket fails, the stored value
     * is returned.
     */
    public int getTimeout()
    {
        Socket socket = getXmlExecutor().getSocket();

        if (socket != null)
        {
            try
            {
                return socket.getSoTimeout();
            }
            catch (Throwable t)
            {
                // be silent
            }
        }

        return m_timeout;
    }

    /**
     * The stored value is updated even when no socket exists yet; the current socket, if any, is
     * changed too, and failures there are ignored.
     */
    public void setTimeout(int timeout)
    {
        m_timeout = timeout;

        Socket socket = getXmlExecutor().getSocket();

        if (socket != null)
        {
            try
            {
                socket.setSoTimeout(timeout);
            }
            catch (Throwable t)
            {
                // be silent
            }
        }
    }

    VXNSupport(List serviceList, String did, String mid, String tid, String svcID, String appName)
        throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
        KeyManagementException, IOException, CertificateException
    {
        init(serviceList, did, mid, tid, svcID, appName);
    }

    VXNSupport(List serviceList, String did, String mid, String tid, String svcID, String appName, Certificate cliCer,
        PrivateKey privKey)
        throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
        KeyManagementException, IOException, CertificateException
    {
        if (m_log.isLoggable(Level.FINEST))
        {
            m_log.finest("VXN(): cliCer: " + cliCer);
        }
        // Certificate and key are set before init(), so they are already present when the
        // XmlExecutor is built with this object.
        setClientCertificate(cliCer);
        setPrivateKey(privKey);
        init(serviceList, did, mid, tid, svcID, appName);
    }

    private void init(List serviceList, String did, String mid, String tid, String svcID, String appName)
        throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
        KeyManagementException, IOException, CertificateException
    {
        m_did = did;
        m_mid = mid;
        m_tid = tid;
        m_svcID = svcID;
        m_application = appName;
        // A null or empty list leaves the discovery list null, not empty.
        m_serviceDiscoveryList = null;

        if (null != serviceList && serviceList.size() != 0)
        {
            m_serviceDiscoveryList = new ArrayList(serviceList.size());
            Iterator iter = serviceList.iterator();

            while (iter.hasNext())
            {
                // Every element must be a String, or this cast throws ClassCastException out of
                // the constructor.
                String url = (String) iter.next();
                m_serviceDiscoveryList.add(url);
            }
        }

        // Created last, once every identifier and the list above are set.
        m_executor = new XmlExecutor(this);
    }


    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");

    private List m_serviceDiscoveryList;
    private String m_did;
    private String m_mid;
    private String m_tid;
    private String m_svcID;
    private String m_application;
    private String m_dwApiVersion = "DW4_3_0_0";
    private Certificate m_cliCer;
    private PrivateKey m_privKey;
    private XmlExecutor m_executor;
    /**
     * In milliseconds, the unit Socket.setSoTimeout takes.
     */
    private int m_timeout = 60 * 1000;  /* 60 seconds */
}
