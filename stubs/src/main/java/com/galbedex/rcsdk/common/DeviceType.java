package com.galbedex.rcsdk.common;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public enum DeviceType {
    H12, H16
}
