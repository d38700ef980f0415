/*
 * Holds the speech service credentials, chosen by the p2p and mainCount flags, and an end time
 * that the debug.voice.endtime system property can override, read through reflection.
 */
package com.lenovo.xfasrdemo.translate;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Config {
    public static final boolean p2p = true;
    public static boolean mainCount = true;
    public static final String APPID = p2p? "YOUR_APP_ID" : "YOUR_ALT_APP_ID";//你的appid
    /**
     * mainCount is not final, but this value is fixed at class init, so later changes to mainCount
     * do not switch keys.
     */
    public static final String API_SECRET = mainCount ? "YOUR_API_SECRET" : "YOUR_ALT_API_SECRET";//你的apiSecret

    public static final String API_KEY = mainCount ? "YOUR_API_KEY" : "YOUR_ALT_API_KEY";//你的apikey
    /**
     * A null or empty property gives 2000; a property of "3500" gives 3500. Evaluated once, at
     * class init.
     */
    public static final int endTime = TextUtils.isEmpty(getSystemProperty("debug.voice.endtime")) ? 2000 : Integer.parseInt(getSystemProperty("debug.voice.endtime"));
    public static String getSystemProperty(String propName) {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getMethod("get", String.class);
            return (String) get.invoke(null, propName);
        } catch (ClassNotFoundException | NoSuchMethodException |
                 IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reached on any reflection failure; endTime treats this null as unset.
        return null;
    }
}
