package owt.p2p;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class Publication {
    /** The peer is told by P2PClient.stop. */
    public void stop() {
    }
}
