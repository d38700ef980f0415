/*
 * Implementations run on the registry's thread, so state they touch needs thread-safe types.
 */
package com.galbedex.rcsdk.command;

/**
 * Registered with ListenerRegistry, which calls tick() from its polling thread.
 */
public interface Tickable {
    void tick();
}
