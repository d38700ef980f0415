/*
 * Drives UnityPlugin against RemoteControllerDevice and checks the strings it sends to Unity, each
 * shaped Handler.Method(args). The main looper is paused, so idle(ms) is what moves the plug-in's
 * timers. start attaches a device, sets the handler to RC, starts listening and lets 2600 ms pass
 * for the connect. @Before leaves no controller attached and no messages recorded, and @After
 * stops listening, so one test's device or listeners cannot reach the next.
 */
package com.galbedex.rcsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galbedex.rcsdk.RCSDKManager;
import com.galbedex.rcsdk.RemoteControllerDevice;
import com.galbedex.rcsdk.common.DeviceType;
import com.galbedex.rcsdk.common.remotecontroller.ControlMode;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    /**
     * A plain constructor rather than getInstance, and JUnit makes a new test object per test, so
     * each test has its own plug-in.
     */
    private final UnityPlugin plugin = new UnityPlugin();

    @Before
    public void noControllerAndNoMessages() {
        RCSDKManager.INSTANCE.disconnectRC();
        RemoteControllerDevice.remove();
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() {
        plugin.stopListening();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> sent(String method) {
        // Matching on ".Method(" accepts any handler prefix, which is how the Canvas joystick
        // message is found too.
        return UnityPlayer.messages.stream().filter(m -> m.contains("." + method + "(")).collect(Collectors.toList());
    }

    private void start(DeviceType type) {
        if (type != null) RemoteControllerDevice.attach(type);
        plugin.setCallbackHandler("RC");
        plugin.startListening(RuntimeEnvironment.getApplication());
        idle(2600);
    }

    @Test
    public void h12StartConnectsAndReadsChannelsAndSignalOnce() {
        start(DeviceType.H12);
        // With an H12 the plug-in reads only once after connecting; this later move never shows
        // up, even after 5000 ms more.
        RemoteControllerDevice.moveSticks(900, 900, 900, 900);
        idle(5000);
        assertEquals(List.of("RC.OnConnectionStatusChanged(Connected)"), sent("OnConnectionStatusChanged"));
        assertEquals(List.of("RC.OnChannelsUpdated([1024, 1024, 1024, 1024])"), sent("OnChannelsUpdated"));
        // The joystick message goes to a fixed Canvas handler, not to the RC handler set in start.
        assertEquals(List.of("Canvas.OnGetJoyStickValue([1024, 1024, 1024, 1024])"), sent("OnGetJoyStickValue"));
        assertEquals(List.of("RC.OnSignalQualityChanged(100)"), sent("OnSignalQualityChanged"));
        assertEquals("[1024, 1024, 1024, 1024]", plugin.GetJoystickValues());
    }

    @Test
    public void h16ListenersPushEachChange() {
        start(DeviceType.H16);
        // There is no idle between the moves and the checks: an H16 pushes each change to Unity
        // without any looper time passing.
        RemoteControllerDevice.moveSticks(1, 2, 3, 4);
        RemoteControllerDevice.moveSticks(5, 6, 7, 8);
        RemoteControllerDevice.setSignal(42);
        assertEquals(List.of("RC.OnChannelsUpdated([1, 2, 3, 4])", "RC.OnChannelsUpdated([5, 6, 7, 8])"), sent("OnChannelsUpdated"));
        assertEquals(List.of("RC.OnSignalQualityChanged(42)"), sent("OnSignalQualityChanged"));
        assertEquals("[5, 6, 7, 8]", plugin.GetJoystickValues());
    }

    @Test
    public void noControllerTriesInitTwiceThenDisconnected() {
        start(null);
        // 60000 ms covers every retry; exactly two Disconnected reports mean init is tried twice
        // and then given up.
        idle(60000);
        assertEquals(List.of("RC.OnConnectionStatusChanged(Disconnected)", "RC.OnConnectionStatusChanged(Disconnected)"),
                sent("OnConnectionStatusChanged"));
    }

    @Test
    public void channelTimeoutSendsOneErrorAndRetries() {
        start(DeviceType.H12);
        UnityPlayer.messages.clear();
        RemoteControllerDevice.setAnswering(false);
        plugin.getChannels();
        // A second request while the first is still unanswered must not add a second error.
        plugin.getChannels();
        assertEquals(1, sent("OnError").size());
        assertTrue(sent("OnError").get(0).startsWith("RC.OnError(通道数据请求超时"));
        RemoteControllerDevice.setAnswering(true);
        // Within 4500 ms of answering again, the plug-in retries without another call and gets the
        // default 1024 values.
        idle(4500);
        assertEquals(List.of("RC.OnChannelsUpdated([1024, 1024, 1024, 1024])"), sent("OnChannelsUpdated"));
    }

    @Test
    public void pairingAndControlMode() {
        start(DeviceType.H12);
        plugin.pairRC();
        assertEquals(1, RemoteControllerDevice.get("pairing"));
        plugin.setControlMode("JAPANESE");
        assertEquals(ControlMode.JAPANESE, RemoteControllerDevice.get("controlMode"));
        plugin.getControlMode();
        // printInfo logs the answer under the UnityPlugin tag with key GetControlMode.
        assertTrue(ShadowLog.getLogsForTag("UnityPlugin").stream()
                .anyMatch(l -> l.msg.equals("printInfo - key: GetControlMode, obj: Control mode: JAPANESE")));
        assertThrows(IllegalArgumentException.class, () -> plugin.setControlMode("Mode9"));
    }

    @Test
    public void connectionStatusReconnectsAndStopListeningDisconnects() {
        start(DeviceType.H16);
        RemoteControllerDevice.remove();
        UnityPlayer.messages.clear();
        RemoteControllerDevice.attach(DeviceType.H16);
        plugin.getConnectionStatus();
        idle(3000 + 4000);
        // The SDK reports the connect, then the plug-in's own check does.
        assertEquals(List.of("RC.OnConnectionStatusChanged(Disconnected)", "RC.OnConnectionStatusChanged(Connected)",
                "RC.OnConnectionStatusChanged(Connected)"), sent("OnConnectionStatusChanged"));
        plugin.stopListening();
        // stopListening also disconnects the SDK, leaving no device type, and detaches the
        // listeners, so later stick moves send nothing.
        assertNull(RCSDKManager.INSTANCE.getDeviceType());
        UnityPlayer.messages.clear();
        RemoteControllerDevice.moveSticks(1, 2, 3, 4);
        assertEquals(List.of(), UnityPlayer.messages);
    }

    @Test
    public void failedReconnectAfterDisconnectIsRetried() {
        start(DeviceType.H16);
        RemoteControllerDevice.remove();
        // 13000 ms with no device lets a reconnect attempt fail before the device comes back.
        idle(13000);
        RemoteControllerDevice.attach(DeviceType.H16);
        UnityPlayer.messages.clear();
        idle(15000);
        // The first status after the device returns is Connected, so an earlier failed reconnect
        // does not stop later retries.
        assertEquals("RC.OnConnectionStatusChanged(Connected)", sent("OnConnectionStatusChanged").get(0));
    }
}
