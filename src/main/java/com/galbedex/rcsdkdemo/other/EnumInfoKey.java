/*
 * Labels for printInfo log lines, e.g. GetControlMode in UnityPluginTest's expected output.
 */
package com.galbedex.rcsdkdemo.other;

/**
 * What a line that UnityPlugin.printInfo logs is about.
 */
public enum EnumInfoKey {
    Other, SetControlMode, GetControlMode, Channels, H16Channels, Signal
}
