package com.galbedex.rcsdk.common.remotecontroller;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public enum ControlMode {
    JAPANESE, AMERICAN, CHINESE
}
