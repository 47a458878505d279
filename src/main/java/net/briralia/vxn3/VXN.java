package net.briralia.vxn3;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * The entry of the VXN API: holds a client's identifiers and service discovery URLs and makes the
 * requests that run through its executor.
 */
public class VXN extends VXNSupport
{
    /**
     * Creates a client.
     *
     * @param serviceDiscoveryList the service discovery URLs
     * @param did the Distributor ID
     * @param mid the Merchant ID
     * @param tid the Terminal ID
     * @param application the application name
     * @param svcID the Service ID
     */
    public VXN(List serviceDiscoveryList, String did, String mid, String tid, String application, String svcID)
        throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
        KeyManagementException, IOException, CertificateException
    {
        super(serviceDiscoveryList, did, mid, tid, svcID, application);
    }

    /**
     * Creates a client that presents a certificate over HTTPS. The certificate and key are read
     * when the client is made.
     *
     * @param cliCer the client certificate
     * @param privKey the private key of the client certificate
     */
    public VXN(List serviceDiscoveryList, String did, String mid, String tid, String application, String svcID,
        Certificate cliCer, PrivateKey privKey)
        throws VXNException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
        KeyManagementException, IOException, CertificateException
    {
        super(serviceDiscoveryList, did, mid, tid, svcID, application, cliCer, privKey);
    }

    /**
     * Creates a client.
     *
     * @throws VXNException if the client can't be made
     */
    public static VXN getInstance(List serviceDiscoveryList, String did, String mid, String tid, String svcID,
        String application)
        throws VXNException
    {
        return getInstance(serviceDiscoveryList, did, mid, tid, svcID, application, null, null);
    }

    /**
     * Creates a client that presents a certificate over HTTPS.
     *
     * @throws VXNException if the client can't be made
     */
    public static VXN getInstance(List serviceDiscoveryList, String did, String mid, String tid, String svcID,
        String application, Certificate cliCer, PrivateKey privKey)
        throws VXNException
    {
        try
        {
            return new VXN(serviceDiscoveryList, did, mid, tid, application, svcID, cliCer, privKey);
        }
        catch (VXNException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new VXNException("Can't create the VXN client", e);
        }
    }

    /**
     * @return a new simple transaction of this client
     */
    public SimpleTransaction newSimpleTransaction(String clientRef)
    {
        return new SimpleTransaction(getDid(), getMid(), getTid(), getApplication(), clientRef, this);
    }

    /**
     * @return a new ping of this client
     */
    public Ping newPing(String clientRef)
    {
        return new Ping(getDid(), getMid(), getTid(), getApplication(), clientRef, this);
    }

    /**
     * @return a new request that opens a session
     */
    public InitiateSession newInitiateSession(String clientRef)
    {
        return new InitiateSession(getDid(), getMid(), getTid(), getApplication(), clientRef, this);
    }

    /**
     * @return a new transaction in the session of the given context
     */
    public SessionTransaction newSessionTransaction(String clientRef, SessionContext sc)
    {
        return new SessionTransaction(getDid(), getMid(), getTid(), getApplication(), clientRef, sc, this);
    }

    /**
     * @param transactionFlag one of the SessionTransaction FLAG_ values
     * @return a new transaction in the session of the given context
     * @throws VXNException if the flag is not valid
     */
    public SessionTransaction newSessionTransaction(String clientRef, SessionContext sc, int transactionFlag)
        throws VXNException
    {
        return new SessionTransaction(getDid(), getMid(), getTid(), getApplication(), clientRef, sc,
            transactionFlag, this);
    }

    /**
     * @return a new request that ends the session of the given context
     */
    public TerminateSession newTerminateSession(String clientRef, SessionContext sc)
    {
        return new TerminateSession(getDid(), getMid(), getTid(), getApplication(), clientRef, sc, this);
    }
}
