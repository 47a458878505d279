/*
 * Tests how requests go through an HTTP proxy, using TestProxy on a loopback port named in the
 * http. or https. proxyHost and proxyPort system properties, plus proxyUserName and proxyPassword
 * when credentials are wanted. TestProxy serves each connection on its own daemon thread and
 * records the request line and Proxy-Authorization in two lists kept index for index. It then
 * answers 407 with its challenge, forwards a plain request, splices a CONNECT tunnel to the
 * target, or ends the tunnel in TLS itself. The tests check what was recorded: the Basic value,
 * Digest responses recomputed from the challenge, CONNECT lines, a timeout and missing
 * credentials. stopProxy runs after each test and at the start of useProxy, so no proxy or
 * property carries over.
 */
package net.briralia.vxn3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;

/**
 * Proxy connections through a minimal proxy: Basic and Digest 407 answers and the CONNECT tunnel.
 */
public class ProxyTest {

    /**
     * A minimal proxy: answers a request without Proxy-Authorization with a 407 and the challenge
     * (when there is one), then forwards requests or tunnels after CONNECT. It records each request
     * line and its Proxy-Authorization.
     */
    static class TestProxy extends Thread {
        /**
         * Bound to port 0 so the system picks a free port, which getPort reports for the
         * properties.
         */
        final ServerSocket m_server;
        /**
         * Null means no 407 is ever sent and every request goes straight through.
         */
        final String m_challenge;
        /**
         * m_lines and m_auths are appended together under the lock of m_lines, so entry i of each
         * belongs to the same request; a request without the header adds null.
         */
        final List m_lines = Collections.synchronizedList(new ArrayList());
        final List m_auths = Collections.synchronizedList(new ArrayList());
        /** When set, a tunnel ends here in TLS and each request in it gets an empty 200 answer. */
        SSLContext m_tls;
        /** the Proxy-Authorization of each request that came through such a tunnel */
        final List m_tunnelled = Collections.synchronizedList(new ArrayList());

        /**
         * Starts accepting at once; as a daemon it doesn't keep the JVM alive if a test never
         * closes it.
         */
        TestProxy(String challenge) throws IOException {
            m_server = new ServerSocket(0);
            m_challenge = challenge;
            setDaemon(true);
            start();
        }

        /**
         * The loop ends when stopProxy closes m_server, which makes accept throw.
         */
        public void run() {
            try {
                while (true) {
                    final Socket client = m_server.accept();
                    // One thread per connection, so a tunnel blocked in transferTo doesn't stop
                    // later connections from being accepted.
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                serve(client);
                            } catch (IOException e) {
                                // the client went away
                            }
                        }
                    };
                    thread.setDaemon(true);
                    thread.start();
                }
            } catch (IOException e) {
                // closed
            }
        }

        void serve(Socket client) throws IOException {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String line = readLine(in);
            Map headers = readHeaders(in);
            synchronized (m_lines) {
                m_lines.add(line);
                m_auths.add(headers.get("proxy-authorization"));
            }
            String[] request = line.split(" ");
            // Any Proxy-Authorization at all is let through; its value is checked by the tests
            // afterwards. Connection: close makes the client reconnect to answer the challenge.
            if (m_challenge != null && headers.get("proxy-authorization") == null) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + m_challenge
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            } else if (request[0].equals("CONNECT") && m_tls != null) {
                out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
                // The three-argument form with an InputStream gives a server-mode TLS socket over
                // the connection already open; null means no bytes were read ahead of the
                // handshake.
                Socket tls = m_tls.getSocketFactory().createSocket(client, null, true);
                // Loops until readLine meets the end of the stream, whose IOException ends serve;
                // each request in the tunnel records its Proxy-Authorization in m_tunnelled.
                while (true) {
                    readLine(tls.getInputStream());
                    m_tunnelled.add(readHeaders(tls.getInputStream()).get("proxy-authorization"));
                    tls.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
                }
            } else if (request[0].equals("CONNECT")) {
                // The request line is "CONNECT host:port HTTP/1.1", so the second word splits into
                // host and port.
                String[] target = request[1].split(":");
                final Socket server = new Socket(target[0], Integer.parseInt(target[1]));
                // a reason phrase of its own, as proxies give
                out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes("ISO-8859-1"));
                // back copies from the server to the client while this thread copies the other
                // way; when the client closes, transferTo returns and closing the server socket
                // ends back.
                Thread back = new Thread() {
                    public void run() {
                        try {
                            server.getInputStream().transferTo(client.getOutputStream());
                        } catch (IOException e) {
                            // closed
                        }
                    }
                };
                back.setDaemon(true);
                back.start();
                in.transferTo(server.getOutputStream());
                server.close();
            } else {
                // A request sent to a proxy carries the absolute URL in its request line, so host
                // and port come from it.
                URL url = new URL(request[1]);
                Socket server = new Socket(url.getHost(), url.getPort());
                OutputStream toServer = server.getOutputStream();
                // Only the body, Connection: close and Content-Length are sent on; the client's
                // other headers are dropped.
                byte[] body = in.readNBytes(Integer.parseInt((String) headers.getOrDefault("content-length", "0")));
                toServer.write((line + "\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n\r\n")
                    .getBytes("ISO-8859-1"));
                toServer.write(body);
                String status = readLine(server.getInputStream());
                Map answer = readHeaders(server.getInputStream());
                byte[] answerBody = server.getInputStream().readNBytes(
                    Integer.parseInt((String) answer.get("content-length")));
                out.write((status + "\r\nContent-Length: " + answerBody.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes("ISO-8859-1"));
                out.write(answerBody);
                server.close();
            }
            client.close();
        }

        /**
         * Reads bytes up to LF, dropping each CR, one ISO-8859-1 char per byte; end of stream
         * before LF throws.
         */
        static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("end of stream");
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString("ISO-8859-1");
        }

        /**
         * Header names are lowercased, so lookups use lowercase keys; splitting at the first colon
         * keeps "host:port" values whole, and a repeated header keeps its last value.
         */
        static Map readHeaders(InputStream in) throws IOException {
            Map headers = new HashMap();
            for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
                String[] pair = header.split(":", 2);
                headers.put(pair[0].trim().toLowerCase(), pair[1].trim());
            }
            return headers;
        }

        int getPort() {
            return m_server.getLocalPort();
        }
    }

    private TestProxy m_proxy;

    @After
    public void stopProxy() throws IOException {
        if (m_proxy != null) {
            m_proxy.m_server.close();
        }
        for (String protocol : new String[] { "http", "https" }) {
            for (String name : new String[] { ".proxyHost", ".proxyPort", ".proxyUserName", ".proxyPassword" }) {
                System.clearProperty(protocol + name);
            }
        }
    }

    /**
     * protocol is "http" or "https" and picks the family of properties; the password holds a space
     * so its encoding is tested too.
     */
    void useProxy(String protocol, String challenge, boolean credentials) throws IOException {
        stopProxy();
        m_proxy = new TestProxy(challenge);
        System.setProperty(protocol + ".proxyHost", "127.0.0.1");
        System.setProperty(protocol + ".proxyPort", String.valueOf(m_proxy.getPort()));
        if (credentials) {
            System.setProperty(protocol + ".proxyUserName", "user");
            System.setProperty(protocol + ".proxyPassword", "secret word");
        }
    }

    /** @return the Proxy-Authorization headers that the proxy got */
    List authorizations() {
        // Nulls come from requests sent before the 407; asserting at least one remains keeps a
        // test from passing when no credentials were sent at all.
        List auths = new ArrayList(m_proxy.m_auths);
        auths.removeAll(Collections.singleton(null));
        assertTrue(auths.size() > 0);
        return auths;
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1"));
        // %032x pads with zeros, since the BigInteger of a digest starting with zero bits prints
        // fewer than 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void basicChallengeIsAnsweredWithTheUserAndPassword() throws Exception {
        useProxy("http", "Basic realm=\"vxn\"", true);
        SimpleTransaction transaction = StandIn.echo(StandIn.vxn(StandIn.get().getDiscoveryUrl(), "echo"), "via proxy");
        assertEquals("000", transaction.getReturnCode());
        for (Object auth : authorizations()) {
            // Every credentialed request must carry the same Basic value, built from the user and
            // password set in useProxy.
            assertEquals("Basic dXNlcjpzZWNyZXQgd29yZA==", auth);
        }
    }

    static String digestChallenge(String qop) {
        // Fixed realm, nonce and opaque, which assertDigestsCheckOut compares with what comes
        // back.
        return "Digest realm=\"vxn\", nonce=\"n0nce\", qop=\"" + qop + "\", opaque=\"0paque\"";
    }

    /** Checks each Digest Proxy-Authorization that the proxy got against the challenge's values. */
    void assertDigestsCheckOut(String qop) throws Exception {
        for (int i = 0; i < m_proxy.m_auths.size(); i++) {
            String auth = (String) m_proxy.m_auths.get(i);
            if (auth == null) {
                continue;
            }
            Map values = new HashMap();
            // Takes key=value pairs with optional quotes, a value ending at a quote or comma.
            Matcher matcher = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.substring("Digest ".length()));
            while (matcher.find()) {
                values.put(matcher.group(1), matcher.group(2));
            }
            assertEquals("vxn", values.get("realm"));
            assertEquals("n0nce", values.get("nonce"));
            assertEquals("0paque", values.get("opaque"));
            assertEquals(qop, values.get("qop"));
            // The method comes from the request line at the same index, which the paired lists
            // allow.
            String method = ((String) m_proxy.m_lines.get(i)).split(" ")[0];
            // auth-int adds the hash of the body, empty here
            String ha2 = method + ":" + values.get("uri") + (qop.equals("auth-int") ? ":" + md5("") : "");
            // The Digest response of HTTP Digest authentication with qop: MD5 of HA1, nonce, nc,
            // cnonce, qop and HA2, where HA1 is MD5 of user:realm:password.
            String expected = md5(md5("user:vxn:secret word") + ":n0nce:" + values.get("nc") + ":" + values.get("cnonce")
                + ":" + qop + ":" + md5(ha2));
            assertEquals(expected, values.get("response"));
        }
        // Fails if no Digest header was checked, since the loop skips nulls.
        authorizations();
    }

    @Test
    public void digestChallengeIsAnsweredWithAResponseThatChecksOut() throws Exception {
        // of several qop values offered, the answer takes "auth"
        for (String offered : new String[] { "auth", "auth-int,auth" }) {
            // useProxy replaces the proxy on each pass, so the second pass offers auth-int,auth
            // and must still get auth back.
            useProxy("http", digestChallenge(offered), true);
            SimpleTransaction transaction = StandIn.echo(StandIn.vxn(StandIn.get().getDiscoveryUrl(), "echo"), "via proxy");
            assertEquals("000", transaction.getReturnCode());
            assertDigestsCheckOut("auth");
        }
    }

    @Test(timeout = 10000)
    public void proxyThatNeverAnswersTimesOut() throws Exception {
        // A listener that is never accepted from: the connection opens but no answer comes, so
        // with a 1000 ms timeout a SocketTimeoutException must surface well inside the 10 s limit.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        VXN vxn = StandIn.vxn(StandIn.get().getDiscoveryUrl(), "echo");
        vxn.setTimeout(1000);
        try {
            vxn.getXmlExecutor().getRequestSender().sendRequest(null, StandIn.get().getDiscoveryUrl() + "/echo");
            fail("a proxy that never answered gave a response");
        } catch (VXNException e) {
            assertTrue(e.getCause() instanceof SocketTimeoutException);
        }
        silent.close();
    }

    @Test
    public void proxyWithoutCredentialsFailsSayingSo() throws Exception {
        // The proxy challenges but no user name or password is set, so the failure's cause must
        // say credentials are needed.
        useProxy("http", "Basic realm=\"vxn\"", false);
        VXN vxn = StandIn.vxn(StandIn.get().getDiscoveryUrl(), "echo");
        try {
            vxn.getXmlExecutor().getRequestSender().sendRequest(null, StandIn.get().getDiscoveryUrl() + "/echo");
            fail("the proxy let a request through without credentials");
        } catch (VXNException e) {
            assertTrue(e.getCause().getMessage().startsWith("Need a user name and password to connect to the proxy."));
        }
    }

    @Test
    public void httpsThroughTheProxyOpensWithConnect() throws Exception {
        String sdUrl = StandIn.get().getHttpsDiscoveryUrl();
        VXN vxn = StandIn.certifiedVxn(sdUrl);
        // Only the https properties are set; every recorded line must be a CONNECT to the
        // discovery host and port, so no plain request reached the proxy.
        useProxy("https", "Basic realm=\"vxn\"", true);
        assertEquals("000", StandIn.echo(vxn, "tunnelled").getReturnCode());
        URL url = new URL(sdUrl);
        for (Object line : m_proxy.m_lines) {
            assertTrue((String) line, ((String) line).startsWith("CONNECT " + url.getHost() + ":" + url.getPort() + " "));
        }
        authorizations();
    }

    @Test
    public void digestCredentialsForATunnelStayOutOfIt() throws Exception {
        useProxy("https", digestChallenge("auth-int"), true);
        KeyPair keys = StandIn.keys();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // An in-memory PKCS12 store holds the key and certificate that the proxy's TLS endpoint
        // presents.
        store.setKeyEntry("proxy", keys.getPrivate(), "changeit".toCharArray(), new Certificate[] { StandIn.certificate(keys) });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "changeit".toCharArray());
        m_proxy.m_tls = SSLContext.getInstance("TLS");
        m_proxy.m_tls.init(keyManagers.getKeyManagers(), null, null);

        RequestSender sender = StandIn.vxn(StandIn.get().getDiscoveryUrl(), "echo").getXmlExecutor().getRequestSender();
        // Port 1 is never reached, since the proxy ends the tunnel itself and its loop answers.
        // Both requests in the tunnel must carry no Proxy-Authorization, while the CONNECTs must
        // carry a valid auth-int Digest, whose empty-body hash assertDigestsCheckOut adds.
        sender.sendRequest(null, "https://127.0.0.1:1/sd/echo");
        sender.sendRequest(null, "https://127.0.0.1:1/sd/echo");
        assertEquals(Arrays.asList(new Object[] { null, null }), m_proxy.m_tunnelled);
        assertDigestsCheckOut("auth-int");
    }

    @Test
    public void socketFactoryTunnelsToTheNodeByItsName() throws Exception {
        String sdUrl = StandIn.get().getHttpsDiscoveryUrl();
        VXN vxn = StandIn.certifiedVxn(sdUrl);
        useProxy("https", null, false);
        // getByAddress attaches the name without a lookup, so the session's peer host can only be
        // that name if the factory tunnels by name.
        InetAddress node = InetAddress.getByAddress("node.vxn.test", new byte[] { 127, 0, 0, 1 });
        RequestSender sender = vxn.getXmlExecutor().getRequestSender();
        SSLSocket socket = (SSLSocket) new VxnSSLSocketFactory(sender, vxn).createSocket(node, new URL(sdUrl).getPort());
        socket.startHandshake();
        assertEquals("node.vxn.test", socket.getSession().getPeerHost());
        socket.close();
        // Sets the sender's socket back to null once the socket made through the factory is
        // closed.
        sender.setSocket(null);
    }
}
