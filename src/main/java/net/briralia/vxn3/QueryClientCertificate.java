package net.briralia.vxn3;

/**
 * This class encapsulates a query of the status of the client's
 * certificate.
 */
public class QueryClientCertificate
        extends RequestSupport {

    /**
     * Constructor of the class
     * 
     * @param clientRef
     *            The Client Ref of the request
     * @param vxn
     *            The parent object, whose identifiers the request carries
     */
    QueryClientCertificate(String clientRef, VXNIfce vxn) {
        super(vxn.getDid(), vxn.getMid(), vxn.getTid(), vxn.getApplication(),
                clientRef, vxn);
    }

    /**
     * @return The status of the certificate, the StatusCode of the
     *         QueryClientCertificateResponse, in the service's own words
     */
    public String getResponseStatusCode() {
        return m_responseStatusCode;
    }

    private String m_responseStatusCode;

    /**
     * @see net.briralia.vxn3.RequestSupport#createXmlRequestBody(java.lang.StringBuffer)
     */
    void createXmlRequestBody(StringBuffer request) {
        request.append("    <QueryClientCertificate>\n");
        request.append("    </QueryClientCertificate>\n");
    }

    /**
     * @see net.briralia.vxn3.Request#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        doXmlParsing(response, new XmlHandler() {

            void readElement(String name, String text) {
                if (name.equals("StatusCode")) {
                    m_responseStatusCode = text.trim();
                }
            }
        });
    }
}
