package owt.base;

import android.content.Context;

import org.webrtc.EglBase;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class ContextInitialization {
    public static ContextInitialization create() {
        return new ContextInitialization();
    }

    public ContextInitialization setApplicationContext(Context context) {
        return this;
    }

    public ContextInitialization setVideoHardwareAccelerationOptions(EglBase.Context encoderContext, EglBase.Context decoderContext) {
        return this;
    }

    /**
     * OWT starts its WebRTC engine here; this does nothing.
     */
    public void initialize() {
    }
}
