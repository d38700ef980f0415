/*
 * Sends an explicit broadcast, addressed by class name inside the app's own package, with a
 * photo_path extra, and prints what Unity was sent. Robolectric queues the delivery on the main
 * looper, so the looper must be idled before the messages are read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The robot's part: it sends the explicit broadcast with a photo's path. */
@RunWith(RobolectricTestRunner.class)
public class RobotExample {
    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        app.sendBroadcast(new Intent().setClassName(app.getPackageName(), "com.lenovo.xfasrdemo.translate.RobotBroadcastReceiver")
                .putExtra("photo_path", "/sdcard/DCIM/robot_0001.jpg"));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Unity was sent: " + UnityPlayer.messages);
    }
}
