package net.briralia.vxn3;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * This class encapsulates a request for a client certificate from a CSR.
 * CSRs and certificates travel as Base64 of their DER bytes.
 */
public class RequestClientCertificate
        extends RequestSupport {

    /**
     * Constructor of the class
     * 
     * @param clientRef
     *            The Client Ref of the request
     * @param csr
     *            The DER bytes of the CSR
     * @param vxn
     *            The parent object, whose identifiers the request carries
     */
    RequestClientCertificate(String clientRef, byte[] csr, VXNIfce vxn) {
        this(clientRef, "RequestClientCertificate", "        <CSR>"
                + Base64.encode(csr) + "</CSR>\n", vxn);
    }

    /**
     * Constructor of the requests that answer a certificate.
     * 
     * @param name
     *            The name of the request element
     * @param content
     *            The elements inside it
     */
    RequestClientCertificate(String clientRef, String name, String content,
            VXNIfce vxn) {
        super(vxn.getDid(), vxn.getMid(), vxn.getTid(), vxn.getApplication(),
                clientRef, vxn);
        m_name = name;
        m_content = content;
    }

    private String m_name;
    private String m_content;

    /**
     * The Base64 text of the certificate in the response.
     */
    private String m_certificate;

    /**
     * @return The X.509 certificate of the response
     * @throws VXNException
     *             If the response holds no certificate that can be read
     */
    public Certificate getCertificate()
            throws VXNException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return factory.generateCertificate(new ByteArrayInputStream(
                    Base64.decode(m_certificate)));
        } catch (Exception e) {
            throw new VXNException("No certificate in the response", e);
        }
    }

    /**
     * @see net.briralia.vxn3.RequestSupport#createXmlRequestBody(java.lang.StringBuffer)
     */
    void createXmlRequestBody(StringBuffer request) {
        request.append("    <").append(m_name).append(">\n");
        request.append(m_content);
        request.append("    </").append(m_name).append(">\n");
    }

    /**
     * @see net.briralia.vxn3.Request#parseXmlResponse(java.lang.String)
     */
    public void parseXmlResponse(String response)
            throws VXNException {
        doXmlParsing(response, new XmlHandler() {

            void readElement(String name, String text) {
                if (name.equals("Certificate")) {
                    m_certificate = text;
                }
            }
        });
    }
}
