/*
 * Receives link changes, the air and controller signal values, and the result of requestPairAir.
 */
package com.jalravo.sdk.d2dcontrol;

/**
 * Implemented by the caller of D2dController; every call comes on the main thread.
 */
public interface D2dControlListener {
    void onLinkConnectionChanged(boolean connected);

    void onAirSignalChanged(int rsrp);

    void onControllerSignalChanged(int rsrp);

    void onPairAirDone(boolean success);
}
