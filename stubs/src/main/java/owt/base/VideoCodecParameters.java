package owt.base;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class VideoCodecParameters {
    public final MediaCodecs.VideoCodec name;

    public VideoCodecParameters(MediaCodecs.VideoCodec name) {
        this.name = name;
    }
}
