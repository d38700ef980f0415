package com.lenovo.owtp2p4unity;

import owt.base.VideoCapturer;

/**
 * The capturer whose frames come from Unity instead of a camera.
 */
public class OwtVirtualVideoCapturer implements VideoCapturer {
    private final int width;
    private final int height;
    private final int fps;

    public OwtVirtualVideoCapturer(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
    }
}
