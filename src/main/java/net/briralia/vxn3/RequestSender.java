package net.briralia.vxn3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Class which created HTTP request to the VXN server, reads and HTTP response from the VXN server, 
 * connects with appropriate socket through HTTP proxy server to the VXN server.
 */

public class RequestSender
{

    public RequestSender(VXNIfce vxn)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
               KeyManagementException, IOException, CertificateException
    {
        setVxn(vxn);
        m_sslSocketFactory = new VxnSSLSocketFactory(this, vxn);
    } // RequestSender()


    //-----------------------------------------------------------------------------------------------------
    /**
     * Represents a parsed HTTP response from the VXN server.
     * @see RequestSender.readResponse().
     */
    private static class ResponseObj
    {
        public String getStatusLine() {
            return m_statusLine;
        }
        public void setStatusLine(String statusLine) {
            m_statusLine = statusLine;
        }

        public int getResponseCode() {
            return m_respCode;
        }
        public void setResponseCode(int respCode) {
            m_respCode = respCode;
        }

        public String getBody() {
            return m_body;
        }
        public void setBody(String body) {
            m_body = body;
        }

        public boolean getCloseConnection() {
            return m_closeConn;
        }
        public void setCloseConnection(boolean closeConn) {
            m_closeConn = closeConn;
        }

        public Map getHeadersMap() {
            return m_headers;
        }

        public String getHeader(String name) {
            return (String) m_headers.get(name);
        }

        public void setHeader(String name, String value) {
            m_headers.put(name, value);
        }

        private String m_statusLine = "";
        private int m_respCode = -1;
        private Map m_headers = new HashMap(6);
        private String m_body = null;
        private boolean m_closeConn = false;
    } // internal class ResponseObj


    //------------------------------------------------------------------------------------------------------


    /**
     * Creates HTTP headers are common for both POST and GET requests.
     *
     * @param https true for a request inside an HTTPS connection, which never carries the proxy
     *        authorization (the proxy got it with CONNECT).
     * @return 'headers' part of HTTP request to the VXN server.
     */
    private String createCommonHeaders(String host, int port, boolean https)
        throws IOException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Accept: text/*\r\n");
        sb.append("Cach-Control: no-cache\r\n");
        sb.append("Connection: Keep-Alive\r\n");
        sb.append("Host: ").append(host).append(":").append(port).append("\r\n");
        sb.append("User-Agent: VXN Java API ver. ").append(m_vxn.getDwApiVersion()).append(" (application: ").
            append(m_vxn.getApplication()).append(")\r\n");

        String proxyAuth = getProxyAuthHeader();
        if (proxyAuth != null && !https) {
            sb.append(proxyAuth).append("\r\n");
        }
        return sb.toString();
    } // createCommonHeaders()


    //---------------------------------------------------------------------------------------------------------
    /**
     * Creates and writes request to the socket to the VXN server.
     * @param sock socket to write the request.
     * @param url URL to which we write request; the whole URL goes into the request line.
     * @param postText text to post (if null or empty, HTTP 'GET' request is done). 
     * @throws IOException
     */
    private void writeRequest(Socket sock, URL url, String postText)
        throws IOException
    {
            // The requests are XML in UTF-8, whatever the platform's default.
        OutputStreamWriter osw = new OutputStreamWriter(sock.getOutputStream(), "UTF-8");

        String path = url.toString();
        String host = url.getHost();
        int port = url.getPort();
        if (port == -1)
        {
            port = url.getDefaultPort();
            if (port == -1)
                port = 80;
        }

        if (postText == null || postText.length() == 0)
        {
                // Do plain HTTP GET.
            m_log.fine(new StringBuffer().append("Sending GET request to ").append(path).toString());

            StringBuffer sb = new StringBuffer();
            sb.append("GET ").append(path).append(" HTTP/1.1\r\n");
            sb.append(createCommonHeaders(host, port, url.getProtocol().equals("https")));
            sb.append("\r\n");

            String request = sb.toString();
            if (m_log.isLoggable(Level.FINE))
                m_log.fine(new StringBuffer().append("RequestSender.writeRequest(): request: [").append(request).append("]").toString());
            osw.write(request);
            osw.flush();
            m_log.fine("Sending GET request: after flush()");
        }
        else
        {
                // Do POST request.
            m_log.fine(new StringBuffer().append("Sending POST request     to ").append(path).toString());

            StringBuffer sb = new StringBuffer();
            sb.append("POST ").append(path).append(" HTTP/1.1\r\n");
            sb.append(createCommonHeaders(host, port, url.getProtocol().equals("https")));
            sb.append("Content-Length:").append(postText.getBytes(osw.getEncoding()).length).append("\r\n");
            sb.append("Content-Type: text/xml").append("\r\n");
            sb.append("\r\n");
            sb.append(postText);
            
            String request = sb.toString();
            if (m_log.isLoggable(Level.FINE))
                m_log.fine(new StringBuffer().append("RequestSender.writeRequest(): request: [").append(request).append("]").toString());
            osw.write(request);
            osw.flush();
        }
        
    } // writeRequest()


    //-----------------------------------------------------------------------------------------------------
    /**
     * Processes single header - i.e. splits it by header name and value and put into the headers map.
     *
     * @param respObj object containing all parsed respose.
     * @param header single header.
     * @throws VXNException in case of parsing error.
     */
    private void processFullHeader(ResponseObj respObj, String header)
        throws VXNException
    {
            // We need to split only by first ':' delimiter since
            // value (e.g. Authenticate header) can contain other ':' characters.
        String[] hdrSplit = header.split(":", 2);

        if (hdrSplit.length != 2)
        {
            throw new VXNException(
                new StringBuffer().append("Can't parse header in the HTTP response: [").append(header).append("]").toString());
        }

        String headerName = hdrSplit[0].trim();
        headerName = headerName.toLowerCase();
        String headerValue = hdrSplit[1].trim();

            // Several headers with the same name are allowed. In this case the values are accumulated
            // and separated by commas.
        String curHeaderValue = respObj.getHeader(headerName);
        if (curHeaderValue != null)
            headerValue = new StringBuffer().append(curHeaderValue).append(",").append(headerValue).toString();

        respObj.setHeader(headerName, headerValue);

    } // processFullHeader()


    //-----------------------------------------------------------------------------------------------------
    /**
     * Reads whole HTTP response headers from the socket.
     *
     * @param respObj object containing all parsed respose.
     * @param bt buffered reader on the socket.
     * @throws IOException
     * @throws VXNException in case of parsing error.
     */
    private void readHeaders(ResponseObj respObj, BufferedReader bt)
        throws IOException, VXNException
    {
            // HTTP headers can be split into several lines (e.g longer than 80 characters).
            // (See e.g. Authorization: header.)
            // Also several headers with the same name are allowed. In this case the values are accumulated
            // and separated by commas.

        StringBuffer sb = new StringBuffer();

        while (true)
        {
            String header = bt.readLine();
                // Check if the end of the list of headers.
            if (header.length() == 0)
            {
                if (sb.length() > 0)
                    processFullHeader(respObj, sb.toString());
                break;
            }
            
            if (m_log.isLoggable(Level.FINE))
                m_log.fine(new StringBuffer().append("RequestSender.readHeaders(): Response header line: [").append(header).append("]").toString());

                // A line starting with a space or tab continues the previous header,
                // otherwise the previous header is complete.
            char firstCh = header.charAt(0);
            if ((firstCh != ' ') && (firstCh != '\t'))
            {
                if (sb.length() > 0)
                {
                    processFullHeader(respObj, sb.toString());
                    sb.setLength(0);
                }
            }

            if (sb.length() > 0)
                sb.append("\r\n");

            sb.append(header);

            
        }

    } // readHeaders()


    //--------------------------------------------------------------------------------------------------------------------------
    /**
     * Reads HTTP response from the socket.
     * @param sock socket to read the response.
     * @throws VXNException in case of error parsing response.
     * @throws IOException in case of IO error.
     */
    private ResponseObj readResponse(Socket sock)
        throws VXNException, IOException
    {
        InputStreamReader isw = new InputStreamReader(sock.getInputStream(), "UTF-8");
        ResponseObj respObj = new ResponseObj();

        BufferedReader bt = new BufferedReader(isw);

        if (m_log.isLoggable(Level.FINE))
            m_log.fine("RequestSender.readResponse(): before bt.readLine()");
        String statusLine = bt.readLine();
        if (m_log.isLoggable(Level.FINE))
            m_log.fine("RequestSender.readResponse(): after bt.readLine()");

        if (statusLine == null)
            throw new VXNException("Can't read HTTP status line from the VXN server.");

        respObj.setStatusLine(statusLine);

        String[] statusAr = statusLine.split(" ", 3);
        if (statusAr.length < 3)
            throw new VXNException(new StringBuffer().append("Wrong status line in HTTP response: [").append(statusLine).append("]").toString());

        if (m_log.isLoggable(Level.FINE))
            m_log.fine(new StringBuffer().append("RequestSender.readResponse(): status code: [").append(statusAr[1]).append("]").append(" reason: [").append(statusAr[2]).append("]").toString());

        try {
            int respCode = Integer.parseInt(statusAr[1].trim());
            respObj.setResponseCode(respCode);
        }
        catch (Throwable th) {
            throw new VXNException(
                new StringBuffer().append("Wrong status code in HTTP response: ").append(statusLine).toString(), th);
        }

            // Read whole list of headers.
        readHeaders(respObj, bt);


        String hdrVal = respObj.getHeader("connection");
        if (hdrVal != null && hdrVal.length() != 0)
        {
            if (hdrVal.equals("close"))
            {
                respObj.setCloseConnection(true);
            }
        }

        String ctLengthStr = respObj.getHeader("content-length");
        if (ctLengthStr != null)
        {
            int len = 0;
            try {
                len = Integer.parseInt(ctLengthStr.trim());
            }
            catch (Throwable th) {
                throw new VXNException(
                    new StringBuffer().append("Wrong Content-Length value code in HTTP response: ").append(ctLengthStr).toString(), th);
            }

            int buflen = 500;
            int byteLen = len;
            StringBuffer sb = new StringBuffer();
            char [] cbuf = new char[buflen];

            while (len > 0)
            {
                int lenRequested = (len > buflen) ? buflen : len;

                    // Loop till the end of content, so we leave socket exactly after data to be read later
                    // during next request.
                int ln = bt.read(cbuf, 0, lenRequested);

                if (ln == -1)
                    throw new VXNException("VXN server prematurely closed socket.");

                sb.append(cbuf, 0, ln);

                    // Content-Length counts bytes: count those of all the characters read so far.
                len = byteLen - sb.toString().getBytes(isw.getEncoding()).length;
            }

            respObj.m_body = sb.toString();
            if (m_log.isLoggable(Level.FINE))
                m_log.fine(new StringBuffer().append("RequestSender.readResponse(): Response body: [").append(respObj.m_body).append("]").toString());
        }

        if (respObj.getCloseConnection())
        {
            sock.close();
            setSocket(null);
        }

        return respObj;

    } // readResponse()


    //------------------------------------------------------------------------------------------------------------------------
    /**
     * Creates proxy authorization HTTP header line for 'basic' authorization.
     *
     * @return proxy authorization line (to be put into the HTTP headers) for 'basic' authorization.
     * @throws VXNException 
     */
    private String createProxyAuthHeaderBasic()
        throws VXNException
    {
        String user = System.getProperty("https.proxyUserName");
        if (user == null)
            user = System.getProperty("http.proxyUserName");

        String password = System.getProperty("https.proxyPassword");
        if (password == null)
            password = System.getProperty("http.proxyPassword");


        if (m_log.isLoggable(Level.FINE))
            m_log.fine("RequestSender.createProxyAuthHeaderBasic(): using user name and password from system proprties.");
        
        if (user != null && password != null)
        {
            String basicUserPassword = "";

            try {
                    // No-one knows which character set is used for HTTP (US-ASCII usually).
                String userPass = new StringBuffer().append(user).append(":").append(password).toString();
                byte[] ar = userPass.getBytes("US-ASCII");
                basicUserPassword = Base64.encode(ar);
            }
            catch (Throwable th)
            {
                throw new VXNException("Can't encode user/password into byte array", th);
            }

            return new StringBuffer().append("Proxy-Authorization: Basic ").append(basicUserPassword).toString();
        }
        else
        {
            if (m_log.isLoggable(Level.FINE))
                m_log.fine("RequestSender.createProxyAuthHeaderBasic():Need a user name and password to connect to the proxy. You should set 'https.proxyUserName' and 'https.proxyPassword' system propereties.");
            throw new VXNException("Need a user name and password to connect to the proxy. You should set 'https.proxyUserName' and 'https.proxyPassword' system propereties.");
        }

    } // createProxyAuthHeaderBasic()


    //-----------------------------------------------------------------------------------------------------------------------
    /**
     * Creates proxy authentication header for 'digest' HTTP.
     *
     * @param challenge string ('Proxy-Authenticate' header value).
     * @param digestUri digest uri.
     * @param method HTTP method (like 'GET').
     * @throws VXNException 
     */
    private String createProxyAuthHeaderDigest(String challenge, String digestUri, String method)
        throws VXNException
    {
        String user = System.getProperty("https.proxyUserName");
        if (user == null)
            user = System.getProperty("http.proxyUserName");


        String password = System.getProperty("https.proxyPassword");
        if (password == null)
            password = System.getProperty("http.proxyPassword");

        if (m_log.isLoggable(Level.FINE))
            m_log.fine(new StringBuffer().append("RequestSender.createProxyAuthHeaderDigest(): using user name and password from system proprties.").
                    append(" user: [").append(user).append("]").
                    toString());
        
        if (user != null && password != null)
        {
            DigestAuthorization digAuthObj = getProxyDigestAuthObject();

            if (digAuthObj == null)
            {
                digAuthObj = new DigestAuthorization();
                setProxyDigestAuthObject(digAuthObj);
            }

            String digestAuth = "";
            try {
                if (challenge == null || challenge.length() == 0)
                    digestAuth = digAuthObj.createAuthorization(user, password, digestUri, method);
                else
                    digestAuth = digAuthObj.createAuthorization(challenge, user, password, digestUri, method);
            }
            catch (Exception ex)
            {
                throw new VXNException("Can't create digest authorization string", ex);
            }

            return new StringBuffer().append("Proxy-Authorization: ").append(digestAuth).toString();
        }
        else
        {
            if (m_log.isLoggable(Level.FINE))
                m_log.fine("RequestSender.createProxyAuthHeaderDigest():Need a user name and password to connect to the proxy. You should set 'https.proxyUserName' and 'https.proxyPassword' system propereties.");
            throw new VXNException("Need a user name and password to connect to the proxy. You should set 'https.proxyUserName' and 'https.proxyPassword' system propereties.");
        }

    } // createProxyAuthHeaderDigest()


    //-----------------------------------------------------------------------------------------------------------
    /**
     * Creates proxy authentication header.
     *
     * @param respObj response from the proxy server (containing 'Proxy-Authenticate' header).
     * @param digestUri digest uri.
     * @param method HTTP method (like 'GET').
     * @throws VXNException 
     */
    private String processProxyAuthChallenge(ResponseObj respObj, String digestUri, String method)
        throws VXNException
    {
        String auth = "";
        String challenge = respObj.getHeader("proxy-authenticate");

        if (challenge != null)
        {
            if (m_log.isLoggable(Level.FINE))
                m_log.fine(new StringBuffer().append("RequestSender.processProxyAuthChallenge(): code 407 - proxy authorization required. Challenge: [").append(challenge).append("].").toString());

            if (challenge.startsWith("Basic"))
            {
                auth = createProxyAuthHeaderBasic();
            }
            else if (challenge.startsWith("Digest"))
            {
                    // Here we do HTTP digest authentication.
                auth = createProxyAuthHeaderDigest(challenge, digestUri, method);
            }
            else
            {
                if (m_log.isLoggable(Level.FINE))
                    m_log.fine(new StringBuffer().append("RequestSender.processProxyAuthChallenge(): Unknown proxy authentication challenge:  [").append(challenge).append("]").toString());
                throw new VXNException(new StringBuffer().append("Unknown proxy authentication challenge:  [").append(challenge).append("]").toString());
            }
        }
        return auth;
    } // processProxyAuthChallenge()


    //---------------------------------------------------------------------------------------------------------------------------
    /**
     * Creates socket, makes all necessary handshaking for the proxy server.
     * @param sock socket to proxy server.
     * @param host host to which we connect through proxu and make HTTPS connection.
     * @param port port to which we connect through proxy with and make HTTPS connection.
     * @return socket ready to be used by 'SSLSocketFactory.createSocket(sock, host, port, true)'.
     * @throws VXNException 
     * @throws IOException 
     */
    private Socket doProxyHandshake(Socket sock, String host, int port)
        throws IOException, VXNException
    {
            // Make all necessary handshaking to connect through proxy using "CONNECT method".

        String method = "CONNECT ";

        String proxyHead = new StringBuffer().append(method).append(host).append(":").append(port).append(" HTTP/1.0\r\n").append(
            "UserAgent: VXN Java API").toString();
        String proxyAuth = "";

            // Try to make successful handshake for the proxy server.
        boolean successfulHandshake = false;
        int maxProxyTries = 2;
        for (int proxyTry = 0; proxyTry < maxProxyTries; ++proxyTry)
        {
            String proxyRequest = new StringBuffer().append(proxyHead).append("\r\n").toString();
            if (proxyAuth.length() > 0)
                proxyRequest = new StringBuffer().append(proxyRequest).append(proxyAuth).append("\r\n").toString();
            proxyRequest = new StringBuffer().append(proxyRequest).append("\r\n").toString();
            
            if (m_log.isLoggable(Level.FINE))
                m_log.fine(new StringBuffer().append("RequestSender.doProxyHandshake():sending CONNECT to proxy: [").append(proxyRequest).append("]").toString());

                // Set socket timeout for sending request of the initial proxy handshake. 
            if (getVxn().getTimeout() > 0)
            {
                sock.setSoTimeout(getVxn().getTimeout());
            }

            OutputStreamWriter osw = new OutputStreamWriter(sock.getOutputStream());
            osw.write(proxyRequest);
            osw.flush();
            
            ResponseObj respObj = readResponse(sock);

            int respCode = respObj.getResponseCode();
            if (m_log.isLoggable(Level.FINE))
            {
                m_log.fine(new StringBuffer().append("RequestSender.doProxyHandshake(): respCode: [").append(respCode).append("].").toString());
                m_log.fine(new StringBuffer().append("RequestSender.doProxyHandshake(): response body: [").append(respObj.getBody()).append("].").toString());
            }

            if (respCode == 407)
            {
                    // Proxy authorization is required.
                String pauth = processProxyAuthChallenge(respObj, new StringBuffer().append(host).append(":").append(port).toString(), "CONNECT");
                proxyAuth = pauth;

                    // We can't reuse same connection after 407 (HTTP/1.0): try to reconnect.
                InetSocketAddress sockAddr = (InetSocketAddress) sock.getRemoteSocketAddress();
                sock = new Socket(sockAddr.getHostName(), sockAddr.getPort());
            }
            else if (respCode != 200)
            {
                    // No 'continue' for error cases concerning proxy handshake.
                if (m_log.isLoggable(Level.FINE))
                {
                    m_log.fine(new StringBuffer().append("RequestSender.doProxyHandshake():Unable to connect through proxy to ").append(host).append(":").append(port).append(".").
                        append(" Proxy returns status line \"").append(respObj.getStatusLine()).append("\"."). 
                        toString());
                }
                    
                throw new IOException(new StringBuffer().append("Unable to connect through proxy to ").append(host).append(":").append(port).append(".").
                    append(" Proxy returns status line \"").append(respObj.getStatusLine()).append("\"."). 
                    toString());
            }
            else
            {
                    // We got 200 response.
                successfulHandshake = true;
                if (m_log.isLoggable(Level.FINE))
                    m_log.fine(new StringBuffer().append("RequestSender.doProxyHandshake(): connected through proxy to ").append(host).append(":").append(port).append(".").toString());
                break;
            }
        }

        if (!successfulHandshake)
        {
            if (m_log.isLoggable(Level.FINE))
                m_log.fine(new StringBuffer().append("RequestSender.doProxyHandshake():Unable to connect through proxy to ").append(host).append(":").append(port).append(".").
                    append(" even after supplied proxy-authorizatuion.").
                    append(" Are you sure we are using correct").
                    append(" proxy user name and password?").toString());

            throw new IOException(new StringBuffer().append("Unable to connect through proxy to ").append(host).append(":").append(port).append(".").
                append(" even after supplied proxy-authorizatuion.").
                append(" Are you sure we are using correct").
                append(" proxy user name and password?").toString());
        }

        return sock;

    } // doProxyHandshake()


    //---------------------------------------------------------------------------------------------------------------------------
    /**
     * Does request to the VXN server through the proxy server.
     * @param sock socket to proxy server.
     * @return parsed response from the VXN server.
     * @throws IOException 
     * @throws VXNException 
     */
    private ResponseObj doProxyConnection(Socket sock, URL url, String postText)
        throws IOException, VXNException
    {
        ResponseObj respObj = null;

        String host = url.getHost();
        int port = url.getPort();
        if (port == -1)
        {
            port = url.getDefaultPort();
            if (port == -1)
                port = 80;
        }

            // Reads from the proxy time out as those from a direct connection do.
        sock.setSoTimeout(getVxn().getTimeout());
        if (m_log.isLoggable(Level.FINE))
            m_log.fine(new StringBuffer().append("RequestSender.doProxyConnection(): host: [").append(host).append("]").
                    append(" port: [").append(port).append("]").toString());

        if (url.getProtocol().equals("https"))
        {
            if (m_log.isLoggable(Level.FINE))
                m_log.fine("RequestSender.doProxyConnection(): https protocol: creating ssl socket.");
            Socket sock1 = doProxyHandshake(sock, host, port);

            Socket sock2 = m_sslSocketFactory.createSocket(sock1, host, port, true);

            
                // Set socket timeout for the SSL socket. 
            if (getVxn().getTimeout() > 0)
            {
                sock2.setSoTimeout(getVxn().getTimeout());
            }

            setSocket(sock2);
            writeRequest(sock2, url, postText);
            respObj = readResponse(sock2);
        }
        else
        {
                // This should be http (not https) protocol - do HTTP (not HTTPS) request.
            if (m_log.isLoggable(Level.FINE))
                m_log.fine("RequestSender.doProxyConnection(): http protocol.");
            
            InetSocketAddress sockAddr = (InetSocketAddress) sock.getRemoteSocketAddress();

            writeRequest(sock, url, postText);

            respObj = readResponse(sock);

            int respCode = respObj.getResponseCode();
            if (m_log.isLoggable(Level.FINE))
            {
                m_log.fine(new StringBuffer().append("RequestSender.doProxyConnection(): respCode: [").append(respCode).append("].").toString());
                m_log.fine(new StringBuffer().append("RequestSender.doProxyConection(): response body: [").append(respObj.getBody()).append("].").toString());
            }

            if (respCode == 407)
            {
                    // Proxy authorization is required.
                String pauth = processProxyAuthChallenge(respObj, new StringBuffer().append(host).append(":").append(port).toString(),
                    (postText == null || postText.length() == 0) ? "GET" : "POST");

                setProxyAuthHeader(pauth);

                    // We can't reuse same connection after 407 (because Proxy-Authorization header is absent
                    // in the connection). Try to reconnect.
                try {
                    sock.close();
                }
                catch (Throwable th) {}

                sock = new Socket(sockAddr.getHostName(), sockAddr.getPort());
                sock.setSoTimeout(getVxn().getTimeout());
                setSocket(sock);

                writeRequest(sock, url, postText);
                respObj = readResponse(sock);
            }
        }

        return respObj;

    } // doProxyConnection()


    //----------------------------------------------------------------------------------------------------------------------------------
    /**
     * Establishes HTTP or HTTPS connection to the VXN node via proxy server (if needed) or directly otherwise.
     * @param postText text to be posted to the VXN server (if null we use GET request).
     * @param baseUrlStr base VXN server URL (e.g https://vxn.example:443/vxn/)
     * @return response string from the VXN server (xml usually).
     * @throws VXNException when VXN or application protocol errors occur.
     * @throws IOException when communication problems occur.
     */
    String sendRequest(String postText, String baseUrlStr)
        throws VXNException, IOException
    {
        if (m_log.isLoggable(Level.FINE))
            m_log.fine("RequestSender.sendRequest().");
        
        if (baseUrlStr == null || baseUrlStr.length() == 0)
            return "";

        int timeout = getVxn().getTimeout();
        boolean failed = false;

            // HTTP/S response gathered for the last HTTP connection.
        ResponseObj respObj = null;

            // If same socket was used by previous HTTPS request, it is stored in thread local variable.
            // If socket is not null, we typically already have a connection to either VXN node or proxy server.
        Socket sock = null;
        try 
        {
            URL url = new URL(baseUrlStr);

            String host = url.getHost();
            int port = url.getPort();
            if (port == -1)
            {
                port = url.getDefaultPort();
                if (port == -1)
                    port = 80;
            }

                // Proxy may handle both http and https requests. To select proper proxy
                // host and port, we take first 'proxyHost' and 'proxyPort' which
                // correspond to request 'protocol' and if not found try to find 'proxyHost'
                // and 'proxyPort' for another 'protocol' (http and https).

            String protocol = "http";
            String otherProtocol = "https";
            if (url.getProtocol().equals("https"))
            {
                protocol = "https";
                otherProtocol = "http";
            }

            String proxyHost = System.getProperty(new StringBuffer().append(protocol).append(".proxyHost").toString());
            if (proxyHost == null)
                proxyHost = System.getProperty(new StringBuffer().append(otherProtocol).append(".proxyHost").toString());

            String proxyPortStr = System.getProperty(new StringBuffer().append(protocol).append(".proxyPort").toString());
            if (proxyPortStr == null)
                proxyPortStr = System.getProperty(new StringBuffer().append(otherProtocol).append(".proxyPort").toString());

            if (m_log.isLoggable(Level.FINEST))
                m_log.finest(new StringBuffer().append("RequestSender.createSocket(): Proxy host: [").append(proxyHost).append("]").
                    append(", port: ").append(proxyPortStr).append("]").
                    toString());

            int proxyPort = 0;
            if (proxyPortStr != null)
            {
                try {
                    proxyPort = Integer.parseInt(proxyPortStr);
                }
                catch (Throwable th) {}
            }

            setProxyHost(proxyHost);
            setProxyPort(proxyPort);

                // If there is a socket stored in the thread local variable, check its connection parameters:
                // if they differ from current target URL params, reject such socket, it will no longer used.

                // If current protocol, host and port equals to those of the saved socket, we don't need
                // to use proxy server: we have already connected to the VXN node through proxy server.
            sock = getSocket();

            if (sock != null)
            {
                InetSocketAddress sockAddr = (InetSocketAddress) sock.getRemoteSocketAddress();
                if (sockAddr != null)
                {
                    String selectedHost = url.getHost();
                    int    selectedPort = url.getPort();

                    if (proxyHost != null)
                    {
                            // With a proxy, the saved socket must be connected to the proxy server.
                        selectedHost = proxyHost;
                        selectedPort = proxyPort;
                    }

                        // Discover if we have a socket connection to some different VXN server.
                    if ((!sockAddr.getAddress().getHostAddress().equals(selectedHost) ||
                         (sockAddr.getPort() != selectedPort))) 
                    {
                        try {
                            sock.close();
                        }
                        catch (Throwable th) {}
                        sock = null;
                        setSocket(null);
                    }
                }
                else
                {
                        // We have a broken socket object: close it and reconnect.
                    try {
                        sock.close();
                    }
                    catch (Throwable th) {}
                    sock = null;
                    setSocket(null);
                }
            }


            if (m_log.isLoggable(Level.FINE))
                m_log.fine(new StringBuffer().append("RequestSender.sendRequest(). socket: [").append(sock).append("]").toString());

            if (sock != null)
            {
                    // We have socket connection to one of VXN nodes. If there is a different proxy server,
                    // we must establish another connection through it (since you cannot make connect
                    // with another VXN node through same proxy connection).

                    // If static DigestAuthorization object left from previous proxy authentication,
                    // create proxy authentication header string for this object.
                if (getProxyDigestAuthObject() != null)
                {
                    String proxyAuth = createProxyAuthHeaderDigest(null, new StringBuffer().append(host).append(":").append(port).toString(), (postText == null || postText.length() == 0) ? "GET" : "POST");
                    setProxyAuthHeader(proxyAuth);
                }

                writeRequest(sock, url, postText);
                respObj = readResponse(sock);

                int respCode = respObj.getResponseCode();
                if (m_log.isLoggable(Level.FINE))
                {
                    m_log.fine(new StringBuffer().append("RequestSender.sendRequest(): respCode: [").append(respCode).append("].").toString());
                    m_log.fine(new StringBuffer().append("RequestSender.sendRequest(): response body: [").append(respObj.getBody()).append("].").toString());
                }

                if (respCode == 407)
                {
                        // If we have socket connection, it means that we should have connection to VXN server
                        // via proxy. Though, really we can be connected to proxy with different user
                        // name and password... so that we should reconnect with correct parameters.

                    if (m_log.isLoggable(Level.FINE))
                        m_log.fine("RequestSender.sendRequest(): proxy wants authentication (again?).");

                        // Proxy authorization is required.
                    String pauth = processProxyAuthChallenge(respObj, new StringBuffer().append(host).append(":").append(port).toString(),
                        (postText == null || postText.length() == 0) ? "GET" : "POST");
                    setProxyAuthHeader(pauth);

                        // Reconnect to the proxy server with this user name/password.
                    try {
                        sock.close();
                    }
                    catch (Throwable th) {}

                    sock = new Socket();
                    sock.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
                    setSocket(sock);

                    respObj = doProxyConnection(sock, url, postText);
                }

            }
            else
            {
                if (proxyHost != null && proxyHost.length() != 0)
                {
                    // ------------------------ Do PROXY connection.

                    if (getProxyDigestAuthObject() != null)
                    {
                        String proxyAuth = createProxyAuthHeaderDigest(null, new StringBuffer().append(host).append(":").append(port).toString(), (postText == null || postText.length() == 0) ? "GET" : "POST");
                        setProxyAuthHeader(proxyAuth);
                    }

                    sock = new Socket();
                    sock.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
                    respObj = doProxyConnection(sock, url, postText);
                }
                else
                {
                    // ------------------------ Do HTTP/S connection directly to the VXN server.
                    sock = new Socket();
                    sock.connect(new InetSocketAddress(host, port), timeout);
                    sock.setSoTimeout(timeout);
                    if (url.getProtocol().equals("https"))
                    {
                        sock = m_sslSocketFactory.createSocket(sock, host, port, true);

                        if (timeout > 0)
                        {
                            sock.setSoTimeout(getVxn().getTimeout());
                        }
                    }

                    setSocket(sock);
                    writeRequest(sock, url, postText);
                    respObj = readResponse(sock);
                }

            }
                    
            int respCode = respObj.getResponseCode();
            if (respCode != 200)
            {
                if (m_log.isLoggable(Level.FINE))
                {
                    m_log.fine(new StringBuffer().append("RequestSender.sendRequest():Unable to send request to ").append(host).append(":").append(port).append(".").
                            append( " status line \"").append(respObj.getStatusLine()).append("\".").toString());
                }

                throw new VXNHttpCodeException(
                        new StringBuffer().append("Unable to send request to ").append(host).append(":").append(port).append(".").
                        append( " status line \"").append(respObj.getStatusLine()).append("\".").toString(),
                        respCode);

            }
        }
        catch (ClassCastException ex) {
            failed = true;
            throw new VXNException("Class cast exception", ex);
        }
        catch (MalformedURLException ex) {
            failed = true;
            throw new VXNException("MalformedURLException", ex);
        }
        catch (Throwable th2) {
            failed = true;
	        throw new VXNException("Error connecting to the VXN server ", true, th2);
        }
        finally
        {
                // Close the connection on failure or when the server asked for it.
            if (respObj == null || failed ||
                (respObj != null && respObj.getCloseConnection()))
            {
                if (m_log.isLoggable(Level.FINE))
                {
                    if (respObj != null && respObj.getCloseConnection())
                        m_log.fine("RequestSender.sendRequest(): Server asked to close connection.");
                    m_log.fine("RequestSender.sendRequest(): closing connection.");
                }
                
                try {
                    if (sock != null)
                        sock.close();
                }
                catch (Throwable th) {}

                setSocket(null);
            }

        }

        if (respObj != null)
        {
            String body = respObj.getBody();
            if (body != null)
                return body;
        }

        return "";

    } // sendRequest()



    //-----------------------------------------------------------------------------------------------------
        //  ThreadSocketClass class is used to store socket used in very thread local variable.
        //  Socket will be stored in that variable so for all consequitive requests we can use
        //  same connection (we can reuse same connection to be more fast, )
    private static class ThreadSocketClass
    {
        public Socket getSocket() {
            return m_socket;
        }

        public void setSocket(Socket socket) {
            m_socket = socket;
        }

        private Socket m_socket = null;

    } // class ThreadSocketClass


    //-----------------------------------------------------------------------------------------------------
        // To decrease number of connectios (e.g. in the same thread), we are reusing sockets: we store
        // connection socket in the thread local variable till the thread is alive.
    private static ThreadLocal m_threadSocket = new ThreadLocal() {
	    protected synchronized Object initialValue() {
            return new ThreadSocketClass();
        }
    };

    /**
     * Returns the socket currently used by the current thread.
     * @return current socket (if any), null otherwise.
     */
    Socket getSocket()
    {
        ThreadSocketClass tsc = (ThreadSocketClass) m_threadSocket.get();
        return tsc.getSocket();
    }

    void setSocket(Socket socket)
    {
        ThreadSocketClass tsc = (ThreadSocketClass) m_threadSocket.get();
        tsc.setSocket(socket);
    }
        
                
    //------------------------------------------------------------------------------------------------------
        /** Reference to parent VXNIfce object. */
    private VXNIfce m_vxn = null;

        /** Makes the SSL sockets: the VXN's client certificate, its timeout and cipher suites. */
    private SSLSocketFactory m_sslSocketFactory = null;

    VXNIfce getVxn() {
        return m_vxn;
    }

    void setVxn(VXNIfce vxn) {
        m_vxn = vxn;
    }


    //---------------------------------------------------------------------------------------------
        /** Proxy host name. */
    private String m_proxyHost = null;

        /** Proxy port number. */
    private int m_proxyPort = 0;

        /** Authorization header to be used with the proxy (null if none). */
    private String m_proxyAuthHeader = null;

        /** Proxy's digest authorization object: if not null it is used to create the proxy
            authorization header for subsequent requests in 'digest' mode. */
    private DigestAuthorization m_proxyDigestAuthObj = null;

    String getProxyHost() {
        return m_proxyHost;
    }
    void setProxyHost(String proxyHost) {
        m_proxyHost = proxyHost;
    }

    int getProxyPort() {
        return m_proxyPort;
    }

    void setProxyPort(int proxyPort) {
        m_proxyPort = proxyPort;
    }

    String getProxyAuthHeader() {
        return m_proxyAuthHeader;
    }

    void setProxyAuthHeader(String proxyAuth) {
        m_proxyAuthHeader = proxyAuth;
    }

    DigestAuthorization getProxyDigestAuthObject() {
        return m_proxyDigestAuthObj;
    }

    void setProxyDigestAuthObject(DigestAuthorization digAuth) {
        m_proxyDigestAuthObj = digAuth;
    }

    //------------------------------------------------------------------------------------------------------

        /** Logger object for RequestSender class. */
    private static Logger m_log = Logger.getLogger("net.briralia.vxn3");


    
} // class RequestSender
