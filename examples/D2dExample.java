/*
 * Wires an app's D2dController to a D2DService object through Robolectric's bind-service hook. It
 * then steps that service through link-up, two readings and a pairing request while the listener
 * prints each callback. Every step is followed by idle(), because the controller's work and its
 * listener calls wait on the paused main looper and would not run before the next step otherwise.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jalravo.sdk.d2dcontrol.D2dControlListener;
import com.jalravo.sdk.d2dcontrol.D2dController;
import com.pinecone.telephony.D2DService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's use of the D2D radio, against the stand-in for the device's D2D service. */
@RunWith(RobolectricTestRunner.class)
public class D2dExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        D2DService radio = new D2DService();
        ComponentName name = new ComponentName("com.pinecone.telephony", "com.pinecone.telephony.D2DService");
        // A bindService call whose intent names this component now connects to radio, which is how
        // controller.start() reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, radio);
        D2dController controller = new D2dController(app, new D2dControlListener() {
            public void onLinkConnectionChanged(boolean connected) { System.out.println("link connected: " + connected); }
            public void onAirSignalChanged(int rsrp) { System.out.println("air signal: " + rsrp); }
            public void onControllerSignalChanged(int rsrp) { System.out.println("controller signal: " + rsrp); }
            public void onPairAirDone(boolean success) { System.out.println("paired with air: " + success); }
        });
        controller.start();
        idle();
        radio.setLinkUp(true);
        idle();
        radio.setReading(92, -97, Integer.MAX_VALUE);
        idle();
        radio.setReading(99, -85, -11);
        idle();
        controller.requestPairAir();
        idle();
        controller.stop();
    }

    /**
     * Runs only the tasks already due on the paused main looper; it does not advance the clock, so
     * work scheduled for later stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
