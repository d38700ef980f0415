/*
 * Runs one translation session against a local InterpretationServer, then relays results over a
 * Bluetooth link. System properties point the app at the server's URL, and the RECORD_AUDIO grant
 * and Microphone.install come before the recorder is made. An AudioTrack listener counts every
 * byte played. The waits are real-time sleeps, not looper idles, because the work they wait on
 * runs on other threads.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothSocket;

import com.lenovo.xfasrdemo.datatransfer.BluetoothP2PManager;
import com.lenovo.xfasrdemo.translate.BaseAudioRecorder;
import com.lenovo.xfasrdemo.translate.Microphone;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import standin.InterpretationServer;

/** Unity's and the Android host's part for the translation plug-in, on the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class TranslationExample {
    @Test
    public void run() throws Exception {
        InterpretationServer service = new InterpretationServer("YOUR_API_KEY", "YOUR_API_SECRET");
        ShadowSystemProperties.override("debug.voice.url", service.url());
        ShadowSystemProperties.override("debug.voice.endtime", "600");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Microphone.install();
        AtomicInteger played = new AtomicInteger();
        // Adds each write's array length, so the total printed below is in bytes, not samples.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));

        BaseAudioRecorder recorder = BaseAudioRecorder.getInstance(app);
        recorder.setTranslateType(1);
        Microphone.say(1000);
        recorder.startRecord();
        Thread.sleep(4000);
        System.out.println("Unity was sent: " + UnityPlayer.messages);
        System.out.println("the speaker played " + played.get() + " bytes");

        // connectToServer stores this socket as BluetoothP2PManager's serverLink, so getBLEState
        // returns 1 and sendToBLEServer writes to it; the output sink read below shows those
        // writes.
        BluetoothSocket peer = BluetoothP2PManager.getInstance(app).connectToServer("00:11:22:33:44:55");
        Microphone.say(750);
        Thread.sleep(4000);
        InputStream in = shadowOf(peer).getOutputStreamSink();
        // available() sizes the buffer to what has been written so far; anything written after
        // this read is not seen.
        byte[] got = new byte[in.available()];
        in.read(got);
        System.out.println("the Bluetooth peer got: " + new String(got, "UTF-8"));
        recorder.releaseRecord();
        service.shutdown();
    }
}
