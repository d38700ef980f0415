package owt.base;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class MediaConstraints {
    public static class AudioTrackConstraints {
    }
}
