/*
 * Calls tick on every registered Tickable from one background thread, once per POLL_INTERVAL_MS,
 * holding each only through a WeakReference. register and unregister edit the shared listener list
 * while the thread iterates it. Entries whose object has been garbage collected are gathered
 * during a pass and removed after it. getInstance hands out one shared registry.
 */
package com.galbedex.rcsdk.command;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {

    public static final long POLL_INTERVAL_MS = 100L;

    /**
     * Copy-on-write iteration works on a snapshot, so register or unregister during a pass never
     * throws and only affects the next pass.
     */
    public final List<WeakReference<Tickable>> listeners = new CopyOnWriteArrayList();
    public static ListenerRegistry instance = null;

    public static synchronized ListenerRegistry getInstance() {
        if (null == ListenerRegistry.instance) {
            ListenerRegistry.instance = new ListenerRegistry();
        }
        return ListenerRegistry.instance;
    }
    /**
     * Every instance, not only the one from getInstance, starts its own thread that loops forever.
     * It is a daemon thread, so it does not keep the JVM from exiting.
     */
    public ListenerRegistry() {
        Runnable listenerRunnable = new Runnable() {
            @Override
            public void run() {
                List<WeakReference<Tickable>> stales = new ArrayList();
                do {
                    try {
                        for (WeakReference<Tickable> ref : listeners) {
                            Tickable listener = ref.get();
                            if (null != listener) {
                                try {
                                    // An exception from one tick is swallowed so the remaining
                                    // listeners still run and the thread keeps looping.
                                    listener.tick();
                                } catch (Exception e) {
                                    // do nothing
                                }
                            } else {
                                stales.add(ref);
                            }
                        }
                    } catch (Exception e) {
                        /* do nothing */
                    } finally {
                        try {
                            if (stales.size() > 0) {
                                // Removal happens after the pass rather than during it, and stales
                                // is then cleared for reuse in the next pass.
                                listeners.removeAll(stales);
                                stales.clear();
                            }
                        } catch (Exception e) {
                        /* do nothing */
                        }
                    }

                    try {
                        // The gap between passes is 100 ms plus however long the ticks took, so
                        // there are at most about ten passes a second.
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (Exception e) {}

                } while (true);
            }
        };
        Thread thread = new Thread(listenerRunnable);
        thread.setDaemon(true);
        thread.start();
    }

    public void unregister(Tickable listener) {
        for (WeakReference<Tickable> l : listeners) {
         /* Remove only this listener */
            if (l.get() == listener) {
                listeners.remove(l);
                break;
            }
         }
    }

    public void register(Tickable listener) {
        /* check if we're already registered */
        for (WeakReference<Tickable> l : listeners) {
            // Comparison is by identity, so registering the same object twice adds one entry,
            // while an equal but distinct object is added separately.
            if (l.get() == listener) {
                return;
            }
        }
        // Only a weak reference is kept: the caller must hold its own strong reference, or the
        // listener stops being ticked once collected.
        listeners.add(new WeakReference<Tickable>(listener));
    }
}
