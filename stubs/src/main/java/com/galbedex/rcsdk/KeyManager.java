package com.galbedex.rcsdk;

import com.galbedex.rcsdk.common.callback.CompletionCallback;
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith;
import com.galbedex.rcsdk.common.callback.KeyListener;
import com.galbedex.rcsdk.common.error.SkyException;
import com.galbedex.rcsdk.common.error.TimeoutException;
import com.galbedex.rcsdk.key.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the RC vendor's SDK, which is not served (see README). */
public enum KeyManager {
    INSTANCE;

    private final Map<KeyListener<?>, Key<?>> listeners = new ConcurrentHashMap<>();

    /** Null when the controller can answer, else why it can't. */
    private SkyException unanswered() {
        if (RCSDKManager.INSTANCE.getDeviceType() == null) {
            return new SkyException("Remote controller not connected");
        }
        return RemoteControllerDevice.answering ? null : new TimeoutException("Remote controller did not answer");
    }

    public void action(Key<?> key, CompletionCallback callback) {
        SkyException error = unanswered();
        if (error == null) RemoteControllerDevice.values.merge(key.value, 1, (a, b) -> (Integer) a + 1);
        callback.onResult(error);
    }

    public <T> void set(Key<T> key, T value, CompletionCallback callback) {
        SkyException error = unanswered();
        if (error == null) RemoteControllerDevice.change(key.value, value);
        callback.onResult(error);
    }

    @SuppressWarnings("unchecked")
    public <T> void get(Key<T> key, CompletionCallbackWith<T> callback) {
        SkyException error = unanswered();
        if (error == null) {
            callback.onSuccess((T) RemoteControllerDevice.values.get(key.value));
        } else {
            callback.onFailure(error);
        }
    }

    public <T> void listen(Key<T> key, KeyListener<T> listener) {
        listeners.put(listener, key);
    }

    public void cancelListen(KeyListener<?> listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    void push(String value, Object oldValue, Object newValue) {
        // With no link to the controller, none of its values arrive.
        if (RCSDKManager.INSTANCE.getDeviceType() == null) return;
        listeners.forEach((listener, key) -> {
            if (key.value.equals(value)) ((KeyListener<Object>) listener).onValueChange(oldValue, newValue);
        });
    }
}
