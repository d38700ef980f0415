package org.webrtc;

import java.nio.ByteBuffer;

/** Stand-in for WebRTC's Android library, whose media engine is native and not served (see README). */
public class YuvHelper {
    /** Copies the three planes into dst as tightly packed I420: Y, then U, then V. */
    public static void I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        // WebRTC first throws IllegalArgumentException when dst is smaller than the frame; here a
        // short dst fails partway with IndexOutOfBoundsException.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int offset = copyPlane(srcY, srcStrideY, dst, 0, 1, width, height);
        offset = copyPlane(srcU, srcStrideU, dst, offset, 1, chromaWidth, chromaHeight);
        copyPlane(srcV, srcStrideV, dst, offset, 1, chromaWidth, chromaHeight);
    }

    /** Writes Y, then U and V interleaved (U first), into dst. */
    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        // As in I420Copy, WebRTC checks dst's capacity before writing.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int offset = copyPlane(srcY, srcStrideY, dst, 0, 1, width, height);
        copyPlane(srcU, srcStrideU, dst, offset, 2, chromaWidth, chromaHeight);
        copyPlane(srcV, srcStrideV, dst, offset + 1, 2, chromaWidth, chromaHeight);
    }

    /** Writes each byte of a width x height plane step bytes apart from offset; returns the offset after it. */
    private static int copyPlane(ByteBuffer src, int srcStride, ByteBuffer dst, int offset, int step, int width, int height) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                dst.put(offset + (row * width + col) * step, src.get(row * srcStride + col));
            }
        }
        return offset + width * height * step;
    }
}
