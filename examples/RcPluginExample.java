/*
 * Runs the same session once for every DeviceType. Each pass clears the SDK state, attaches a
 * device of that type, makes the Unity-facing calls on the UnityPlugin singleton and finishes by
 * printing what Unity was sent. The plug-in is one shared instance, so stopListening at the end of
 * each pass is what lets the next pass start clean.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galbedex.rcsdk.RCSDKManager;
import com.galbedex.rcsdk.RemoteControllerDevice;
import com.galbedex.rcsdk.common.DeviceType;
import com.galbedex.rcsdkdemo.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Unity's part for the RC plug-in, once with an H12 controller and once with an H16. */
@RunWith(RobolectricTestRunner.class)
public class RcPluginExample {
    @Test
    public void run() {
        for (DeviceType type : DeviceType.values()) {
            RCSDKManager.INSTANCE.disconnectRC();
            RemoteControllerDevice.attach(type);
            UnityPlayer.messages.clear();
            UnityPlugin plugin = UnityPlugin.getInstance();
            plugin.setCallbackHandler("RCCanvas");
            plugin.startListening(RuntimeEnvironment.getApplication());
            // Advances the looper clock by the same 2600 ms that UnityPluginTest's start uses, so
            // the plug-in's connect finishes before any request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
            plugin.getChannels();
            // The sticks move after getChannels has read them, so whether the next line shows
            // these values depends on whether the device type pushes changes to the plug-in.
            RemoteControllerDevice.moveSticks(364, 1024, 1684, 1024);
            System.out.println(type + " joystick values: " + plugin.GetJoystickValues());
            plugin.getSignalQuality();
            RemoteControllerDevice.setSignal(87);
            plugin.pairRC();
            plugin.setControlMode("JAPANESE");
            plugin.getControlMode();
            plugin.getConnectionStatus();
            plugin.stopListening();
            System.out.println(type + " controller mode: " + RemoteControllerDevice.get("controlMode"));
            UnityPlayer.messages.forEach(m -> System.out.println(type + " Unity was sent: " + m));
        }
    }
}
