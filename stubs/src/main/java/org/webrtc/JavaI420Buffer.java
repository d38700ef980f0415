package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for WebRTC's Android library (see README): an I420 frame in Java memory, as the media
 * engine hands it to a sink.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        dataY = ByteBuffer.allocateDirect(width * height);
        dataU = ByteBuffer.allocateDirect(getStrideU() * ((height + 1) / 2));
        dataV = ByteBuffer.allocateDirect(getStrideV() * ((height + 1) / 2));
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public ByteBuffer getDataY() { return dataY; }
    public ByteBuffer getDataU() { return dataU; }
    public ByteBuffer getDataV() { return dataV; }
    public int getStrideY() { return width; }
    public int getStrideU() { return (width + 1) / 2; }
    public int getStrideV() { return (width + 1) / 2; }
    /**
     * WebRTC retains the buffer before returning it; this does not.
     */
    public VideoFrame.I420Buffer toI420() { return this; }
    /**
     * WebRTC drops a reference, freeing at zero; this does nothing.
     */
    public void release() { }
}
