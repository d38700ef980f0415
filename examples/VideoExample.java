/*
 * Connects two OwtP2PClient instances to a local SignalingServer and has A publish to B. It then
 * plays the media engine's role by pushing I420 frames to the remote renderers, and drives B's
 * screenshot and recording. A video/avc encoder that copies input to output is registered first,
 * so recording can find an encoder under Robolectric. Waits are real-time sleeps because
 * signalling runs over a socket.
 */
import android.os.Environment;

import com.lenovo.owtp2p4unity.OwtP2PClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import java.io.File;
import java.util.Arrays;

import owt.base.RemoteStream;
import standin.SignalingServer;

/** Unity's part for the video plug-in: client A publishes to client B on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VideoExample {
    @Test
    public void run() throws Exception {
        SignalingServer server = new SignalingServer();
        UnityPlayer.messages.clear();
        // CodecConfig takes the input and output buffer sizes; 640 bytes holds a whole 16x8 I420
        // frame of 128 + 32 + 32 = 192 bytes.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640, 640, (in, out) -> out.put(in)));
        OwtP2PClient a = client("A", server.url());
        OwtP2PClient b = client("B", server.url());
        Thread.sleep(1500);
        // B has to allow A before A publishes; the name "A" works because client() connects with
        // each id as the user id.
        b.addAllowedRemotePeer("A");
        a.publish("B", true, false);
        Thread.sleep(1500);

        // The media engine's part: a 16x8 I420 frame reaches B's renderer.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(16, 8);
        // Y is a ramp over 128 luma bytes; i * 2 reaches 128 at i = 64, and the cast stores that
        // as -128.
        for (int i = 0; i < 128; i++) buffer.getDataY().put(i, (byte) (i * 2));
        for (int i = 0; i < 32; i++) buffer.getDataU().put(i, (byte) 90);
        // U and V are each 8x4, a quarter of the luma size; V written as (byte) 240 holds -16,
        // which is how Arrays.toString below prints it.
        for (int i = 0; i < 32; i++) buffer.getDataV().put(i, (byte) 240);
        System.out.println("renderers that got the frame: " + RemoteStream.render(new VideoFrame(buffer, 1_000_000L)));
        System.out.println("B's VU plane starts " + Arrays.toString(Arrays.copyOf(b.getRemoteFrameUV(), 4)));
        b.ScreenShot();
        b.StartRecoder(2_000_000, 16, 8, 30);
        // VideoFrame timestamps are in nanoseconds, so these frames fall at 66, 99 and 132 ms,
        // about 33 ms apart, matching the 30 fps given to StartRecoder.
        for (int i = 2; i <= 4; i++) RemoteStream.render(new VideoFrame(buffer, i * 33_000_000L));
        b.StopRecoder();

        a.unPublish();
        a.disconnect();
        b.disconnect();
        Thread.sleep(1000);
        UnityPlayer.messages.forEach(m -> System.out.println("Unity was sent: " + m));
        for (File f : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()) {
            System.out.println("Downloads: " + f.getName() + " (" + f.length() + " bytes)");
        }
        server.stop();
    }

    private static OwtP2PClient client(String id, String url) {
        OwtP2PClient client = new OwtP2PClient();
        client.addIceServer("stun:127.0.0.1:3478", "", "");
        client.init(RuntimeEnvironment.getApplication(), "H264", 2000, 16, 8, 30);
        // The callbacks are set before connect below, so onConnectSuccess or onConnectFailed
        // cannot fire unheard.
        client.setEventsCallback(new OwtP2PClient.ClientEvents() {
            public void onConnectSuccess(String userID) { System.out.println(id + " connected as " + userID); }
            public void onConnectFailed(String reason) { System.out.println(id + " connect failed: " + reason); }
            public void onPublishSuccess() { System.out.println(id + " published"); }
            public void onPublishFailed(String reason) { System.out.println(id + " publish failed: " + reason); }
            public void onServerDisconnected() { System.out.println(id + " server disconnected"); }
        });
        client.setRemoteRenderer();
        client.setUnityActive(true);
        client.connect(url, id);
        return client;
    }
}
