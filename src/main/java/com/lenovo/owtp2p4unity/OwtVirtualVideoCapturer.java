/*
 * The constructor keeps none of its size or rate arguments, and stopCapture and dispose are empty,
 * so instances hold no state.
 */
package com.lenovo.owtp2p4unity;

import owt.base.VideoCapturer;

/**
 * The capturer whose frames come from Unity instead of a camera; WebRTC's media engine takes them.
 */
public class OwtVirtualVideoCapturer implements VideoCapturer {

    public OwtVirtualVideoCapturer(int width, int height, int fps) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
    }
}
