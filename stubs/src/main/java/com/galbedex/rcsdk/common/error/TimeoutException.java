package com.galbedex.rcsdk.common.error;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public class TimeoutException extends SkyException {
    public TimeoutException(String message) {
        super(message);
    }
}
