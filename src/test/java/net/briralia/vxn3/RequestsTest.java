package net.briralia.vxn3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of the requests: envelope, escaping, Status and return code, session flag, ping and
 * discovery answers. No network.
 */
public class RequestsTest {

    private final VXN m_vxn;

    public RequestsTest() throws VXNException {
        m_vxn = VXN.getInstance(null, "did", "mid", "tid", "svc", "app");
    }

    static String response(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE Response SYSTEM \"dwxmlapi3.dtd\">\n"
            + "<Response Version=\"3\"><Status StatusCode=\"OK\"></Status>" + body + "</Response>";
    }

    @Test
    public void selfTestProgramPasses() throws Exception {
        // on a thread of its own, as the program runs it: a thread's kept socket sets the timeout
        final Throwable[] failure = new Throwable[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    test.testErrorReturnCode();
                    test.testPing();
                    test.testSimpleTransaction();
                    test.testSessionTransactions();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        };
        thread.start();
        thread.join();
        assertNull(String.valueOf(failure[0]), failure[0]);
    }

    @Test
    public void payloadIsEscapedIntoValidXmlAndReadsBack() throws VXNException {
        char[] payload = "a|b<c>&d\r\n\u0000\u007f\u00e9 \"q\"".toCharArray();
        SimpleTransaction sent = m_vxn.newSimpleTransaction("ref");
        sent.setPayload(payload);
        String request = sent.createXmlRequest();
        String escaped = request.substring(request.indexOf("<Payload>") + 9, request.indexOf("</Payload>"));
        assertEquals("a|7Cb|3Cc|3E|26d|0D|0A|00|7F|E9 \"q\"", escaped);

        SimpleTransaction received = m_vxn.newSimpleTransaction("ref");
        received.parseXmlResponse(response("<TransactionResponse><ReturnCode>000</ReturnCode><Payload>"
            + escaped + "</Payload></TransactionResponse>"));
        assertArrayEquals(payload, received.getPayload());
        // a '|' that starts no escape is kept as it is
        assertArrayEquals("|x|4".toCharArray(), TransactionBase.unescapeChars("|x|4"));
    }

    @Test
    public void statusOtherThanOkThrowsItsCodeAndText() throws VXNException {
        SimpleTransaction transaction = m_vxn.newSimpleTransaction("ref");
        try {
            transaction.parseXmlResponse("<Response><Status StatusCode=\"Retry\">busy</Status>"
                + "<TransactionResponse><ReturnCode>000</ReturnCode></TransactionResponse></Response>");
            fail("Status Retry was taken");
        } catch (VXNStatusException e) {
            assertEquals("Retry", e.getStatusCode());
            assertEquals("busy", e.getStatusText());
        }
        try {
            transaction.parseXmlResponse("<html>not a response");
            fail("a broken response was taken");
        } catch (VXNStatusException e) {
            fail("a broken response is no Status");
        } catch (VXNException e) {
            // expected
        }
    }

    @Test
    public void sessionFlagOutsideItsFourValuesIsRefused() throws VXNException {
        SessionContext context = new SessionContext("1", "http://node");
        try {
            m_vxn.newSessionTransaction("ref", context, 4);
            fail("flag 4 was taken");
        } catch (VXNException e) {
            // expected
        }
        SessionTransaction transaction = m_vxn.newSessionTransaction("ref", context, SessionTransaction.FLAG_FAKE);
        try {
            transaction.setTransactionFlag(-1);
            fail("flag -1 was taken");
        } catch (VXNException e) {
            assertEquals(SessionTransaction.FLAG_FAKE, transaction.getTransactionFlag());
        }
    }

    @Test
    public void pingGivesNoCostForAServiceTheNodeDidNotAnswer() throws VXNException {
        Ping ping = m_vxn.newPing("ref");
        ping.addSvcID("svc");
        ping.parseXmlResponse(response("<PingResponse><ServiceCost><ServiceID>other</ServiceID>"
            + "<TransactionTimeMs>7</TransactionTimeMs></ServiceCost></PingResponse>"));
        assertEquals(Integer.valueOf(7), ping.getSvcCost("other"));
        assertNull(ping.getSvcCost("svc"));
    }

    @Test
    public void discoveryGivesTheServiceProviderUrlsInOrder() throws VXNException {
        ServiceDiscovery discovery = new ServiceDiscovery("", "", "", "", "sd", m_vxn);
        discovery.parseXmlResponse(response("<VxnServiceProviders>"
            + "<ServiceProvider><ServiceID>svc</ServiceID><ServiceProviderURL> http://b/1 </ServiceProviderURL>"
            + "</ServiceProvider><ServiceProvider><ServiceID>svc</ServiceID>"
            + "<ServiceProviderURL>http://a/2</ServiceProviderURL></ServiceProvider></VxnServiceProviders>"));
        assertEquals(Arrays.asList("http://b/1", "http://a/2"), discovery.getUrlList());
    }
}
