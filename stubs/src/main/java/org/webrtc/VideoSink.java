package org.webrtc;

/** Stand-in for WebRTC's Android library, whose media engine is native and not served (see README). */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
