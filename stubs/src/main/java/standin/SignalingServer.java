/*
 * Runs Jetty on a port the OS picks, sending both HTTP polling and WebSocket traffic under
 * /socket.io/ to one Engine.IO engine, with Socket.IO on top. Connected sockets are kept in a map
 * keyed by token, which relay reads to find each message's target. The constructor starts the
 * server, so url() reads the bound port from the first connector.
 */
package standin;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

/**
 * Stand-in for the P2P signalling server, which can't be had (see README): socket.io on
 * 127.0.0.1. A client's token is its id. An "owt-message" {to, data} goes to that peer as
 * {from, data}; the sender's acknowledgement is empty, or says the peer is not connected.
 */
public class SignalingServer {
    private final EngineIoServer engine = new EngineIoServer();
    private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    private final Map<String, SocketIoSocket> clients = new ConcurrentHashMap<>();

    public SignalingServer() throws Exception {
        new SocketIoServer(engine).namespace("/").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            String id = socket.getInitialQuery().get("token");
            clients.put(id, socket);
            socket.on("disconnect", a -> clients.remove(id, socket));
            socket.on("owt-message", a -> relay(id, (JSONObject) a[0],
                    (SocketIoSocket.ReceivedByLocalAcknowledgementCallback) a[a.length - 1]));
            socket.send("server-authenticated", id);
        });
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engine.handleRequest(request, response);
            }
        }), "/socket.io/*");
        NativeWebSocketServletContainerInitializer.configure(handler, (context, container) ->
                container.addMapping("/socket.io/*", (request, response) -> new JettyWebSocketHandler(engine)));
        handler.addFilter(WebSocketUpgradeFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(handler);
        server.start();
    }

    private void relay(String from, JSONObject message, SocketIoSocket.ReceivedByLocalAcknowledgementCallback ack) {
        String to = message.optString("to");
        SocketIoSocket peer = clients.get(to);
        if (peer == null) {
            ack.sendAcknowledgement("Peer " + to + " is not connected");
            return;
        }
        try {
            peer.send("owt-message", new JSONObject().put("from", from).put("data", message.optString("data")));
            ack.sendAcknowledgement();
        } catch (JSONException e) {
            ack.sendAcknowledgement(e.getMessage());
        }
    }

    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        engine.shutdown();
        server.stop();
    }
}
