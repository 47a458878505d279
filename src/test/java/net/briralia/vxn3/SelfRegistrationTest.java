package net.briralia.vxn3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import vxnstub.VxnStandIn;

/**
 * Merchant self-registration against the stand-in's self-registration server, which answers
 * "Retry" once to each new merchant.
 */
public class SelfRegistrationTest {

    static VxnStandIn s_standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("vxnstub.port", "0");
        settings.setProperty("vxnstub.retries", "1");
        s_standIn = new VxnStandIn(settings);
        s_standIn.start();
    }

    @AfterClass
    public static void stopStandIn() {
        s_standIn.stop();
    }

    @Test
    public void registerAndActivateGivesTheNewDidAfterOneRetry() throws Exception {
        SelfRegistration registration = new SelfRegistration(StandInTest.list(s_standIn.getDiscoveryUrl()),
            "mid", "tid", "app", "echo");
        registration.setRegisterAttemptsWaitMilliseconds(10);
        String did = registration.registerAndActivateMerchant();
        assertEquals("D0001", did);
        assertEquals(did, registration.getDid());
        assertEquals(s_standIn.getNodeUrl(1), registration.getUrlList().get(0));

        // the second attempt was the one that got the DID, so one attempt in all gets only "Retry"
        SelfRegistration once = new SelfRegistration(s_standIn.getSrsUrl(),
            "mid2", "tid2", "app", "echo");
        once.setMaxRegisterAttempts(1);
        once.setRegisterAttemptsWaitMilliseconds(10);
        assertEquals("", once.registerAndActivateMerchant());
    }

    @Test
    public void activatingAnUnknownDidIsRefusedWithTheServersCode() throws Exception {
        SelfRegistration registration = new SelfRegistration(s_standIn.getSrsUrl(),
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
            new SelfRegistration(StandInTest.list(StandInTest.deadUrl()), "mid", "tid", "app", "echo");
            fail("a self-registration URL came from nowhere");
        } catch (VXNException e) {
            assertEquals("Failed to get Self Registration URL", e.getMessage());
        }
    }
}
