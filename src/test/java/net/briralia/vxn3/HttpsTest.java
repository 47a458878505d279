package net.briralia.vxn3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;

import vxnstub.VxnStandIn;

/**
 * HTTPS with a client certificate against the stand-in's listener that requires one.
 */
public class HttpsTest {

    @Test
    public void certificateOfTheCaOpensTheListenerThatRequiresOne() throws Exception {
        VxnStandIn standIn = StandIn.get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=https client"), keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        Certificate certificate = new DWCA(StandIn.list(standIn.getDiscoveryUrl()), "https", "mid", "tid", "app",
            "dwca").requestCertificate(csr);

        // first, as a request reuses the socket its thread already holds to the same server
        VXN without = StandIn.vxn(standIn.getHttpsDiscoveryUrl(), "echo");
        try {
            without.getXmlExecutor().getRequestSender().sendRequest(null, standIn.getHttpsDiscoveryUrl() + "/echo");
            fail("the listener took a client without a certificate");
        } catch (VXNException e) {
            // refused: an alert, a reset or a closed connection, as the handshake's timing goes
        }

        VXN vxn = VXN.getInstance(StandIn.list(standIn.getHttpsDiscoveryUrl()), "did", "mid", "tid", "echo", "app",
            certificate, keys.getPrivate());
        vxn.setTimeout(5000);
        SimpleTransaction transaction = StandIn.echo(vxn, "secret");
        assertArrayEquals("secret".toCharArray(), transaction.getPayload());
        assertTrue(transaction.getUrl().startsWith("https://"));
    }
}
