package com.elvovia.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a task on the caller's thread, one task per key at a time, so that two loads of one
 * resource download it once: the second finds it cached.
 */
final class ResultCache {
    private final Map<String, Object> locks = new HashMap<>();

    void execute(String key, Runnable task) {
        final Object lock;
        synchronized (locks) {
            Object l = locks.get(key);
            if (l == null) {
                l = new Object();
                locks.put(key, l);
            }
            lock = l;
        }
        synchronized (lock) {
            task.run();
        }
    }
}
