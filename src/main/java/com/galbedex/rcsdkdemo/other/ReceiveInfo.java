package com.galbedex.rcsdkdemo.other;

/**
 * Held by UnityPlugin; it has no members yet.
 */
public class ReceiveInfo {
}
