/*
 * Sends an explicit broadcast carrying a photo_path extra to RobotBroadcastReceiver and expects
 * the path to reach Unity as a single RootCanvas.callbackRobotPhoto message.
 */
package com.lenovo.xfasrdemo.translate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RobotBroadcastReceiverTest {
    @Test
    public void robotPhotoPathReachesUnity() {
        Context app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        app.sendBroadcast(new Intent().setClassName(app.getPackageName(), RobotBroadcastReceiver.class.getName())
                .putExtra("photo_path", "/sdcard/robot/1.jpg"));
        // The broadcast is delivered on the main looper, so the receiver runs only when it idles
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[RootCanvas.callbackRobotPhoto(/sdcard/robot/1.jpg)]", UnityPlayer.messages.toString());
    }
}
