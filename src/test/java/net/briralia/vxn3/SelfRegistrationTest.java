package net.briralia.vxn3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import vxnstub.VxnStandIn;

/**
 * Merchant self-registration against the stand-in's self-registration server, which answers
 * "Retry" once to each new merchant.
 */
public class SelfRegistrationTest {

    private final VxnStandIn m_standIn;

    public SelfRegistrationTest() throws Exception {
        m_standIn = StandIn.get();
    }

    @Test
    public void registerAndActivateGivesTheNewDidAfterOneRetry() throws Exception {
        SelfRegistration registration = new SelfRegistration(StandIn.list(m_standIn.getDiscoveryUrl()),
            "mid", "tid", "app", "echo");
        registration.setRegisterAttemptsWaitMilliseconds(10);
        String did = registration.registerAndActivateMerchant();
        // DIDs are "D" plus the merchant count plus one in four digits (the first is D0001); the
        // pattern allows other registrations to come first.
        assertTrue(did.matches("D\\d{4}"));
        assertEquals(did, registration.getDid());
        assertEquals(m_standIn.getSrsUrl(), registration.getUrlList().get(0));
        // activation goes to the URLs that the registration gave
        registration.setSrsUrl(StandIn.deadUrl());
        registration.activateMerchant();

        // the second attempt was the one that got the DID, so one attempt in all gets only "Retry"
        SelfRegistration once = new SelfRegistration(m_standIn.getSrsUrl(),
            "mid2", "tid2", "app", "echo");
        once.setMaxRegisterAttempts(1);
        once.setRegisterAttemptsWaitMilliseconds(10);
        try {
            once.registerAndActivateMerchant();
            fail("a merchant that got only \"Retry\" was registered");
        } catch (VXNException e) {
            assertEquals("RegisterMerchant gave no DID, attempts: 1", e.getMessage());
        }
    }

    @Test
    public void activatingAnUnknownDidIsRefusedWithTheServersCode() throws Exception {
        SelfRegistration registration = new SelfRegistration(m_standIn.getSrsUrl(),
            "D9999", "mid", "tid", "app", "echo");
        try {
            registration.activateMerchant();
            fail("an unknown DID was activated");
        } catch (VXNStatusException e) {
            assertEquals("UnknownDID", e.getStatusCode());
        }
    }

    @Test
    public void discoveryListWithNoAnsweringUrlFails() throws Exception {
        try {
            // deadUrl closes the port it found, so the discovery request can't connect and the
            // constructor throws.
            new SelfRegistration(StandIn.list(StandIn.deadUrl()), "mid", "tid", "app", "echo");
            fail("a self-registration URL came from nowhere");
        } catch (VXNException e) {
            assertEquals("Failed to get Self Registration URL", e.getMessage());
        }
    }
}
