package owt.p2p;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class RemoteStream extends owt.base.RemoteStream {
    public final String origin;

    RemoteStream(String origin) {
        this.origin = origin;
    }
}
