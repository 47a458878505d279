/*
 * SSL socket factory that opens a TCP connection, either directly or through an HTTPS proxy named
 * by the https.proxyHost and https.proxyPort properties, and layers SSL over it. The SSL layer
 * comes from either the JVM default factory or one built from the VXN's client certificate and
 * key. Three createSocket overloads resolve or default their arguments and pass to the
 * address-and-local-port one; the overload taking an existing socket only layers SSL on it. Each
 * SSL socket made gets the VXN's timeout, may have all supported cipher suites enabled by a system
 * property, and is handed to the RequestSender.
 */
package net.briralia.vxn3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class VxnSSLSocketFactory extends SSLSocketFactory
{
    /**
     * m_vxn must be assigned before getRealSocketFactory() runs, since that method reads the
     * certificate and key from it.
     */
    public VxnSSLSocketFactory(RequestSender rqSend, VXNIfce vxn)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException,
        IOException, CertificateException
    {
        m_rqSend = rqSend;
        m_vxn = vxn;
        m_realSocketFactory = getRealSocketFactory();
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException
    {
        if (m_log.isLoggable(Level.FINEST))
        {
            m_log.finest("VxnSSLSocketFactory: create socket 1");
        }

        Socket sock = m_realSocketFactory.createSocket(socket, host, port, autoClose);
        // Only the exact values "yes", "on" and "1" turn this on; any other value, or no property,
        // keeps the real factory's enabled suites.
        String allCiphers = System.getProperty("net.briralia.vxn3.enableAllSupportedCipherSuites");

        if ((null != allCiphers) && (allCiphers.equals("yes") || allCiphers.equals("on") || allCiphers.equals("1")))
        {
            ((SSLSocket) sock).setEnabledCipherSuites(
                ((SSLSocket) sock).getSupportedCipherSuites()
            );
        }

        sock.setSoTimeout(m_vxn.getTimeout());
        // The request sender is told of every socket this factory makes, so it holds the most
        // recent one.
        m_rqSend.setSocket(sock);
        return sock;
    }

    public Socket createSocket(String host, int port)
        throws IOException, UnknownHostException
    {
        if (m_log.isLoggable(Level.FINEST))
        {
            m_log.finest("VxnSSLSocketFactory: create socket 2");
        }
        // InetAddress.getByName resolves the name here, so the target must resolve locally even
        // when a proxy is used; the name stays in the InetAddress and is used for SNI below.
        return createSocket(InetAddress.getByName(host), port, null, 0);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException, UnknownHostException
    {
        if (m_log.isLoggable(Level.FINEST))
        {
            m_log.finest("VxnSSLSocketFactory: create socket 3");
        }
        return createSocket(InetAddress.getByName(host), port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port)
        throws IOException
    {
        if (m_log.isLoggable(Level.FINEST))
        {
            m_log.finest("VxnSSLSocketFactory: create socket 4");
        }
        return createSocket(host, port, null, 0);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException, UnknownHostException
    {
        if (m_log.isLoggable(Level.FINEST))
        {
            m_log.finest("VxnSSLSocketFactory: create socket 5");
        }

        /**
         * The proxy is taken from the https.proxyHost and https.proxyPort system properties
         */
        String proxyHost = System.getProperty("https.proxyHost");
        String proxyPortStr = System.getProperty("https.proxyPort");

        if (m_log.isLoggable(Level.FINEST))
        {
            m_log.finest("VxnSSLSocketFactory.createSocket(): Proxy host: [" + proxyHost + "]"
                + ", port: " + proxyPortStr + "]");
        }

        // A missing or non-numeric port leaves 0, which sends the connection direct even when a
        // proxy host is set: a proxy port of "abc" connects straight to the target.
        int proxyPort = 0;

        if (null != proxyPortStr)
        {
            try
            {
                proxyPort = Integer.parseInt(proxyPortStr);
            }
            catch (Throwable t)
            {
                // silent
            }
        }

        // Made unconnected so it can be bound and then connected with a timeout; the read timeout
        // set next also limits the proxy handshake reads.
        Socket proxySocket = new Socket();
        proxySocket.setSoTimeout(m_vxn.getTimeout());

        // Binding happens only when both a local address and a port are given; a local port of 0
        // means no explicit bind at all.
        if (localAddress != null && localPort != 0)
        {
            SocketAddress localSockAddr = new InetSocketAddress(localAddress, localPort);
            proxySocket.bind(localSockAddr);
        }

        if (null == proxyHost || proxyPort == 0)
        {
            SocketAddress sockAddr = new InetSocketAddress(address, port);
            // The same value serves as the connect timeout, so 0 from getTimeout() means waiting
            // without limit.
            proxySocket.connect(sockAddr, m_vxn.getTimeout());
        }
        else
        {
            proxySocket.connect(new InetSocketAddress(proxyHost, proxyPort), m_vxn.getTimeout());
            // The CONNECT request names the resolved IP address, not the host name.
            doProxyHandshake(proxySocket, address.getHostAddress(), port);
        }

        // autoClose is true, so closing the SSL socket also closes the plain or tunnelled socket
        // beneath it. The host name the address was made with, if any, names the server (SNI).
        Socket sock = m_realSocketFactory.createSocket(proxySocket, new InetSocketAddress(address, port).getHostString(), port, true);

        String allCiphers = System.getProperty("net.briralia.vxn3.enableAllSupportedCipherSuites");

        if ((null != allCiphers) && (allCiphers.equals("yes") || allCiphers.equals("on") || allCiphers.equals("1")))
        {
            ((SSLSocket) sock).setEnabledCipherSuites(
                ((SSLSocket) sock).getSupportedCipherSuites()
            );
        }

        // Applied to the returned SSL socket as well as to the plain socket it wraps.
        sock.setSoTimeout(m_vxn.getTimeout());
        m_rqSend.setSocket(sock);
        return sock;
    }

    public String[] getDefaultCipherSuites()
    {
        return m_realSocketFactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return m_realSocketFactory.getSupportedCipherSuites();
    }

    /**
     * Sends an HTTP CONNECT for the target and reads the proxy reply up to the blank line after
     * its headers. Throws IOException on EOF, or when the status code of the status line is not
     * 200.
     */
    private void doProxyHandshake(Socket proxySocket, String targetHost, int targetPort)
        throws IOException
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("CONNECT ").append(targetHost).append(":").append(targetPort).append(" HTTP/1.0\r\n");
        // The request is HTTP/1.0 with a single UserAgent header, and the blank line from the
        // double CRLF ends it.
        strBuf.append("UserAgent: Briralia VXN Java API").append("\r\n\r\n");
        byte[] connReqBytes;

        try
        {
            // If the JVM does not know this charset name, the platform default charset is used
            // instead.
            connReqBytes = strBuf.toString().getBytes("ASCII7");
        }
        catch (Throwable t)
        {
            connReqBytes = strBuf.toString().getBytes();
        }

        OutputStream proxyOutput = proxySocket.getOutputStream();
        proxyOutput.write(connReqBytes);
        proxyOutput.flush();

        // A status line longer than 200 bytes is cut, and the cut text is what gets checked and
        // reported.
        byte[] respBytes = new byte[200];
        int respBytesCounter = 0;
        boolean stopAcc = false;
        int newlineCount = 0;
        InputStream proxyInput = proxySocket.getInputStream();

        // only the status line is kept; reading stops at the empty line ending the headers
        while (newlineCount < 2)
        {
            // Each read blocks for up to the socket's SO_TIMEOUT; after that, a
            // SocketTimeoutException ends the handshake.
            int c = proxyInput.read();

            if (c < 0)
            {
                throw new IOException("Unexpected EOF from proxy");
            }

            // '\r' neither counts nor resets, so both "\r\n\r\n" and "\n\n" end the loop; any
            // other byte starts the count over.
            if (c == '\n')
            {
                stopAcc = true;
                newlineCount++;
            }
            else if (c != '\r')
            {
                newlineCount = 0;

                if (!stopAcc && (respBytesCounter < respBytes.length))
                {
                    respBytes[respBytesCounter++] = (byte) c;
                }
            }
        }

        String response2Check = "";
        try
        {
            response2Check = new String(respBytes, 0, respBytesCounter, "ASCII7");
        }
        catch (Throwable t)
        {
            response2Check = new String(respBytes, 0, respBytesCounter);
        }

        // Any reason phrase: "HTTP/1.1 200 Connection Established" and "HTTP/1.1 200 OK" both pass.
        String[] statusAr = response2Check.split(" ", 3);
        // "HTTP/1.1 407 Proxy Authentication Required" fails with status "407". A bare "HTTP/1.1"
        // gives only one part, and two spaces before the code give an empty second part, so both
        // fail too.
        if (statusAr.length < 2 || !statusAr[1].equals("200"))
        {
            StringBuffer errStrBuf = new StringBuffer();
            errStrBuf.append("Unable to connect through proxy ").append(targetHost);
            errStrBuf.append(":").append(targetPort).append(".  Proxy returns \"").append(response2Check).append("\"");
            throw new IOException(errStrBuf.toString());
        }
    }

    /**
     * Without a client certificate, the JVM default SSL factory is used. With one, a TLS context
     * holding the certificate and key of this factory's VXN is built.
     */
    private SSLSocketFactory getRealSocketFactory()
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException,
        IOException, CertificateException
    {
        java.security.cert.Certificate cliCer = m_vxn.getClientCertificate();
        PrivateKey privKey = m_vxn.getPrivateKey();

        if (m_log.isLoggable(Level.FINEST))
        {
            m_log.finest("getRealSocketFactory(): cliCer: " + cliCer);
        }

        if (cliCer != null)
        {
            // The lock and null check build the TLS context once per factory and reuse it
            // afterwards.
            synchronized (this)
            {
                if (m_sslContext == null)
                {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    KeyStore privKeys = KeyStore.getInstance("JKS");
                    // Loading with null input creates an empty in-memory key store; nothing is
                    // read from disk.
                    privKeys.load(null, null);
                    java.security.cert.Certificate certs[] =
                    {
                        cliCer
                    };
                    char pwd[] =
                    {
                        '1'
                    };
                    // The same password array goes to setKeyEntry and kmf.init; they must match
                    // for the key manager to recover the key.
                    privKeys.setKeyEntry("1", privKey, pwd, certs);
                    kmf.init(privKeys, pwd);
                    // Null trust managers and a null random source make JSSE use its default trust
                    // store and SecureRandom.
                    sslContext.init(kmf.getKeyManagers(), null, null);
                    m_sslContext = sslContext;
                }
            }
            return m_sslContext.getSocketFactory();
        }

        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }


    private RequestSender m_rqSend = null;
    private VXNIfce m_vxn = null;
    private SSLSocketFactory m_realSocketFactory = null;
    private SSLContext m_sslContext = null;
    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");
}
