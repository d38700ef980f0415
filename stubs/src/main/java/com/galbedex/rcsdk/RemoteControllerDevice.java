package com.galbedex.rcsdk;

import com.galbedex.rcsdk.common.DeviceType;
import com.galbedex.rcsdk.common.remotecontroller.ControlMode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote-controller hardware that the vendor's SDK talks to (see README). It
 * holds one controller's state; examples and tests attach or remove it, move its sticks, change
 * its signal and make it stop answering.
 */
public class RemoteControllerDevice {
    /** Null while no controller is attached. */
    static volatile DeviceType type;
    static volatile boolean answering = true;
    /** "channels", "signal", "controlMode", and "pairing" (how many pairing requests came). */
    static final Map<String, Object> values = new ConcurrentHashMap<>();

    public static void attach(DeviceType deviceType) {
        type = deviceType;
        answering = true;
        values.clear();
        values.put("channels", new int[]{1024, 1024, 1024, 1024});
        values.put("signal", 100);
        values.put("controlMode", ControlMode.AMERICAN);
    }

    public static void remove() {
        type = null;
        RCSDKManager.INSTANCE.controllerRemoved();
    }

    public static void moveSticks(int... channels) {
        change("channels", channels);
    }

    public static void setSignal(int quality) {
        change("signal", quality);
    }

    public static void setAnswering(boolean answers) {
        answering = answers;
    }

    public static Object get(String value) {
        return values.get(value);
    }

    static void change(String value, Object newValue) {
        Object oldValue = values.put(value, newValue);
        KeyManager.INSTANCE.push(value, oldValue, newValue);
    }
}
