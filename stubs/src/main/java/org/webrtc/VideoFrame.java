package org.webrtc;

import java.nio.ByteBuffer;

/** Stand-in for WebRTC's Android library, whose media engine is native and not served (see README). */
public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void release();
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, long timestampNs) {
        this.buffer = buffer;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    /**
     * WebRTC passes retain and release on to the buffer; these do nothing.
     */
    public void retain() {
    }

    public void release() {
    }
}
