/*
 * connect opens a new socket.io connection from the login JSON. From then on, every relayed
 * "owt-message" is passed to each observer as (from, data), and a dropped connection calls each
 * observer's onServerDisconnected. Add observers before connect so that no event is missed.
 * sendMessage uses the socket that connect made, so connect must run first. Reconnection is turned
 * off, so after a drop a new connect call is needed.
 */
package com.lenovo.owtp2p4unity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.p2p.SignalingChannelInterface;

/**
 * Signalling over socket.io. The login JSON gives the server ("host") and this client's token; the
 * server answers "server-authenticated" with the id it gave, and relays "owt-message" events
 * between ids.
 */
public class SocketSignalingChannel implements SignalingChannelInterface {
    private final String TAG = "SocketSignalingChannel";
    /**
     * A copy-on-write list lets socket event threads loop over observers while addObserver adds to
     * it, without locking.
     */
    private final List<SignalingChannelObserver> observers = new CopyOnWriteArrayList<>();
    private Socket socket;

    @Override
    public void addObserver(SignalingChannelObserver observer) {
        observers.add(observer);
    }

    @Override
    public void connect(String userInfo, ActionCallback<String> callback) {
        try {
            // A login missing "token" or "host", or a bad host URI, fails here: the callback gets
            // onFailure and no socket is made.
            JSONObject login = new JSONObject(userInfo);
            IO.Options options = IO.Options.builder()
                    .setForceNew(true)
                    .setReconnection(false)
                    .setQuery("token=" + login.getString("token"))
                    .build();
            socket = IO.socket(login.getString("host"), options);
        } catch (JSONException | URISyntaxException e) {
            callback.onFailure(new OwtError(e.getMessage()));
            return;
        }
        // Each of these two handlers runs at most once, so a later authentication or connect error
        // does not reach the callback again.
        socket.once("server-authenticated", args -> callback.onSuccess(String.valueOf(args[0])));
        socket.once(Socket.EVENT_CONNECT_ERROR, args -> callback.onFailure(new OwtError(String.valueOf(args[0]))));
        socket.on("owt-message", args -> {
            // optString turns a missing "from" or "data" into an empty string, so observers never
            // get null here.
            JSONObject message = (JSONObject) args[0];
            for (SignalingChannelObserver observer : observers) {
                observer.onMessage(message.optString("from"), message.optString("data"));
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            Log.d(TAG, "disconnected: " + args[0]);
            for (SignalingChannelObserver observer : observers) {
                observer.onServerDisconnected();
            }
        });
        socket.connect();
    }

    @Override
    public void disconnect() {
        // The null check makes disconnect before any successful connect do nothing.
        if (socket != null) {
            socket.disconnect();
        }
    }

    /** The server acknowledges with no argument when the peer got it, or with the reason it did not. */
    @Override
    public void sendMessage(String message, String peerId, ActionCallback<Void> callback) {
        JSONObject outgoing = new JSONObject();
        try {
            outgoing.put("to", peerId);
            outgoing.put("data", message);
        } catch (JSONException e) {
            callback.onFailure(new OwtError(e.getMessage()));
            return;
        }
        socket.emit("owt-message", new Object[]{outgoing}, args -> {
            // An empty acknowledgement and a null first argument both count as delivered; e.g. an
            // acknowledgement of "offline" becomes onFailure with that text.
            if (args.length == 0 || args[0] == null) {
                callback.onSuccess(null);
            } else {
                callback.onFailure(new OwtError(args[0].toString()));
            }
        });
    }
}
