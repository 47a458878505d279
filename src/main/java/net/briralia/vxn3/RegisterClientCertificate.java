package net.briralia.vxn3;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * This class encapsulates the registration of a certificate: the service
 * answers a certificate of its own for the subject and public key of the
 * given one.
 */
public class RegisterClientCertificate
        extends RequestClientCertificate {

    /**
     * Constructor of the class
     * 
     * @param clientRef
     *            The Client Ref of the request
     * @param certificate
     *            The certificate to register
     * @param vxn
     *            The parent object, whose identifiers the request carries
     * @throws CertificateEncodingException
     *             If the certificate can't be encoded
     */
    RegisterClientCertificate(String clientRef, Certificate certificate,
            VXNIfce vxn) throws CertificateEncodingException {
        super(clientRef, "RegisterClientCertificate", "        <Certificate>"
                + Base64.encode(certificate.getEncoded()) + "</Certificate>\n",
                vxn);
    }
}
