/*
 * Shadows no method of YuvImage: with native calls on by default, every call runs the real native
 * code, which the static block loads when this class initializes.
 */
package com.lenovo.owtp2p4unity;

import android.graphics.YuvImage;

import org.robolectric.annotation.Implements;
import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;

/** Lets YuvImage's native JPEG encoder run, so screenshots are real JPEG files. */
@Implements(value = YuvImage.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowYuvImage {
    static {
        DefaultNativeRuntimeLoader.injectAndLoad();
    }
}
