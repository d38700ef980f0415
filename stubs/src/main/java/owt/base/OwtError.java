package owt.base;

/** Stand-in for the OWT SDK, which is not served (see README). */
public class OwtError {
    public final String errorMessage;

    public OwtError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
