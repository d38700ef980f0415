/*
 * Runs OwtP2PClient instances against a local SignalingServer under Robolectric, with a shadow
 * H.264 encoder, to check connecting, publishing from A to B, frame delivery into B's plane
 * getters and Unity, data messages, screenshots, recording and the failure paths. Each client's
 * callbacks append to a queue that expect polls, and frames enter the receiving side through the
 * static RemoteStream.render, whose return value the tests poll to tell whether a renderer is
 * attached. After each test every client unpublishes, then the server stops and the codecs are
 * cleared.
 */
package com.lenovo.owtp2p4unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.base.RemoteStream;
import standin.SignalingServer;

@RunWith(RobolectricTestRunner.class)
public class OwtP2PClientTest {
    private SignalingServer server;
    private final List<OwtP2PClient> clients = new ArrayList<>();
    /**
     * Screenshots and the recording are written here and read back by the tests.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Before
    public void startServer() throws Exception {
        server = new SignalingServer();
        UnityPlayer.messages.clear();
        // The encoder copies its input to its output, so each sample is one raw frame: a 4x2 I420
        // frame is 8 Y plus 2 U plus 2 V bytes, 12 in all.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    }

    @After
    public void stopAll() throws Exception {
        for (OwtP2PClient client : clients) client.unPublish();
        // A fixed pause lets the unpublish messages go out before the server stops.
        Thread.sleep(300);
        server.stop();
        ShadowMediaCodec.clearCodecs();
    }

    /** A client as Unity sets one up; its events go to the queue. */
    private OwtP2PClient client(String id, String url, BlockingQueue<String> events) {
        OwtP2PClient client = new OwtP2PClient();
        client.addIceServer("stun:127.0.0.1:3478", "", "");
        client.init(RuntimeEnvironment.getApplication(), "H264", 1000, 4, 2, 30);
        client.setEventsCallback(new OwtP2PClient.ClientEvents() {
            public void onConnectSuccess(String userID) { events.add("connected " + userID); }
            public void onConnectFailed(String reason) { events.add("connect failed"); }
            public void onPublishSuccess() { events.add("published"); }
            public void onPublishFailed(String reason) { events.add("publish failed " + reason); }
            public void onServerDisconnected() { events.add("server disconnected"); }
        });
        client.setRemoteRenderer();
        // An active client tells Unity of each received frame; the screenshot test turns this off
        // and expects no messages.
        client.setUnityActive(true);
        client.connect(url, id);
        clients.add(client);
        return client;
    }

    private static void expect(BlockingQueue<String> events, String event) throws InterruptedException {
        // poll gives null after ten seconds, so a missing event fails as a mismatch instead of
        // hanging.
        assertEquals(event, events.poll(10, TimeUnit.SECONDS));
    }

    /** A publishes to B, which allows A; returns B once its renderer is attached. */
    private OwtP2PClient publishAToB() throws Exception {
        BlockingQueue<String> a = new LinkedBlockingQueue<>(), b = new LinkedBlockingQueue<>();
        OwtP2PClient clientA = client("A", server.url(), a);
        OwtP2PClient clientB = client("B", server.url(), b);
        expect(a, "connected A");
        expect(b, "connected B");
        // Without this, A's publish fails, as the last test shows.
        clientB.addAllowedRemotePeer("A");
        clientA.publish("B", true, false);
        expect(a, "published");
        // Pushes blank frames every 50 ms, up to 100 times, until render returns nonzero, meaning
        // B has a renderer attached; running out of tries does not fail here, only the later
        // checks do.
        for (int i = 0; i < 100 && RemoteStream.render(frame(0, 0)) == 0; i++) Thread.sleep(50);
        return clientB;
    }

    /** A 4x2 I420 frame: Y 1..8 (plus yBase), U 20 21, V 30 31. */
    private static VideoFrame frame(int yBase, long timestampNs) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(4, 2);
        // Y bytes are yBase+1 to yBase+8, so frame(10, …) starts with 11 and frame(0, …) with 1.
        for (int i = 0; i < 8; i++) buffer.getDataY().put(i, (byte) (yBase + i + 1));
        buffer.getDataU().put(0, (byte) 20).put(1, (byte) 21);
        buffer.getDataV().put(0, (byte) 30).put(1, (byte) 31);
        return new VideoFrame(buffer, timestampNs);
    }

    @Test
    public void connectPublishFrameMessageUnpublishAndDisconnect() throws Exception {
        OwtP2PClient b = publishAToB();
        UnityPlayer.messages.clear();
        RemoteStream.render(frame(0, 1000));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, b.getRemoteFrameY());
        assertArrayEquals(new byte[]{20, 21}, b.getRemoteFrameU());
        assertArrayEquals(new byte[]{30, 31}, b.getRemoteFrameV());
        // UV interleaves V before U for each pair: 30, 20, 31, 21.
        assertArrayEquals(new byte[]{30, 20, 31, 21}, b.getRemoteFrameUV());
        assertEquals(List.of("Canvas.OnGetRemoteFrame({\"width\":4,\"height\":2})"), UnityPlayer.messages);

        // A second signaling connection under token A sends "hello" to B, which B's client must
        // log as data from A.
        SocketSignalingChannel peer = new SocketSignalingChannel();
        peer.connect("{\"host\":\"" + server.url() + "\",\"token\":\"A\"}", new ActionCallback<String>() {
            public void onSuccess(String id) {
                peer.sendMessage("hello", "B", new ActionCallback<Void>() {
                    public void onSuccess(Void result) { }
                    public void onFailure(OwtError error) { }
                });
            }
            public void onFailure(OwtError error) { }
        });
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("OwtP2PClient").stream()
                .noneMatch(l -> l.msg.equals("onDataReceived peerId:A message:hello")); i++) Thread.sleep(50);
        assertTrue(ShadowLog.getLogsForTag("OwtP2PClient").stream().anyMatch(l -> l.msg.equals("onDataReceived peerId:A message:hello")));
        peer.disconnect();

        // clients.get(0) is A; once it unpublishes, render must come back to 0.
        clients.get(0).unPublish();
        for (int i = 0; i < 100 && RemoteStream.render(frame(0, 0)) > 0; i++) Thread.sleep(50);
        assertEquals(0, RemoteStream.render(frame(0, 0)));

        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        OwtP2PClient c = client("C", server.url(), events);
        expect(events, "connected C");
        c.disconnect();
        expect(events, "server disconnected");
    }

    @Test
    public void screenshotOncePerCallAndRecordingOnlyAfterStart() throws Exception {
        OwtP2PClient b = publishAToB();
        b.setUnityActive(false);
        UnityPlayer.messages.clear();
        // Downloads is emptied so the exact file list can be asserted.
        for (File f : downloads.listFiles()) f.delete();
        b.ScreenShot();
        RemoteStream.render(frame(0, 5000));
        RemoteStream.render(frame(0, 6000));
        File jpeg = new File(downloads, "5000.jpeg");
        // One ScreenShot call takes only the next frame: of the frames at 5000 and 6000 ns only
        // 5000.jpeg exists, named by that frame's timestamp.
        assertEquals(List.of("5000.jpeg"), List.of(downloads.list()));
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // FF D8 opens every JPEG, so the file holds a real encode.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);

        b.StartRecoder(1_000_000, 4, 2, 30);
        for (int i = 1; i <= 3; i++) RemoteStream.render(frame(10 * i, 33_000_000L * i));
        b.StopRecoder();
        // The encoder's first answer is its format, so three frames give two samples of 12 bytes,
        // the first from the first frame after the start.
        byte[] video = Files.readAllBytes(new File(downloads, "testVideo.mp4").toPath());
        assertEquals(24, video.length);
        // frame(10, …) begins with Y byte 10 + 1 = 11.
        assertEquals(11, video[0]);
        assertEquals(List.of(), UnityPlayer.messages);
    }

    @Test
    public void connectToMissingServerFails() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Nothing listens on port 1, so connect must report failure.
        client("A", "http://127.0.0.1:1", events);
        expect(events, "connect failed");
    }

    @Test
    public void publishToPeerThatDoesNotAllowFails() throws Exception {
        BlockingQueue<String> a = new LinkedBlockingQueue<>(), b = new LinkedBlockingQueue<>();
        OwtP2PClient clientA = client("A", server.url(), a);
        client("B", server.url(), b);
        expect(a, "connected A");
        expect(b, "connected B");
        // B never allowed A here, so the publish must fail with the reason given.
        clientA.publish("B", true, true);
        expect(a, "publish failed Peer B does not allow this client");
    }
}
