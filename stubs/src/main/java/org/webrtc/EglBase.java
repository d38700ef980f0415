package org.webrtc;

/** Stand-in for WebRTC's Android library, whose media engine is native and not served (see README). */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    /**
     * Unlike WebRTC's, makes no EGL context.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
