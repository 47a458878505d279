package net.briralia.vxn3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

        // first, as a request reuses the socket its thread already holds to the same server
        VXN without = StandIn.vxn(standIn.getHttpsDiscoveryUrl(), "echo");
        try {
            without.getXmlExecutor().getRequestSender().sendRequest(null, standIn.getHttpsDiscoveryUrl() + "/echo");
            fail("the listener took a client without a certificate");
        } catch (VXNException e) {
            // refused: an alert, a reset or a closed connection, as the handshake's timing goes
        }

        SimpleTransaction transaction = StandIn.echo(vxn, "secret");
        assertArrayEquals("secret".toCharArray(), transaction.getPayload());
        assertTrue(transaction.getUrl().startsWith("https://"));
    }
}
