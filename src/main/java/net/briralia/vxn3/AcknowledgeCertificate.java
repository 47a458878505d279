package net.briralia.vxn3;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * This class encapsulates the acknowledgement that the client took the
 * certificate the service issued.
 */
public class AcknowledgeCertificate
        extends RequestSupport {

    /**
     * Constructor of the class
     * 
     * @param clientRef
     *            The Client Ref of the request
     * @param certificate
     *            The certificate that was taken
     * @param vxn
     *            The parent object, whose identifiers the request carries
     * @throws CertificateEncodingException
     *             If the certificate can't be encoded
     */
    AcknowledgeCertificate(String clientRef, Certificate certificate,
            VXNIfce vxn) throws CertificateEncodingException {
        super(vxn.getDid(), vxn.getMid(), vxn.getTid(), vxn.getApplication(),
                clientRef, vxn);
        m_certificate = Base64.encode(certificate.getEncoded());
    }

    private String m_certificate;

    /**
     * @see net.briralia.vxn3.RequestSupport#createXmlRequestBody(java.lang.StringBuffer)
     */
    void createXmlRequestBody(StringBuffer request) {
        request.append("    <AcknowledgeCertificate>\n");
        request.append("        <Certificate>");
        request.append(m_certificate);
        request.append("</Certificate>\n");
        request.append("    </AcknowledgeCertificate>\n");
    }
}
