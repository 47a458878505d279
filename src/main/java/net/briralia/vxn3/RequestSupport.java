package net.briralia.vxn3;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The base of every request: writes the request envelope around the
 * request's own body, parses the response and checks its Status.
 */
public abstract class RequestSupport
        implements Request {

    /**
     * SAX handler that collects the text of each element and reads the Status
     * of the response. Subclasses read their own elements in readElement.
     */
    class XmlHandler extends DefaultHandler {

        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {
            m_text.setLength(0);
            if (qName.equals("Status")) {
                m_statusCode = attributes.getValue("StatusCode");
            }
        }

        public void endElement(String uri, String localName, String qName) {
            String text = m_text.toString();
            m_text.setLength(0);
            if (qName.equals("Status")) {
                m_statusText = text.trim();
            } else {
                readElement(qName, text);
            }
        }

        public void characters(char[] ch, int start, int length) {
            m_text.append(ch, start, length);
        }

        /**
         * Reads an element of the response other than Status.
         * 
         * @param name
         *            The name of the element
         * @param text
         *            The text of the element
         */
        void readElement(String name, String text) {
        }

        private StringBuffer m_text = new StringBuffer();
    }

    /**
     * Constructor of the class
     * 
     * @param did
     *            The Distributor ID of the request
     * @param mid
     *            The Merchant ID of the request
     * @param tid
     *            The Terminal ID of the request
     * @param application
     *            The application of the request
     * @param clientRef
     *            The Client Ref of the request
     * @param vxn
     *            The parent VXN object
     */
    RequestSupport(String did, String mid, String tid, String application,
            String clientRef, VXNIfce vxn) {
        m_did = did;
        m_mid = mid;
        m_tid = tid;
        m_application = application;
        m_clientRef = clientRef;
        m_vxn = vxn;
    }

    /**
     * @return The parent VXN object
     */
    public VXNIfce getVXN() {
        return m_vxn;
    }

    /**
     * Sets the Client Ref of the request.
     */
    public void setClientRef(String clientRef) {
        m_clientRef = clientRef;
    }

    /**
     * @see net.briralia.vxn3.Request#getUrl()
     */
    public String getUrl() {
        return m_url;
    }

    /**
     * @see net.briralia.vxn3.Request#setUrl(java.lang.String)
     */
    public void setUrl(String url) {
        m_url = url;
    }

    /**
     * @see net.briralia.vxn3.Request#createXmlRequest()
     */
    public String createXmlRequest() {
        StringBuffer request = new StringBuffer();
        request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        request.append("<Request Version=\"3\" ClientTimeout=\"");
        request.append(m_vxn.getTimeout() / 1000);
        request.append("\">\n");

        request.append("    <ReqClientID>\n");
        request.append("        <DID>").append(m_did).append("</DID>\n");
        request.append("        <App>").append(m_application).append('/');
        request.append(m_vxn.getDwApiVersion()).append("/Java");
        request.append(System.getProperty("java.version")).append("</App>\n");
        request.append("        <Auth>").append(m_mid).append('|');
        request.append(m_tid).append("</Auth>\n");
        request.append("        <ClientRef>").append(m_clientRef);
        request.append("</ClientRef>\n");
        request.append("    </ReqClientID>\n");

        createXmlRequestBody(request);

        request.append("</Request>\n");
        return request.toString();
    }

    /**
     * Writes the body of the request, the element after ReqClientID.
     * 
     * @param request
     *            Buffer to place the information in
     */
    abstract void createXmlRequestBody(StringBuffer request);

    /**
     * Parses a response that carries no more than its Status.
     * 
     * @see net.briralia.vxn3.Request#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        doXmlParsing(response, new XmlHandler());
    }

    /**
     * Runs the request through the executor of its VXN: service discovery,
     * pings and failover.
     * 
     * @see net.briralia.vxn3.Request#executeXmlRequest()
     */
    public void executeXmlRequest()
            throws VXNException {
        try {
            m_vxn.getXmlExecutor().execute(this);
        } catch (IOException e) {
            throw new VXNException("Error sending the request", e);
        }
    }

    /**
     * Sends the request to the given URL alone and parses the response.
     */
    void executeXmlRequest(String url)
            throws VXNException {
        try {
            RequestSender sender = m_vxn.getXmlExecutor().getRequestSender();
            parseXmlResponse(sender.sendRequest(createXmlRequest(), url));
        } catch (IOException e) {
            throw new VXNException("Error sending the request", e);
        }
    }

    /**
     * Parses the response with the handler.
     * 
     * @throws VXNStatusException
     *             If the StatusCode of the response is not OK
     */
    void doXmlParsing(String response, XmlHandler handler)
            throws VXNException {
        m_statusCode = null;
        m_statusText = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // A response may name a DTD that is not there to load.
            factory.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                    false);
            factory.newSAXParser().parse(
                    new InputSource(new StringReader(response)), handler);
        } catch (Exception e) {
            throw new VXNException("Error parsing the XML response", e);
        }

        if (!"OK".equals(m_statusCode)) {
            throw new VXNStatusException("Status of the response: "
                    + m_statusCode + " " + m_statusText, m_statusCode,
                    m_statusText);
        }
    }

    private String m_did;
    private String m_mid;
    private String m_tid;
    private String m_application;
    private String m_clientRef;
    private VXNIfce m_vxn;
    private String m_url;
    private String m_statusCode;
    private String m_statusText;
}
