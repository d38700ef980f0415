package owt.p2p;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.OwtError;

/**
 * Stand-in for the OWT SDK, which is not served (see README). Media goes nowhere: a publication is
 * an invitation that the peer accepts, when it allows the publisher, or denies, through the
 * signalling channel; a stop ends the peer's stream.
 */
public class P2PClient implements SignalingChannelInterface.SignalingChannelObserver {
    public interface P2PClientObserver {
        void onServerDisconnected();

        void onStreamAdded(RemoteStream remoteStream);

        void onDataReceived(String peerId, String message);
    }

    static final String STREAM_ADDED = "owt-stream-added";
    static final String STREAM_ACCEPTED = "owt-stream-accepted";
    static final String STREAM_DENIED = "owt-stream-denied";
    static final String STREAM_ENDED = "owt-stream-ended";

    private final SignalingChannelInterface channel;
    private final List<P2PClientObserver> observers = new CopyOnWriteArrayList<>();
    private final Set<String> allowedPeers = ConcurrentHashMap.newKeySet();
    private final Map<String, RemoteStream> streams = new ConcurrentHashMap<>();
    private final Map<String, ActionCallback<Publication>> invitations = new ConcurrentHashMap<>();

    /**
     * The configuration is ignored; OWT builds its peer connections from its ICE servers and video
     * encodings.
     */
    public P2PClient(P2PClientConfiguration configuration, SignalingChannelInterface channel) {
        this.channel = channel;
        channel.addObserver(this);
    }

    public void addObserver(P2PClientObserver observer) {
        observers.add(observer);
    }

    public void addAllowedRemotePeer(String peerId) {
        allowedPeers.add(peerId);
    }

    public void connect(String userInfo, ActionCallback<String> callback) {
        channel.connect(userInfo, callback);
    }

    public void disconnect() {
        channel.disconnect();
    }

    public void publish(String peerId, LocalStream stream, ActionCallback<Publication> callback) {
        invitations.put(peerId, callback);
        send(STREAM_ADDED, peerId, error -> {
            if (invitations.remove(peerId) != null) callback.onFailure(error);
        });
    }

    public void stop(String peerId) {
        send(STREAM_ENDED, peerId, error -> { });
    }

    private void send(String message, String peerId, java.util.function.Consumer<OwtError> onFailure) {
        channel.sendMessage(message, peerId, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(OwtError error) {
                onFailure.accept(error);
            }
        });
    }

    @Override
    public void onMessage(String peerId, String message) {
        boolean allowed = allowedPeers.contains(peerId);
        if (STREAM_ADDED.equals(message)) {
            send(allowed ? STREAM_ACCEPTED : STREAM_DENIED, peerId, error -> { });
            if (!allowed) return;
            RemoteStream stream = new RemoteStream(peerId);
            streams.put(peerId, stream);
            for (P2PClientObserver observer : observers) observer.onStreamAdded(stream);
        } else if (!allowed) {
            return;
        } else if (STREAM_ACCEPTED.equals(message) || STREAM_DENIED.equals(message)) {
            ActionCallback<Publication> callback = invitations.remove(peerId);
            if (callback == null) return;
            if (STREAM_ACCEPTED.equals(message)) {
                callback.onSuccess(new Publication());
            } else {
                callback.onFailure(new OwtError("Peer " + peerId + " does not allow this client"));
            }
        } else if (STREAM_ENDED.equals(message)) {
            RemoteStream stream = streams.remove(peerId);
            if (stream != null) stream.end();
        } else {
            for (P2PClientObserver observer : observers) observer.onDataReceived(peerId, message);
        }
    }

    @Override
    public void onServerDisconnected() {
        for (P2PClientObserver observer : observers) observer.onServerDisconnected();
    }
}
