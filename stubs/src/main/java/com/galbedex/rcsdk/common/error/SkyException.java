package com.galbedex.rcsdk.common.error;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public class SkyException extends Exception {
    public SkyException(String message) {
        super(message);
    }
}
