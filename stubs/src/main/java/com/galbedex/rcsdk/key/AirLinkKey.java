package com.galbedex.rcsdk.key;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public enum AirLinkKey {
    INSTANCE;

    private final Key<Integer> signalQuality = new Key<>("signal");
    private final Key<Integer> h12SignalQuality = new Key<>("signal");

    public Key<Integer> getKeySignalQuality() {
        return signalQuality;
    }

    public Key<Integer> getKeyH12SignalQuality() {
        return h12SignalQuality;
    }
}
