package owt.base;

/** Stand-in for the OWT SDK, which is not served (see README). */
public interface ActionCallback<T> {
    void onSuccess(T result);

    void onFailure(OwtError error);
}
