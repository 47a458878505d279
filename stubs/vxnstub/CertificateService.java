/*
 * Stand-in for the VXN certificate service (DWCA), part of the VXN servers' stand-in: a CA of its
 * own, made with BouncyCastle once a process, signs the client certificates it issues and the
 * stand-in's HTTPS server certificate. It negotiates algorithms, issues certificates from a CSR,
 * for a registered certificate and for the holder of an old one, records acknowledgements and
 * answers a client's certificate status.
 */
package vxnstub;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every instance signs with the same CA key pair and certificate, kept in static fields that the
 * constructor fills the first time one is made, so issue() and serverContext() rely on a
 * constructor having run. The issued and acknowledged records are per instance and keyed by the
 * client string DID|Auth. Any issue resets that client's status from "acknowledged" to "issued".
 * It stays so until an AcknowledgeCertificate carries exactly the certificate last issued to that
 * client.
 */
class CertificateService
{
    static final List KEY_ALGORITHMS = Arrays.asList(new String[] { "RSA", "EC" });
    static final List SIGNATURE_ALGORITHMS = Arrays.asList(new String[] { "SHA256withRSA", "SHA256withECDSA" });
    static final int MIN_KEY_LENGTH = 2048;

    /**
     * Makes the CA's key pair and self-signed certificate, the first time in a process.
     */
    CertificateService()
        throws Exception
    {
        synchronized (CertificateService.class)
        {
            if (s_caKeys == null)
            {
                s_caKeys = newKeys();
                s_caCertificate = issue(CA_NAME, s_caKeys.getPublic(), true);
            }
        }
    }

    static KeyPair newKeys()
        throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(MIN_KEY_LENGTH);
        return generator.generateKeyPair();
    }

    X509Certificate getCaCertificate()
    {
        return s_caCertificate;
    }

    /**
     * @return the TLS context of the HTTPS server: a key and certificate signed by the CA, and
     *         trust in the CA alone; the CA's certificate is written to a trust store file for
     *         the clients (JKS, password changeit)
     */
    SSLContext serverContext(String trustStoreFile)
        throws Exception
    {
        char[] password = "changeit".toCharArray();
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("vxn stand-in CA", s_caCertificate);
        FileOutputStream out = new FileOutputStream(trustStoreFile);
        trust.store(out, password);
        out.close();

        KeyPair keys = newKeys();
        KeyStore server = KeyStore.getInstance("JKS");
        server.load(null, null);
        server.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] {
            issue(new X500Name("CN=VXN stand-in"), keys.getPublic(), false), s_caCertificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(server, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    /**
     * @return a certificate for the subject and key, signed by the CA
     */
    X509Certificate issue(X500Name subject, PublicKey key, boolean ca)
        throws Exception
    {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME,
            BigInteger.valueOf(s_serial.incrementAndGet()), new Date(now - 60000L),
            new Date(now + 365L * 24 * 3600 * 1000), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(s_caKeys.getPrivate())));
    }

    /**
     * Answers a certificate request; the client is the DID and Auth of its ReqClientID.
     */
    synchronized String handle(Element request)
        throws Exception
    {
        Element body = VxnStandIn.body(request);
        String name = body.getTagName();
        String client = VxnStandIn.text(request, "DID") + "|" + VxnStandIn.text(request, "Auth");
        if (name.equals("ClientCertAlgNegotiation"))
        {
            String keyAlgorithm = pick(body, "KeyAlgorithm", KEY_ALGORITHMS);
            String signatureAlgorithm = pick(body, "SignatureAlgorithm", SIGNATURE_ALGORITHMS);
            if (keyAlgorithm == null || signatureAlgorithm == null)
            {
                return VxnStandIn.response(request, "NoAlgorithm", "none of the offered algorithms is served", "");
            }
            return answer(request, name, "   <KeyAlgorithm>" + keyAlgorithm + "</KeyAlgorithm>\n   <SignatureAlgorithm>"
                + signatureAlgorithm + "</SignatureAlgorithm>\n   <MinKeyLength>" + MIN_KEY_LENGTH + "</MinKeyLength>\n");
        }
        if (name.equals("QueryClientCertificate"))
        {
            String status = m_acknowledged.contains(client) ? "acknowledged"
                : (m_issued.containsKey(client) ? "issued" : "none");
            return answer(request, name, "   <StatusCode>" + status + "</StatusCode>\n");
        }
        if (name.equals("AcknowledgeCertificate"))
        {
            if (!certificate(body).equals(m_issued.get(client)))
            {
                return VxnStandIn.response(request, "UnknownCertificate", "this certificate was not issued to you", "");
            }
            m_acknowledged.add(client);
            return answer(request, name, "");
        }

        X509Certificate issued;
        if (name.equals("RequestClientCertificate"))
        {
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(decode(body, "CSR"));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())))
            {
                return VxnStandIn.response(request, "BadCSR", "the CSR's signature is not valid", "");
            }
            issued = issue(csr.getSubject(), csr.getPublicKey(), false);
        }
        else if (name.equals("RegisterClientCertificate"))
        {
            X509Certificate given = certificate(body);
            issued = issue(X500Name.getInstance(given.getSubjectX500Principal().getEncoded()), given.getPublicKey(), false);
        }
        else if (name.equals("RenewClientCertificate"))
        {
            // The old certificate must be the CA's, and signed with its private key by the holder.
            X509Certificate old = certificate(body);
            old.verify(s_caKeys.getPublic());
            Signature signature = Signature.getInstance(VxnStandIn.text(body, "SignatureAlgorithm"));
            signature.initVerify(old.getPublicKey());
            signature.update(old.getEncoded());
            if (!signature.verify(decode(body, "Signature")))
            {
                return VxnStandIn.response(request, "NotHolder", "the renewal is not signed by the holder", "");
            }
            issued = issue(X500Name.getInstance(old.getSubjectX500Principal().getEncoded()), old.getPublicKey(), false);
        }
        else
        {
            return VxnStandIn.response(request, "BadRequest", "unknown request " + name, "");
        }
        m_issued.put(client, issued);
        m_acknowledged.remove(client);
        return answer(request, name, "   <Certificate>" + Base64.getEncoder().encodeToString(issued.getEncoded())
            + "</Certificate>\n");
    }

    static String answer(Element request, String name, String content)
    {
        return VxnStandIn.response(request, "OK", "", "  <" + name + "Response>\n" + content + "  </" + name + "Response>\n");
    }

    /**
     * @return the first offered algorithm that is served, or null
     */
    static String pick(Element body, String name, List served)
    {
        NodeList offered = body.getElementsByTagName(name);
        for (int i = 0; i < offered.getLength(); i++)
        {
            if (served.contains(offered.item(i).getTextContent().trim()))
            {
                return offered.item(i).getTextContent().trim();
            }
        }
        return null;
    }

    static byte[] decode(Element body, String name)
    {
        return Base64.getMimeDecoder().decode(VxnStandIn.text(body, name));
    }

    static X509Certificate certificate(Element body)
        throws Exception
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(decode(body, "Certificate")));
    }

    static final X500Name CA_NAME = new X500Name("CN=VXN stand-in CA");
    private static KeyPair s_caKeys;
    private static X509Certificate s_caCertificate;
    private static AtomicLong s_serial = new AtomicLong();
    private Map m_issued = new HashMap();
    private Set m_acknowledged = new HashSet();
}
