package com.galbedex.rcsdk.common.callback;

import com.galbedex.rcsdk.common.error.SkyException;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public interface CompletionCallbackWith<T> {
    void onSuccess(T value);

    void onFailure(SkyException e);
}
