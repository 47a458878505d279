/*
 * Tests DWCA's client certificate requests against the server that StandIn.get() gives: algorithm
 * negotiation, a certificate issued from a PKCS#10 request, and a self-made certificate registered
 * and then renewed. A single RSA key pair is made once for the class and shared by every test.
 * Each test makes its own DWCA under a different DID. Each returned certificate is checked to be
 * signed by that server's CA certificate and to carry the shared public key.
 */
package net.briralia.vxn3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Client certificates from the stand-in's certificate service through DWCA.
 */
public class DWCATest {

    /**
     * Set once by makeKeys before any test runs; the CSR, the self-signed certificate and the
     * renewal all use it, which is what lets issuedForTheTestKey compare public keys.
     */
    static KeyPair s_keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        s_keys = generator.generateKeyPair();
    }

    /**
     * Each test passes its own DID, so the three tests don't share a DWCA object.
     */
    static DWCA dwca(String did) throws Exception {
        return new DWCA(StandIn.list(StandIn.get().getDiscoveryUrl()), did, "mid", "tid", "app", "dwca");
    }

    static List list(String a, String b) {
        return Arrays.asList(new String[] { a, b });
    }

    static ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(s_keys.getPrivate());
    }

    /** @return the certificate checked to be the stand-in CA's, for the test's key */
    static X509Certificate issuedForTheTestKey(Certificate certificate) throws Exception {
        X509Certificate x509 = (X509Certificate) certificate;
        // verify throws unless the signature was made with the CA certificate's key, so a
        // certificate signed by anyone else fails the test here.
        x509.verify(StandIn.get().getCaCertificate().getPublicKey());
        assertEquals(s_keys.getPublic(), x509.getPublicKey());
        return x509;
    }

    @Test
    public void negotiationPicksTheServedAlgorithms() throws Exception {
        DWCA dwca = dwca("did");
        // DSA and RSA are offered; the asserts expect RSA with SHA256withRSA and a minimum key
        // length of 2048 to come back.
        dwca.algorithmNegotiation(list("DSA", "RSA"), list("SHA1withDSA", "SHA256withRSA"));
        assertEquals("RSA", dwca.getReturnedKeyAlgorithm());
        assertEquals("SHA256withRSA", dwca.getReturnedSignatureAlgorithm());
        assertEquals(2048, dwca.getReturnedMinKeyLength());

        try {
            // Neither key algorithm offered here is one the service takes, so a VXNStatusException
            // with NoAlgorithm must come back, and the RSA from the earlier negotiation must still
            // be held afterwards.
            dwca.algorithmNegotiation(list("DSA", "DH"), list("SHA256withRSA", "x"));
            fail("key algorithms the service can't meet were taken");
        } catch (VXNStatusException e) {
            assertEquals("NoAlgorithm", e.getStatusCode());
            assertEquals("RSA", dwca.getReturnedKeyAlgorithm());
        }
    }

    @Test
    public void certificateFromACsrIsIssuedAndAcknowledged() throws Exception {
        DWCA dwca = dwca("csr");
        // Before any request the DID's certificate state reads "none"; after issuing it must read
        // "acknowledged".
        assertEquals("none", dwca.queryCertificate());
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=merchant"), s_keys.getPublic())
            .build(signer()).getEncoded();
        X509Certificate certificate = issuedForTheTestKey(dwca.requestCertificate(csr));
        assertEquals("CN=merchant", certificate.getSubjectX500Principal().getName());
        assertEquals("acknowledged", dwca.queryCertificate());
    }

    @Test
    public void registeredCertificateIsReissuedByTheCaAndRenewedForItsHolder() throws Exception {
        DWCA dwca = dwca("register");
        long now = System.currentTimeMillis();
        // A version 1 certificate signed by its own key, with subject and issuer both CN=own,
        // valid from 60000 ms before now to 3600000 ms after.
        X509Certificate own = new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(
            new X500Name("CN=own"), BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000),
            new X500Name("CN=own"), s_keys.getPublic()).build(signer()));
        X509Certificate registered = issuedForTheTestKey(dwca.registerCertificate(own));
        assertEquals("CN=own", registered.getSubjectX500Principal().getName());

        // Renewal must yield a certificate for the same key but with a new serial number.
        X509Certificate renewed = issuedForTheTestKey(dwca.renewCertificate(registered, s_keys.getPrivate()));
        assertNotEquals(registered.getSerialNumber(), renewed.getSerialNumber());
        assertEquals("acknowledged", dwca.queryCertificate());
    }
}
