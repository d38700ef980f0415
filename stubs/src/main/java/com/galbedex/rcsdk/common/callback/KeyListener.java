package com.galbedex.rcsdk.common.callback;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public interface KeyListener<T> {
    void onValueChange(T oldValue, T newValue);
}
