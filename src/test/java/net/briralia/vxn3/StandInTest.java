package net.briralia.vxn3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vxnstub.VxnStandIn;

/**
 * Transactions, pings, sessions, saved URLs and failover through VXN's own classes against the
 * servers' stand-in.
 */
public class StandInTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final VxnStandIn m_standIn;

    public StandInTest() throws Exception {
        m_standIn = StandIn.get();
    }

    @Test
    public void simpleTransactionEchoesThePayload() throws VXNException {
        SimpleTransaction transaction = StandIn.echo(StandIn.vxn(m_standIn.getDiscoveryUrl(), "echo"), "pay|load\u0001\u0080\u00ff\u20ac");
        assertEquals("000", transaction.getReturnCode());
        assertArrayEquals("pay|load\u0001\u0080\u00ff\u20ac".toCharArray(), transaction.getPayload());
        assertEquals(m_standIn.getNodeUrl(1), transaction.getUrl());
    }

    @Test
    public void pingGivesTheCostOfTheCheapestNode() throws VXNException {
        Ping ping = StandIn.vxn(m_standIn.getDiscoveryUrl(), "echo").newPing("ref");
        ping.addSvcID("echo");
        ping.executeXmlRequest();
        assertEquals(Integer.valueOf(10), ping.getSvcCost("echo"));
    }

    @Test
    public void sessionRunsOnItsNodeUntilTerminated() throws VXNException {
        VXN vxn = StandIn.vxn(m_standIn.getDiscoveryUrl(), "echo");
        InitiateSession initiate = vxn.newInitiateSession("ref");
        initiate.setPayload("open".toCharArray());
        initiate.executeXmlRequest();
        SessionContext context = initiate.getSessionContext();
        assertEquals(m_standIn.getNodeUrl(1), context.getSessionURL());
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
        VXN first = StandIn.vxn(m_standIn.getDiscoveryUrl(), "echo");
        first.getXmlExecutor().setSavedUrlsFileName(file);
        StandIn.echo(first, "one");
        assertTrue(new File(file).delete());
        // a forced discovery after a transaction discovers and saves again
        first.getXmlExecutor().forceServiceDiscovery();
        StandIn.echo(first, "one again");
        assertTrue(new File(file).exists());

        VXN second = StandIn.vxn(StandIn.deadUrl(), "echo");
        second.getXmlExecutor().setSavedUrlsFileName(file);
        second.getXmlExecutor().setUseSavedUrls(true);
        assertEquals("000", StandIn.echo(second, "two").getReturnCode());
        assertEquals(Arrays.asList(new String[] { m_standIn.getNodeUrl(1), m_standIn.getNodeUrl(2) }),
            second.getXmlExecutor().getUrlList());
    }

    @Test
    public void failoverDropsADeadNodeAndCompletes() throws Exception {
        String file = new File(m_folder.getRoot(), "urls.xml").getPath();
        List saved = new ArrayList();
        saved.add(new XmlExecutor.UrlListElem(StandIn.deadUrl(), 1));
        // a URL's query with '&' saves and loads back
        String node = m_standIn.getNodeUrl(2) + "?a=1&b=2";
        saved.add(new XmlExecutor.UrlListElem(node, 2));
        UrlListLoader.save(file, System.currentTimeMillis(), "echo", saved);

        VXN vxn = StandIn.vxn(StandIn.deadUrl(), "echo");
        vxn.getXmlExecutor().setSavedUrlsFileName(file);
        vxn.getXmlExecutor().setUseSavedUrls(true);
        SimpleTransaction transaction = StandIn.echo(vxn, "again");
        assertEquals(node, transaction.getUrl());
        assertEquals(StandIn.list(node), vxn.getXmlExecutor().getUrlList());
    }

    @Test
    public void serviceNobodyServesAndMissingDiscoveryFail() throws VXNException {
        try {
            StandIn.echo(StandIn.vxn(m_standIn.getDiscoveryUrl(), "nobody"), "x");
            fail("a service nobody serves answered");
        } catch (VXNException e) {
            assertEquals("No usable URL returned from ServiceDiscovery!", e.getMessage());
        }
        try {
            StandIn.echo(VXN.getInstance(null, "did", "mid", "tid", "echo", "app"), "x");
            fail("a VXN without discovery URLs answered");
        } catch (VXNException e) {
            // expected
        }
        SimpleTransaction other = StandIn.vxn(m_standIn.getDiscoveryUrl(), "echo").newSimpleTransaction("ref");
        other.setSvcID("nobody");
        try {
            other.executeXmlRequest();
            fail("a service the node does not serve answered");
        } catch (VXNReturnCodeException e) {
            assertEquals("001", e.getReturnCode());
        }
    }
}
