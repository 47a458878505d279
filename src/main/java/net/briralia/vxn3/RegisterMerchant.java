package net.briralia.vxn3;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * This class encapsulates a Register Merchant request to the self
 * registration server: it registers the MID and TID for the Service ID and
 * gets a DID and the URLs to activate it at.
 */
public class RegisterMerchant
        extends RequestSupport {

    /**
     * Constructor of the class
     * 
     * @param vxn
     *            The parent VXN object
     */
    RegisterMerchant(String did, String mid, String tid, String application,
            String clientRef, VXNIfce vxn) {
        super(did, mid, tid, application, clientRef, vxn);
        m_did = did;
    }

    /**
     * @return The DID of the response, or the DID of the request before a
     *         response is parsed
     */
    public String getDid() {
        return m_did;
    }

    /**
     * @return The URLs (strings) of the response, where the DID is activated
     */
    public List getUrlList() {
        return m_urlList;
    }

    private String m_did;

    private List m_urlList = new ArrayList();

    /**
     * @see net.briralia.vxn3.RequestSupport#createXmlRequestBody(java.lang.StringBuffer)
     */
    void createXmlRequestBody(StringBuffer request) {
        request.append("    <RegisterMerchant>\n");
        request.append("        <ServiceID>");
        request.append(getVXN().getSvcID());
        request.append("</ServiceID>\n");
        request.append("    </RegisterMerchant>\n");
    }

    /**
     * Reads the DID and the ServiceProviderURL elements of the
     * RegisterMerchantResponse.
     * 
     * @see net.briralia.vxn3.Request#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        m_urlList = new ArrayList();
        doXmlParsing(response, new XmlHandler() {

            public void startElement(String uri, String localName,
                    String qName, Attributes attributes) {
                super.startElement(uri, localName, qName, attributes);
                // The DID of RespClientID is the one that was sent.
                if (qName.equals("RegisterMerchantResponse")) {
                    m_inResponse = true;
                }
            }

            void readElement(String name, String text) {
                if (m_inResponse && name.equals("DID")) {
                    m_did = text.trim();
                } else if (name.equals("ServiceProviderURL")) {
                    m_urlList.add(text.trim());
                }
            }

            private boolean m_inResponse = false;
        });
    }
}
