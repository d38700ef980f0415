package owt.base;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class MediaCodecs {
    public enum VideoCodec {
        VP8, VP9, H264, H265;

        /** The codec of that name, any case; null for a name that is none. */
        public static VideoCodec get(String name) {
            for (VideoCodec codec : values()) {
                if (codec.name().equalsIgnoreCase(name)) return codec;
            }
            return null;
        }
    }
}
