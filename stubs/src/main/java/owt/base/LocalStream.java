package owt.base;

/** Stand-in for the OWT SDK, which is not served (see README). Media goes nowhere. */
public class LocalStream {
    public LocalStream(MediaConstraints.AudioTrackConstraints audio) {
    }

    public LocalStream(VideoCapturer capturer, MediaConstraints.AudioTrackConstraints audio) {
    }

    public void dispose() {
    }
}
