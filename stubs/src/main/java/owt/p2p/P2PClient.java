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
 * Stand-in for the OWT SDK, which is not served (see README). Media goes nowhere; a publication is
 * an invitation sent to the peer through the signalling channel, and a stop ends it there.
 */
public class P2PClient implements SignalingChannelInterface.SignalingChannelObserver {
    public interface P2PClientObserver {
        void onServerDisconnected();

        void onStreamAdded(RemoteStream remoteStream);

        void onDataReceived(String peerId, String message);
    }

    static final String STREAM_ADDED = "owt-stream-added";
    static final String STREAM_ENDED = "owt-stream-ended";

    private final SignalingChannelInterface channel;
    private final List<P2PClientObserver> observers = new CopyOnWriteArrayList<>();
    private final Set<String> allowedPeers = ConcurrentHashMap.newKeySet();
    private final Map<String, RemoteStream> streams = new ConcurrentHashMap<>();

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
        if (!allowedPeers.contains(peerId)) {
            callback.onFailure(new OwtError("Peer " + peerId + " is not allowed"));
            return;
        }
        channel.sendMessage(STREAM_ADDED, peerId, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                callback.onSuccess(new Publication());
            }

            @Override
            public void onFailure(OwtError error) {
                callback.onFailure(error);
            }
        });
    }

    public void stop(String peerId) {
        channel.sendMessage(STREAM_ENDED, peerId, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(OwtError error) {
            }
        });
    }

    @Override
    public void onMessage(String peerId, String message) {
        if (!allowedPeers.contains(peerId)) return;
        if (STREAM_ADDED.equals(message)) {
            RemoteStream stream = new RemoteStream(peerId);
            streams.put(peerId, stream);
            for (P2PClientObserver observer : observers) observer.onStreamAdded(stream);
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
