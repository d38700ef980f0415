package com.lenovo.owtp2p4unity;

import owt.base.VideoCapturer;

/**
 * The camera capturer that a LocalStream publishes. The camera itself is reached through WebRTC.
 */
public class OwtVideoCapturer implements VideoCapturer {
    private final int width;
    private final int height;
    private final int fps;
    private final boolean captureToTexture;
    private final boolean frontCamera;
    private boolean capturing = true;

    private OwtVideoCapturer(int width, int height, int fps, boolean captureToTexture, boolean frontCamera) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.captureToTexture = captureToTexture;
        this.frontCamera = frontCamera;
    }

    public static OwtVideoCapturer create(int width, int height, int fps, boolean captureToTexture, boolean frontCamera) {
        return new OwtVideoCapturer(width, height, fps, captureToTexture, frontCamera);
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public void dispose() {
        capturing = false;
    }
}
