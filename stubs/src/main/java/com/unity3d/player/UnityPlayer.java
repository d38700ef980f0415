package com.unity3d.player;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's player class (Unity is an engine and is not served). It logs each message
 * the plug-ins send to a game object and keeps it, as "object.method(message)", for examples and
 * tests to read.
 */
public class UnityPlayer {
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Unity calls the object's method; this stub just records it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String call = gameObject + "." + method + "(" + message + ")";
        Log.d("UnityPlayer", call);
        messages.add(call);
    }
}
