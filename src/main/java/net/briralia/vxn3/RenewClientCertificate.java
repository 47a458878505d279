package net.briralia.vxn3;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.InvalidKeySpecException;

/**
 * This class encapsulates the renewal of a certificate: it sends the old
 * certificate signed with its private key, so that the service issues a
 * fresh certificate to its holder.
 */
public class RenewClientCertificate
        extends RequestClientCertificate {

    /**
     * Constructor of the class
     * 
     * @param clientRef
     *            The Client Ref of the request
     * @param oldCertificate
     *            The certificate to renew
     * @param privateKey
     *            The private key of the certificate
     * @param vxn
     *            The parent object, whose identifiers the request carries
     */
    RenewClientCertificate(String clientRef, Certificate oldCertificate,
            PrivateKey privateKey, VXNIfce vxn)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            CertificateEncodingException {
        super(clientRef, "RenewClientCertificate", signedContent(
                oldCertificate.getEncoded(), privateKey), vxn);
    }

    /**
     * @return The Certificate, SignatureAlgorithm and Signature elements of
     *         the request
     */
    private static String signedContent(byte[] certificate,
            PrivateKey privateKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        String algorithm = "SHA256with" + (privateKey.getAlgorithm().equals("EC")
                ? "ECDSA" : privateKey.getAlgorithm());
        byte[] signature;
        try {
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            signer.update(certificate);
            signature = signer.sign();
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException("The private key can't sign", e);
        } catch (SignatureException e) {
            throw new InvalidKeySpecException("The private key can't sign", e);
        }

        return "        <Certificate>" + Base64.encode(certificate)
                + "</Certificate>\n" + "        <SignatureAlgorithm>"
                + algorithm + "</SignatureAlgorithm>\n" + "        <Signature>"
                + Base64.encode(signature) + "</Signature>\n";
    }
}
