package owt.base;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class LocalStream {
    private VideoCapturer capturer;

    public LocalStream(MediaConstraints.AudioTrackConstraints audio) {
    }

    public LocalStream(VideoCapturer capturer, MediaConstraints.AudioTrackConstraints audio) {
        this.capturer = capturer;
    }

    public void dispose() {
        capturer = null;
    }
}
