package com.galbedex.rcsdk;

import android.content.Context;

import com.galbedex.rcsdk.common.DeviceType;
import com.galbedex.rcsdk.common.error.SkyException;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public enum RCSDKManager {
    INSTANCE;

    private SDKManagerCallBack callBack;
    private boolean connected;

    public void initSDK(Context context, SDKManagerCallBack callBack) {
        this.callBack = callBack;
    }

    /** Succeeds only when the device side has a controller attached. */
    public void connectToRC() {
        connected = RemoteControllerDevice.type != null;
        if (callBack == null) return;
        if (connected) {
            callBack.onRcConnected();
        } else {
            callBack.onRcConnectFail(new SkyException("No remote controller attached"));
        }
    }

    public void disconnectRC() {
        connected = false;
    }

    /** Null while no controller is connected. */
    public DeviceType getDeviceType() {
        return connected ? RemoteControllerDevice.type : null;
    }

    /** Called by the device side when the controller goes away. */
    void controllerRemoved() {
        if (connected) {
            connected = false;
            if (callBack != null) callBack.onRcDisconnect();
        }
    }
}
