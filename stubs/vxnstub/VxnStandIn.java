/*
 * Stand-in for the VXN servers, which can't be had here: service discovery, the transaction nodes
 * (pings, an echo service, sessions), the self-registration server and the certificate service
 * (CertificateService), on loopback. It answers the XML requests that the client library writes,
 * in the XML that the library parses. Settings are system properties:
 *   vxnstub.port      the port (default 8500; 0 takes a free one)
 *   vxnstub.nodes     how many transaction nodes (default 2)
 *   vxnstub.costs     each node's service cost in ms, comma separated (default 10,20)
 *   vxnstub.services  the service IDs the nodes serve, comma separated (default echo)
 *   vxnstub.retries   how many times RegisterMerchant first answers Status "Retry" to a merchant
 *                     (default 0)
 *   vxnstub.dwca      the service ID of the certificate service (default dwca)
 *   vxnstub.httpsPort the port of an HTTPS listener with the same services (none if unset; 0
 *                     takes a free one); its certificate is signed by the certificate service's CA
 *   vxnstub.trustStore the trust store file written for the clients, holding that CA (default
 *                     vxnstub-truststore.jks)
 *   vxnstub.clientAuth "required" makes the HTTPS listener require a client certificate that the
 *                     CA signed; otherwise it asks for one
 */
package vxnstub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class VxnStandIn implements HttpHandler
{
    /**
     * Reads the settings; start() opens the port.
     */
    public VxnStandIn(Properties settings)
    {
        m_port = Integer.parseInt(settings.getProperty("vxnstub.port", "8500"));
        int nodes = Integer.parseInt(settings.getProperty("vxnstub.nodes", "2"));
        String[] costs = settings.getProperty("vxnstub.costs", "10,20").split(",");
        for (int i = 0; i < nodes; i++)
        {
            m_costs.add(Integer.valueOf(costs[Math.min(i, costs.length - 1)].trim()));
        }
        m_services = Arrays.asList(settings.getProperty("vxnstub.services", "echo").split(","));
        m_retries = Integer.parseInt(settings.getProperty("vxnstub.retries", "0"));
        m_dwcaService = settings.getProperty("vxnstub.dwca", "dwca");
        m_settings = settings;
    }

    /**
     * Starts the servers on loopback.
     */
    public void start()
        throws Exception
    {
        m_certificates = new CertificateService();
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_port), 0);
        m_server.createContext("/", this);
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_server.start();
        m_port = m_server.getAddress().getPort();

        String httpsPort = m_settings.getProperty("vxnstub.httpsPort");
        if (httpsPort != null)
        {
            final boolean required = "required".equals(m_settings.getProperty("vxnstub.clientAuth"));
            m_httpsServer = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(httpsPort)), 0);
            m_httpsServer.setHttpsConfigurator(new HttpsConfigurator(m_certificates.serverContext(
                m_settings.getProperty("vxnstub.trustStore", "vxnstub-truststore.jks")))
            {
                public void configure(HttpsParameters params)
                {
                    SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                    if (required)
                    {
                        parameters.setNeedClientAuth(true);
                    }
                    else
                    {
                        parameters.setWantClientAuth(true);
                    }
                    params.setSSLParameters(parameters);
                }
            });
            m_httpsServer.createContext("/", this);
            m_httpsServer.setExecutor(Executors.newCachedThreadPool());
            m_httpsServer.start();
        }
    }

    /**
     * @return the URL of the service discovery server
     */
    public String getDiscoveryUrl()
    {
        return getBaseUrl() + "/sd";
    }

    /**
     * @return the URL of a transaction node, counted from 1
     */
    public String getNodeUrl(int node)
    {
        return getBaseUrl() + "/node/" + node;
    }

    /**
     * @return the certificate of the CA that signs the certificates the stand-in issues
     */
    public X509Certificate getCaCertificate()
    {
        return m_certificates.getCaCertificate();
    }

    /**
     * @return the URL of the self-registration server
     */
    public String getSrsUrl()
    {
        return getBaseUrl() + "/srs";
    }

    /**
     * @return the URL of the service discovery server of the HTTPS listener
     */
    public String getHttpsDiscoveryUrl()
    {
        return getBaseUrl(true) + "/sd";
    }

    String getBaseUrl()
    {
        return getBaseUrl(false);
    }

    String getBaseUrl(boolean https)
    {
        return (https ? "https://" : "http://") + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + (https ? m_httpsServer.getAddress().getPort() : m_port);
    }

    public void handle(HttpExchange exchange)
        throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String base = getBaseUrl(exchange instanceof HttpsExchange);
        String response = null;
        try
        {
            if (path.startsWith("/sd/"))
            {
                response = discovery(base, path.substring(4));
            }
            else if (path.startsWith("/node/"))
            {
                int node = Integer.parseInt(path.substring(6));
                if (node >= 1 && node <= m_costs.size())
                {
                    response = node(node, readRequest(exchange));
                }
            }
            else if (path.equals("/srs"))
            {
                response = selfRegistration(base, readRequest(exchange));
            }
            else if (path.equals("/dwca"))
            {
                response = m_certificates.handle(readRequest(exchange));
            }
        }
        catch (Exception e)
        {
            response = response(null, "BadRequest", e.toString(), "");
        }

        if (response == null)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = response.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream body = exchange.getResponseBody();
        body.write(bytes);
        body.close();
    }

    /**
     * Lists the servers of a service: the self-registration server for "srs", the certificate
     * service for its service ID, else the nodes that serve it.
     */
    String discovery(String base, String svcID)
    {
        List urls = nodeUrls(base, svcID);
        if (svcID.equals("srs") || svcID.equals(m_dwcaService))
        {
            urls = Arrays.asList(new String[] { base + (svcID.equals("srs") ? "/srs" : "/dwca") });
        }
        return response(null, "OK", "", "  <ServiceDiscoveryResponse>\n" + providers(svcID, urls)
            + "  </ServiceDiscoveryResponse>\n");
    }

    /**
     * @return the URLs of the nodes that serve the service
     */
    List nodeUrls(String base, String svcID)
    {
        List urls = new ArrayList();
        for (int node = 1; m_services.contains(svcID) && node <= m_costs.size(); node++)
        {
            urls.add(base + "/node/" + node);
        }
        return urls;
    }

    static String providers(String svcID, List urls)
    {
        StringBuffer providers = new StringBuffer("   <VxnServiceProviders>\n");
        for (int i = 0; i < urls.size(); i++)
        {
            providers.append("    <ServiceProvider>\n");
            providers.append("     <ServiceID>").append(xml(svcID)).append("</ServiceID>\n");
            providers.append("     <ServiceProviderURL>").append(xml((String) urls.get(i)));
            providers.append("</ServiceProviderURL>\n    </ServiceProvider>\n");
        }
        return providers.append("   </VxnServiceProviders>\n").toString();
    }

    /**
     * The self-registration server: RegisterMerchant gives a merchant (MID|TID) a new DID and
     * the URL to activate it at, this server's, after answering "Retry" as often as the setting
     * says; ActivateMerchant activates a DID it gave.
     */
    String selfRegistration(String base, Element request)
    {
        Element body = body(request);
        if (body.getTagName().equals("RegisterMerchant"))
        {
            String did;
            synchronized (m_merchants)
            {
                String merchant = text(request, "Auth");
                Integer retried = (Integer) m_retried.get(merchant);
                int times = (retried == null) ? 0 : retried.intValue();
                if (times < m_retries)
                {
                    m_retried.put(merchant, Integer.valueOf(times + 1));
                    return response(request, "Retry", "registration pending", "");
                }
                did = String.format("D%04d", m_merchants.size() + 1);
                m_merchants.put(did, Boolean.FALSE);
            }
            return response(request, "OK", "", "  <RegisterMerchantResponse>\n   <DID>" + did + "</DID>\n"
                + providers("srs", Arrays.asList(new String[] { base + "/srs" })) + "  </RegisterMerchantResponse>\n");
        }
        String did = text(request, "DID");
        synchronized (m_merchants)
        {
            if (!body.getTagName().equals("ActivateMerchant") || !m_merchants.containsKey(did))
            {
                return response(request, "UnknownDID", "no merchant registered with DID " + did, "");
            }
            m_merchants.put(did, Boolean.TRUE);
        }
        return response(request, "OK", "", "  <ActivateMerchantResponse/>\n");
    }

    /**
     * A transaction node: Ping, Transaction and the session requests. Its service echoes the
     * payload.
     */
    String node(int node, Element request)
    {
        Element body = body(request);
        String name = body.getTagName();
        String payload = text(body, "Payload");
        if (name.equals("Ping"))
        {
            StringBuffer costs = new StringBuffer("  <PingResponse>\n");
            NodeList svcIDs = body.getElementsByTagName("ServiceID");
            for (int i = 0; i < svcIDs.getLength(); i++)
            {
                String svcID = svcIDs.item(i).getTextContent();
                if (m_services.contains(svcID))
                {
                    costs.append("   <ServiceCost>\n    <ServiceID>").append(xml(svcID)).append("</ServiceID>\n");
                    costs.append("    <TransactionTimeMs>").append(m_costs.get(node - 1));
                    costs.append("</TransactionTimeMs>\n   </ServiceCost>\n");
                }
            }
            return response(request, "OK", "", costs.append("  </PingResponse>\n").toString());
        }
        if (name.equals("Transaction"))
        {
            boolean served = m_services.contains(text(body, "ServiceID"));
            return transactionResponse(request, "TransactionResponse", null, served, payload);
        }
        if (name.equals("InitiateSession"))
        {
            String session = null;
            if (m_services.contains(text(body, "ServiceID")))
            {
                synchronized (m_sessions)
                {
                    session = node + "|" + String.format("%04d", ++m_sessionCount);
                    m_sessions.add(session);
                }
            }
            return transactionResponse(request, "InitiateSessionResponse", session, session != null, payload);
        }
        if (!name.equals("SessionTransaction") && !name.equals("TerminateSession"))
        {
            return response(request, "BadRequest", "unknown request " + name, "");
        }
        String session = text(body, "SessionContext");
        boolean held;
        synchronized (m_sessions)
        {
            // A session belongs to the node that opened it: its ID starts with the node's number.
            held = session.startsWith(node + "|")
                && (name.equals("TerminateSession") ? m_sessions.remove(session) : m_sessions.contains(session));
        }
        if (!held)
        {
            return response(request, "NoSession", "no such open session on this node", "");
        }
        return transactionResponse(request, name + "Response", null, true, payload);
    }

    /**
     * Answers a transaction with the echoed payload and ReturnCode 000, or with ReturnCode 001
     * when the node does not serve the service.
     */
    static String transactionResponse(Element request, String name, String session, boolean served, String payload)
    {
        StringBuffer body = new StringBuffer("  <").append(name).append(">\n");
        if (session != null)
        {
            body.append("   <SessionContext>").append(xml(session)).append("</SessionContext>\n");
        }
        body.append("   <ReturnCode>").append(served ? "000" : "001").append("</ReturnCode>\n");
        body.append("   <Payload>").append(served ? xml(payload) : "").append("</Payload>\n");
        body.append("  </").append(name).append(">\n");
        return response(request, "OK", "", body.toString());
    }

    /**
     * Writes a response envelope: the client ID of the request, the Status and the body.
     */
    static String response(Element request, String status, String statusText, String body)
    {
        StringBuffer response = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        response.append("<!DOCTYPE Response SYSTEM \"dwxmlapi3.dtd\">\n<Response Version=\"3\">\n");
        if (request != null)
        {
            response.append(" <RespClientID>\n  <DID>").append(xml(text(request, "DID"))).append("</DID>\n");
            response.append("  <ClientRef>").append(xml(text(request, "ClientRef"))).append("</ClientRef>\n");
            response.append(" </RespClientID>\n");
        }
        response.append(" <Status StatusCode=\"").append(xml(status)).append("\">").append(xml(statusText));
        response.append("</Status>\n").append(body).append("</Response>\n");
        return response.toString();
    }

    static Element readRequest(HttpExchange exchange)
        throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody())
            .getDocumentElement();
    }

    /**
     * @return the element of the request after ReqClientID
     */
    static Element body(Element request)
    {
        for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element && !child.getNodeName().equals("ReqClientID"))
            {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("request without a body");
    }

    /**
     * @return the text of the first element of that name under the element, or null
     */
    static String text(Element element, String name)
    {
        NodeList list = element.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    static String xml(String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    /**
     * Starts the stand-in with the system properties as its settings.
     */
    public static void main(String[] args)
        throws Exception
    {
        VxnStandIn standIn = new VxnStandIn(System.getProperties());
        standIn.start();
        System.out.println("VXN servers' stand-in: service discovery at " + standIn.getDiscoveryUrl());
        if (standIn.m_httpsServer != null)
        {
            System.out.println("VXN servers' stand-in: service discovery at " + standIn.getHttpsDiscoveryUrl());
        }
    }

    private int m_port;
    private List m_costs = new ArrayList();
    private List m_services;
    private Properties m_settings;
    private HttpServer m_server;
    private HttpsServer m_httpsServer;
    private Set m_sessions = new HashSet();
    private int m_sessionCount = 0;
    private int m_retries;
    private String m_dwcaService;
    private CertificateService m_certificates;
    private Map m_retried = new HashMap();
    private Map m_merchants = new HashMap();
}
