package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the simultaneous interpretation web service, a server that can't be had and whose
 * recognition, translation and synthesis no served package does (see README). A WebSocket server
 * on 127.0.0.1. It refuses a URL whose signature doesn't match its key and secret (401), or whose
 * date is more than five minutes off its clock (403). Loud audio counts as speech: when speech is
 * followed by the first frame's eos ms of silence, it sends a recognition result, a final
 * translation, both naming the utterance's length, and the utterance's own audio as synthesis.
 * After the client's last frame it ends the session with status 2.
 */
public class InterpretationServer {
    private static final int LOUD = 1000;
    private static final int BYTES_PER_MS = 32;
    private final MockWebServer server = new MockWebServer();
    private final String apiKey;
    private final String apiSecret;
    /** How far this server's clock runs ahead of the real one. */
    public volatile long clockAheadSeconds;
    /** Each URL refused with 403, in order. */
    public final List<String> refused = new CopyOnWriteArrayList<>();
    /** Each frame received. */
    public final List<JsonObject> frames = new CopyOnWriteArrayList<>();
    private int sessions;

    public InterpretationServer(String apiKey, String apiSecret) throws IOException {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                if (!signatureMatches(url)) {
                    return new MockResponse().setResponseCode(401).setBody("{\"message\":\"signature does not match\"}");
                }
                ZonedDateTime date = ZonedDateTime.parse(url.queryParameter("date"), DateTimeFormatter.RFC_1123_DATE_TIME);
                if (Math.abs(Duration.between(date, ZonedDateTime.now().plusSeconds(clockAheadSeconds)).getSeconds()) > 300) {
                    refused.add(url.toString());
                    return new MockResponse().setResponseCode(403).setBody("{\"message\":\"date is out of range\"}");
                }
                return new MockResponse().withWebSocketUpgrade(new Session("sid" + (++sessions)));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/v1/private/simult_interpretation";
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    private boolean signatureMatches(HttpUrl url) {
        try {
            String authorization = new String(Base64.getDecoder().decode(url.queryParameter("authorization")), StandardCharsets.UTF_8);
            String signed = "host: " + url.queryParameter("host") + "\ndate: " + url.queryParameter("date")
                    + "\nGET " + url.encodedPath() + " HTTP/1.1";
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
            // Only api_key and signature are read from the authorization. The service also reads
            // its algorithm and its headers list, which names what was signed. This stub always
            // signs host, date and the request line.
            return apiKey.equals(field(authorization, "api_key"))
                    && MessageDigest.isEqual(expected, Base64.getDecoder().decode(field(authorization, "signature")));
        } catch (Exception e) {
            return false;
        }
    }

    private static String field(String authorization, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(authorization);
        return m.find() ? m.group(1) : "";
    }

    private class Session extends WebSocketListener {
        private final String sid;
        private final ByteArrayOutputStream utterance = new ByteArrayOutputStream();
        private int eosMs;
        private int silentMs;

        Session(String sid) {
            this.sid = sid;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            frames.add(frame);
            if (frame.has("parameter")) {
                eosMs = frame.getAsJsonObject("parameter").getAsJsonObject("ist").get("eos").getAsInt();
            }
            JsonObject data = frame.getAsJsonObject("payload").getAsJsonObject("data");
            hear(webSocket, Base64.getDecoder().decode(data.get("audio").getAsString()));
            if (frame.getAsJsonObject("header").get("status").getAsInt() == 2) {
                webSocket.send(message(2, null, null, null).toString());
                webSocket.close(1000, "");
            }
        }

        /** A client that closes first is answered with a close. */
        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }

        private void hear(WebSocket webSocket, byte[] pcm) {
            boolean loud = false;
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                loud |= Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))) > LOUD;
            }
            if (loud) {
                utterance.write(pcm, 0, pcm.length);
                silentMs = 0;
            } else if (utterance.size() > 0) {
                silentMs += pcm.length / BYTES_PER_MS;
                if (silentMs >= eosMs) {
                    answer(webSocket);
                    utterance.reset();
                }
            }
        }

        private void answer(WebSocket webSocket) {
            int ms = utterance.size() / BYTES_PER_MS;
            String src = "语音" + ms + "毫秒";
            JsonObject word = new JsonObject();
            word.addProperty("w", src);
            JsonArray cw = new JsonArray();
            cw.add(word);
            JsonObject ws = new JsonObject();
            ws.add("cw", cw);
            JsonArray wsList = new JsonArray();
            wsList.add(ws);
            JsonObject recognition = new JsonObject();
            recognition.addProperty("pgs", "apd");
            recognition.add("ws", wsList);
            JsonObject translation = new JsonObject();
            translation.addProperty("is_final", 1);
            translation.addProperty("src", src);
            translation.addProperty("dst", ms + " ms of speech");
            webSocket.send(message(1, "recognition_results", "text", base64(recognition.toString().getBytes(StandardCharsets.UTF_8))).toString());
            webSocket.send(message(1, "streamtrans_results", "text", base64(translation.toString().getBytes(StandardCharsets.UTF_8))).toString());
            webSocket.send(message(1, "tts_results", "audio", base64(utterance.toByteArray())).toString());
        }

        private JsonObject message(int status, String result, String field, String value) {
            JsonObject header = new JsonObject();
            header.addProperty("code", 0);
            header.addProperty("message", "success");
            header.addProperty("sid", sid);
            header.addProperty("status", status);
            JsonObject message = new JsonObject();
            message.add("header", header);
            if (result != null) {
                JsonObject content = new JsonObject();
                content.addProperty(field, value);
                JsonObject payload = new JsonObject();
                payload.add(result, content);
                message.add("payload", payload);
            }
            return message;
        }

        private String base64(byte[] bytes) {
            return Base64.getEncoder().encodeToString(bytes);
        }
    }
}
