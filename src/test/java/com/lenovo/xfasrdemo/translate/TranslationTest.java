/*
 * Drives the translation plug-in against a local InterpretationServer: the Microphone class feeds
 * BaseAudioRecorder, the server keeps every JSON frame it receives, and results surface as Unity
 * messages, AudioTrack playback or Bluetooth writes. Some tests inject replies or failures by
 * calling SimultaneousTranslation's onMessage and onFailure directly. Each test begins with the
 * singletons cleared by reflection, recording permission granted and system properties aimed at
 * the server; teardown denies the permission, stops and forgets the recorder, waits, then clears
 * the server's frames and clock offset.
 */
package com.lenovo.xfasrdemo.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.google.gson.JsonObject;
import com.lenovo.xfasrdemo.DaystarASRManager;
import com.lenovo.xfasrdemo.datatransfer.BluetoothP2PManager;
import com.lenovo.xfasrdemo.translate.utils.VideoPlayerService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import standin.InterpretationServer;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    /** One service for the whole run: the client reads its URL once. */
    private static InterpretationServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /** The socket a message or failure is reported on; only passed through. */
    private final WebSocket socket = new OkHttpClient().newWebSocket(
            new Request.Builder().url("ws://127.0.0.1:1/").build(), new WebSocketListener() { });

    @Before
    public void freshPlugIn() throws Exception {
        if (server == null) {
            server = new InterpretationServer(SimultaneousTranslation.API_KEY, SimultaneousTranslation.API_SECRET);
        }
        // The client reads these properties; the end time of 500 shows up as the eos parameter and
        // as Config.endTime in the first test.
        ShadowSystemProperties.override("debug.voice.url", server.url());
        ShadowSystemProperties.override("debug.voice.endtime", "500");
        for (Class<?> singleton : new Class<?>[]{BaseAudioRecorder.class, SimultaneousTranslation.class,
                DaystarASRManager.class, BluetoothP2PManager.class, VideoPlayerService.class}) {
            forget(singleton);
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.install();
        // Every buffer written to an AudioTrack lands in played, so its size is the number of
        // bytes played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        UnityPlayer.messages.clear();
    }

    @After
    public void endRecording() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        BaseAudioRecorder.getInstance(app).stopRecording();
        forget(BaseAudioRecorder.class);
        Thread.sleep(1000);
        server.frames.clear();
        server.clockAheadSeconds = 0;
    }

    private static void forget(Class<?> singleton) throws Exception {
        // Each class must keep its instance in a static field named mInstance, or getDeclaredField
        // throws NoSuchFieldException.
        Field instance = singleton.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 s, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static List<JsonObject> framesWithStatus(int status) {
        // Tests count status-0 frames as sessions begun and take the first status-2 frame as the
        // one closing the first session.
        return server.frames.stream().filter(f -> f.getAsJsonObject("header").get("status").getAsInt() == status)
                .collect(Collectors.toList());
    }

    private static String read(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int n = 0;
        while (n < length) n += in.read(bytes, n, length - n);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void finalResult(int code, int isFinal, String src, String dst) {
        // Builds a server reply by hand: the result JSON is Base64-encoded into
        // payload.streamtrans_results.text, with the error code in header.code and status 1.
        String text = "{\"is_final\":" + isFinal + ",\"src\":\"" + src + "\",\"dst\":\"" + dst + "\"}";
        SimultaneousTranslation.getInstance(app).onMessage(socket, "{\"header\":{\"code\":" + code
                + ",\"status\":1},\"payload\":{\"streamtrans_results\":{\"text\":\""
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}}}");
    }

    @Test
    public void utteranceIsShownPlayedAndRecordingStartsAgain() throws Exception {
        // 500 ms of speech is 500 × 32 = 16000 loud bytes.
        Microphone.say(500);
        BaseAudioRecorder.getInstance(app).startRecord();
        await(() -> UnityPlayer.messages.contains("Canvas.callbackASRResult(语音500毫秒/true)"));
        // All 16000 bytes must come back through the AudioTrack, so the whole utterance is played.
        await(() -> played.size() >= 500 * 32);
        // A second status-0 frame shows recording started again after the first session.
        await(() -> framesWithStatus(0).size() == 2);

        JsonObject first = framesWithStatus(0).get(0);
        assertEquals(500, first.getAsJsonObject("parameter").getAsJsonObject("ist").get("eos").getAsInt());
        assertEquals(500, Config.endTime);
        JsonObject last = framesWithStatus(2).get(0).getAsJsonObject("payload").getAsJsonObject("data");
        assertEquals("", last.get("audio").getAsString());
        int lastIndex = server.frames.indexOf(framesWithStatus(2).get(0));
        // seq must count 0, 1, 2… in send order up to and including the closing frame.
        for (int seq = 0; seq <= lastIndex; seq++) {
            JsonObject data = server.frames.get(seq).getAsJsonObject("payload").getAsJsonObject("data");
            assertEquals(seq, data.get("seq").getAsInt());
        }
        assertEquals(List.of("Canvas.callbackASRResult(语音500毫秒/true)"), UnityPlayer.messages);
    }

    @Test
    public void linkedServerAndClientGetTheTranslationAsJson() throws Exception {
        BluetoothP2PManager bluetooth = BluetoothP2PManager.getInstance(app);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // serveClient gives a server socket; a simulated device connecting to it yields the socket
        // whose sink shows what the plug-in writes.
        BluetoothSocket client = shadowOf(bluetooth.serveClient())
                .deviceConnected(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // The state reads 2 once the client is attached, and 1 after connecting out to a server.
        await(() -> bluetooth.getBLEState() == 2);
        // Type 3 sends results over Bluetooth as JSON instead of to Unity, which is why no Unity
        // message is expected.
        BaseAudioRecorder.getInstance(app).setTranslateType(3);
        Microphone.say(500);
        BaseAudioRecorder.getInstance(app).startRecord();
        String json = "{\"translateType\":3,\"isFinalResult\":true,\"translateResult\":\"500 ms of speech\"}";
        assertEquals(json, read(shadowOf(client).getOutputStreamSink(), json.length()));
        await(() -> framesWithStatus(0).size() >= 2);
        Thread.sleep(1000);
        // One second after two sessions began, exactly one status-0 frame follows the first
        // closing frame: recording restarted once, not repeatedly.
        int end = server.frames.indexOf(framesWithStatus(2).get(0));
        assertEquals(1, server.frames.subList(end, server.frames.size()).stream()
                .filter(f -> f.getAsJsonObject("header").get("status").getAsInt() == 0).count());

        BluetoothSocket peerServer = bluetooth.connectToServer("66:77:88:99:AA:BB");
        assertEquals(1, bluetooth.getBLEState());
        // A final reply with code 0 goes only to the server just connected; the earlier client's
        // socket gets nothing more.
        finalResult(0, 1, "再见", "Bye");
        json = "{\"translateType\":3,\"isFinalResult\":true,\"translateResult\":\"Bye\"}";
        assertEquals(json, read(shadowOf(peerServer).getOutputStreamSink(), json.length()));
        assertEquals(0, shadowOf(client).getOutputStreamSink().available());
        assertEquals(List.of(), UnityPlayer.messages);
    }

    @Test
    public void fillerInterimAndErrorResultsShowNothing() {
        // None of the first four replies is shown: the first two are the filler cases, is_final 0
        // is interim and code 10105 is an error; only the fifth reaches Unity.
        finalResult(0, 1, "嗯", "Um");
        finalResult(0, 1, "你好", "Yeah.");
        finalResult(0, 0, "你好", "Hello");
        finalResult(10105, 1, "你好", "Hello");
        assertEquals(List.of(), UnityPlayer.messages);
        finalResult(0, 1, "你好", "Hello");
        assertEquals(List.of("Canvas.callbackASRResult(你好/true)"), UnityPlayer.messages);
    }

    @Test
    public void refusedUrlIsSignedAgainAndRecordingRestarts() throws Exception {
        // With the server's clock 600 s ahead it refuses the signed URL; the client must sign
        // again, so at least two different refused URLs appear.
        server.clockAheadSeconds = 600;
        Microphone.say(0);
        BaseAudioRecorder.getInstance(app).startRecord();
        await(() -> server.refused.stream().distinct().count() >= 2);
        assertNotEquals(server.refused.get(0), server.refused.get(server.refused.size() - 1));
        server.clockAheadSeconds = 0;
        // Clearing here means only a session opened after the clock matches can satisfy the wait.
        server.frames.clear();
        await(() -> framesWithStatus(0).size() >= 1);
    }

    @Test
    public void brokenPipeRestartsRecording() throws Exception {
        // A Broken pipe failure, with no response, must lead to a new session opening.
        SimultaneousTranslation.getInstance(app).onFailure(socket, new IOException("Broken pipe"), null);
        await(() -> framesWithStatus(0).size() >= 1);
    }

    @Test
    public void withoutRecordAudioStartRecordOnlyLogsUntilReleased() throws Exception {
        // Without the permission AudioRecord fails to initialize; the recorder only logs, and no
        // frame reaches the server within 600 ms.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        BaseAudioRecorder.getInstance(app).startRecord();
        assertTrue(ShadowLog.getLogsForTag("AudioRecorder").stream().anyMatch(l -> l.msg.equals("Failed to initialize AudioRecord.")));
        Thread.sleep(600);
        assertEquals(List.of(), server.frames);
        // Released and asked for again once the permission is granted, it has a client to set.
        BaseAudioRecorder.getInstance(app).releaseRecord();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BaseAudioRecorder.getInstance(app).setTranslateType(3);
    }

    @Test
    public void playerPlaysUntilReleased() {
        VideoPlayerService.getInstance().videoPlay(new byte[]{1, 2, 3, 4});
        VideoPlayerService.getInstance().releaseVideoPlay();
        VideoPlayerService.getInstance().videoPlay(new byte[]{5, 6});
        // Only the 4 bytes played before release count; playing after release writes nothing to
        // the track.
        assertEquals(4, played.size());
    }

    @Test
    public void writeStringToFileAppends() throws Exception {
        File file = new File(app.getFilesDir(), "result.txt");
        SimultaneousTranslation.writeStringToFile("你好", file.getPath());
        SimultaneousTranslation.writeStringToFile("/Hello", file.getPath());
        assertEquals("你好/Hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
