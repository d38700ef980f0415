package owt.base;

/** Stand-in for the OWT SDK, which is not served (see README). */
public interface VideoCapturer {
    void stopCapture();

    void dispose();
}
