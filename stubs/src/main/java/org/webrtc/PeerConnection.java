package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for WebRTC's Android library, whose media engine is native and not served (see README). */
public class PeerConnection {
    public static class IceServer {
        /**
         * WebRTC's IceServer has urls, a list, and a deprecated uri, not url.
         */
        public final String url;
        public final String username;
        public final String password;

        private IceServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            // WebRTC keeps the caller's list; this copies it.
            this.iceServers = new ArrayList<>(iceServers);
        }
    }
}
