package com.galbedex.rcsdk;

import com.galbedex.rcsdk.common.error.SkyException;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public interface SDKManagerCallBack {
    void onRcConnected();

    void onRcConnectFail(SkyException skyException);

    void onRcDisconnect();
}
