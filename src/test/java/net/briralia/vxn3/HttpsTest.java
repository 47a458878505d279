package net.briralia.vxn3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import vxnstub.VxnStandIn;

/**
 * HTTPS with a client certificate against the stand-in's listener that requires one.
 */
public class HttpsTest {

    @Test
    public void certificateOfTheCaOpensTheListenerThatRequiresOne() throws Exception {
        VxnStandIn standIn = StandIn.get();
        VXN vxn = StandIn.certifiedVxn(standIn.getHttpsDiscoveryUrl());

        // first, as a request reuses the socket its thread already holds to the same server; a
        // client with a certificate of its own presents that one, not the certificate made before
        KeyPair keys = StandIn.keys();
        X500Name self = new X500Name("CN=self-signed");
        Certificate selfSigned = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(self,
            BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 3600000L), self, keys.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        VXN[] refused = { StandIn.vxn(standIn.getHttpsDiscoveryUrl(), "echo"), VXN.getInstance(StandIn.list(
            standIn.getHttpsDiscoveryUrl()), "did", "mid", "tid", "echo", "app", selfSigned, keys.getPrivate()) };
        for (int i = 0; i < refused.length; i++) {
            try {
                refused[i].getXmlExecutor().getRequestSender().sendRequest(null, standIn.getHttpsDiscoveryUrl() + "/echo");
                fail("the listener took a client without a certificate of its CA");
            } catch (VXNException e) {
                // refused: an alert, a reset or a closed connection, as the handshake's timing goes
            }
        }

        SimpleTransaction transaction = StandIn.echo(vxn, "secret");
        assertArrayEquals("secret".toCharArray(), transaction.getPayload());
        assertTrue(transaction.getUrl().startsWith("https://"));
    }
}
