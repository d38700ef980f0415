package owt.p2p;

import owt.base.ActionCallback;

/** Stand-in for the OWT SDK, which is not served (see README). */
public interface SignalingChannelInterface {
    interface SignalingChannelObserver {
        void onMessage(String peerId, String message);

        void onServerDisconnected();
    }

    void addObserver(SignalingChannelObserver observer);

    /** userInfo is a JSON object with the server's host and this client's token. */
    void connect(String userInfo, ActionCallback<String> callback);

    void disconnect();

    void sendMessage(String message, String peerId, ActionCallback<Void> callback);
}
