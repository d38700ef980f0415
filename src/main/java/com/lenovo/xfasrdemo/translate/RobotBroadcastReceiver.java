/*
 * Forwards the photo_path extra of each received broadcast to Unity by calling callbackRobotPhoto
 * on the RootCanvas object. A missing extra is logged and passed along as null.
 */
package com.lenovo.xfasrdemo.translate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class RobotBroadcastReceiver extends BroadcastReceiver {
    String TAG = "RobotBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String imagePath = intent.getStringExtra("photo_path");
        Log.d(TAG, "Android has receive broadcast : " + imagePath);
        UnityPlayer.UnitySendMessage("RootCanvas", "callbackRobotPhoto", imagePath);
    }
}
