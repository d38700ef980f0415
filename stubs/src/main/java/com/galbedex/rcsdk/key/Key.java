package com.galbedex.rcsdk.key;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public final class Key<T> {
    /** The controller value that the key reads or writes. */
    public final String value;

    Key(String value) {
        this.value = value;
    }
}
