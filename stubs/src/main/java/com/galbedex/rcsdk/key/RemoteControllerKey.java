package com.galbedex.rcsdk.key;

import com.galbedex.rcsdk.common.remotecontroller.ControlMode;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public enum RemoteControllerKey {
    INSTANCE;

    private final Key<Void> requestPairing = new Key<>("pairing");
    private final Key<ControlMode> controlMode = new Key<>("controlMode");
    private final Key<int[]> channels = new Key<>("channels");
    private final Key<int[]> h16Channels = new Key<>("channels");

    public Key<Void> getKeyRequestPairing() {
        return requestPairing;
    }

    public Key<ControlMode> getKeyControlMode() {
        return controlMode;
    }

    public Key<int[]> getKeyChannels() {
        return channels;
    }

    public Key<int[]> getKeyH16Channels() {
        return h16Channels;
    }
}
