package owt.p2p;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class Publication {
    public boolean ended;

    public void stop() {
        ended = true;
    }
}
