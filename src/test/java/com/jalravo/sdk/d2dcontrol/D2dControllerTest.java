/*
 * Checks D2dController against a D2DService object that the tests drive directly, recording every
 * listener callback as a string in heard so each test can assert the exact events and their order.
 * Setup routes the controller's bind to that object, starts the controller and runs the main
 * looper, after which heard already holds "link false". Tests then change the service's link state
 * and readings and idle the looper again, because the reports are posted and only run then.
 */
package com.jalravo.sdk.d2dcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pinecone.telephony.D2DService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class D2dControllerTest {
    /**
     * Marks a reading as absent; Integer.MAX_VALUE is what Android's telephony classes use for an
     * unavailable value.
     */
    private static final int NONE = Integer.MAX_VALUE;
    private final D2DService service = new D2DService();
    private final List<String> heard = new ArrayList<>();
    private D2dController controller;

    @Before
    public void bindToStandIn() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.pinecone.telephony", "com.pinecone.telephony.D2DService");
        // Any bind to this component gets the same service object the tests change, so the
        // controller sees those changes.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service);
        controller = new D2dController(app, new D2dControlListener() {
            public void onLinkConnectionChanged(boolean connected) { heard.add("link " + connected); }
            public void onAirSignalChanged(int rsrp) { heard.add("air " + rsrp); }
            public void onControllerSignalChanged(int rsrp) { heard.add("controller " + rsrp); }
            public void onPairAirDone(boolean success) { heard.add("paired " + success); }
        });
        controller.start();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startHearsLinkAndSignalsByRsrqThenStopUnregisters() throws Exception {
        assertEquals(List.of("link false"), heard);
        service.setLinkUp(true);
        service.setReading(95, -100, NONE);
        idle();
        service.setReading(99, -80, -10);
        idle();
        assertEquals(List.of("link false", "link true", "air -95", "controller -80"), heard);
        controller.stop();
        // After stop, the service must hold no listener from the controller.
        assertFalse(service.hasListeners());
    }

    @Test
    public void reportIsStrongerOfRsrpAndNegatedStrength() throws Exception {
        service.setLinkUp(true);
        // A posted report reads the value current when it runs, so each one is let through first.
        service.setReading(95, -90, NONE);
        idle();
        service.setReading(99, -100, NONE);
        idle();
        service.setReading(70, NONE, NONE);
        idle();
        service.setReading(95, NONE, NONE);
        idle();
        // No controller RSRP has arrived yet.
        service.setReading(80, NONE, -10);
        idle();
        service.setReading(95, NONE, -10);
        idle();
        assertEquals(List.of("link false", "link true", "air -90", "air -100", "air -70", "air -95",
                "controller -80", "controller -95"), heard);
    }

    @Test
    public void nothingReportedWhileLinkDown() throws Exception {
        // The link is never raised, so neither reading may be reported.
        service.setReading(95, -100, NONE);
        service.setReading(95, -100, -10);
        idle();
        assertEquals(List.of("link false"), heard);
    }

    @Test
    public void pairAirIsDoneOnlyForErrorCodeZero() {
        // This request meets the service's default pairResult, which must count as success; the 3
        // set next makes the second request fail. Both answers are posted, so one idle delivers
        // them in request order.
        controller.requestPairAir();
        service.pairResult = 3;
        controller.requestPairAir();
        idle();
        assertEquals(List.of("link false", "paired true", "paired false"), heard);
    }
}
