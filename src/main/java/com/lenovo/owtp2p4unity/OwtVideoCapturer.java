/*
 * create ignores every argument and returns a new capturer; stopCapture and dispose do nothing, so
 * calling them repeatedly or in any order has no effect.
 */
package com.lenovo.owtp2p4unity;

import owt.base.VideoCapturer;

/**
 * The camera capturer that a LocalStream publishes. The camera itself is reached through WebRTC's
 * media engine, which captures, so there is nothing to hold here.
 */
public class OwtVideoCapturer implements VideoCapturer {

    public static OwtVideoCapturer create(int width, int height, int fps, boolean captureToTexture, boolean frontCamera) {
        return new OwtVideoCapturer();
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
    }
}
