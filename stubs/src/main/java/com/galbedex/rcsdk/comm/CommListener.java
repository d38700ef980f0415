package com.galbedex.rcsdk.comm;

import com.galbedex.rcsdk.common.error.SkyException;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public interface CommListener {
    void onConnectSuccess();

    void onConnectFail(SkyException skyException);

    void onDisconnect();

    void onReadData(byte[] data);
}
