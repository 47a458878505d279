package net.briralia.vxn3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vxnstub.VxnStandIn;

/**
 * Transactions, pings, sessions, saved URLs and failover through VXN's own classes against the
 * servers' stand-in.
 */
public class StandInTest {

    static VxnStandIn s_standIn;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("vxnstub.port", "0");
        settings.setProperty("vxnstub.costs", "10,900");
        s_standIn = new VxnStandIn(settings);
        s_standIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        s_standIn.stop();
    }

    static List list(String url) {
        return new ArrayList(Arrays.asList(new String[] { url }));
    }

    /** @return a URL on a loopback port where nothing listens */
    static String deadUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/vxn";
    }

    static VXN vxn(String sdUrl, String svcID) throws VXNException {
        VXN vxn = VXN.getInstance(list(sdUrl), "did", "mid", "tid", svcID, "app");
        vxn.setTimeout(5000);
        return vxn;
    }

    static SimpleTransaction echo(VXN vxn, String payload) throws VXNException {
        SimpleTransaction transaction = vxn.newSimpleTransaction("ref");
        transaction.setPayload(payload.toCharArray());
        transaction.executeXmlRequest();
        return transaction;
    }

    @Test
    public void simpleTransactionEchoesThePayload() throws VXNException {
        SimpleTransaction transaction = echo(vxn(s_standIn.getDiscoveryUrl(), "echo"), "pay|load\u0001");
        assertEquals("000", transaction.getReturnCode());
        assertArrayEquals("pay|load\u0001".toCharArray(), transaction.getPayload());
        assertEquals(s_standIn.getNodeUrl(1), transaction.getUrl());
    }

    @Test
    public void pingGivesTheCostOfTheCheapestNode() throws VXNException {
        Ping ping = vxn(s_standIn.getDiscoveryUrl(), "echo").newPing("ref");
        ping.addSvcID("echo");
        ping.executeXmlRequest();
        assertEquals(Integer.valueOf(10), ping.getSvcCost("echo"));
    }

    @Test
    public void sessionRunsOnItsNodeUntilTerminated() throws VXNException {
        VXN vxn = vxn(s_standIn.getDiscoveryUrl(), "echo");
        InitiateSession initiate = vxn.newInitiateSession("ref");
        initiate.setPayload("open".toCharArray());
        initiate.executeXmlRequest();
        SessionContext context = initiate.getSessionContext();
        assertEquals(s_standIn.getNodeUrl(1), context.getSessionURL());
        assertTrue(context.getSessionID().startsWith("1|00"));

        SessionTransaction transaction = vxn.newSessionTransaction("ref", context, SessionTransaction.FLAG_TWO_WAY);
        transaction.setPayload("step".toCharArray());
        transaction.executeXmlRequest();
        assertArrayEquals("step".toCharArray(), transaction.getPayload());

        vxn.newTerminateSession("ref", context).executeXmlRequest();
        try {
            vxn.newSessionTransaction("ref", context).executeXmlRequest();
            fail("the ended session took a transaction");
        } catch (VXNStatusException e) {
            assertEquals("NoSession", e.getStatusCode());
        }
    }

    @Test
    public void savedUrlListServesWhenDiscoveryIsUnreachable() throws Exception {
        String file = new File(m_folder.getRoot(), "urls.xml").getPath();
        VXN first = vxn(s_standIn.getDiscoveryUrl(), "echo");
        first.getXmlExecutor().setSavedUrlsFileName(file);
        echo(first, "one");
        assertTrue(new File(file).delete());
        // a forced discovery after a transaction discovers and saves again
        first.getXmlExecutor().forceServiceDiscovery();
        echo(first, "one again");
        assertTrue(new File(file).exists());

        VXN second = vxn(deadUrl(), "echo");
        second.getXmlExecutor().setSavedUrlsFileName(file);
        second.getXmlExecutor().setUseSavedUrls(true);
        assertEquals("000", echo(second, "two").getReturnCode());
        assertEquals(Arrays.asList(new String[] { s_standIn.getNodeUrl(1), s_standIn.getNodeUrl(2) }),
            second.getXmlExecutor().getUrlList());
    }

    @Test
    public void failoverDropsADeadNodeAndCompletes() throws Exception {
        String file = new File(m_folder.getRoot(), "urls.xml").getPath();
        List saved = new ArrayList();
        saved.add(new XmlExecutor.UrlListElem(deadUrl(), 1));
        saved.add(new XmlExecutor.UrlListElem(s_standIn.getNodeUrl(2), 2));
        UrlListLoader.save(file, System.currentTimeMillis(), "echo", saved);

        VXN vxn = vxn(deadUrl(), "echo");
        vxn.getXmlExecutor().setSavedUrlsFileName(file);
        vxn.getXmlExecutor().setUseSavedUrls(true);
        SimpleTransaction transaction = echo(vxn, "again");
        assertEquals(s_standIn.getNodeUrl(2), transaction.getUrl());
        assertEquals(list(s_standIn.getNodeUrl(2)), vxn.getXmlExecutor().getUrlList());
    }

    @Test
    public void serviceNobodyServesAndMissingDiscoveryFail() throws VXNException {
        try {
            echo(vxn(s_standIn.getDiscoveryUrl(), "nobody"), "x");
            fail("a service nobody serves answered");
        } catch (VXNException e) {
            assertEquals("No usable URL returned from ServiceDiscovery!", e.getMessage());
        }
        try {
            echo(VXN.getInstance(null, "did", "mid", "tid", "echo", "app"), "x");
            fail("a VXN without discovery URLs answered");
        } catch (VXNException e) {
            // expected
        }
        SimpleTransaction other = vxn(s_standIn.getDiscoveryUrl(), "echo").newSimpleTransaction("ref");
        other.setSvcID("nobody");
        try {
            other.executeXmlRequest();
            fail("a service the node does not serve answered");
        } catch (VXNReturnCodeException e) {
            assertEquals("001", e.getReturnCode());
        }
    }
}
