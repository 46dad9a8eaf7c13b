package org.calnenia.ccnf.common.io.qrcode;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Thread-safe cache in which the values are held by soft references.
 */
final class SoftValueCache {

    /**
     * Values sit behind SoftReferences, so an entry can outlive its collected value; a present key
     * does not mean a present value.
     */
    Map cache = new ConcurrentHashMap();

    // Guarded by this
    private final Set inProgressKeys = new HashSet();
    private final Function loader;

    public SoftValueCache(Function loader) {
        this.loader = loader;
    }

    /**
     * If the specified key is not already associated with a value (or its value has been collected), computes its
     * value using the loader and enters it into the map. Concurrent requests for the same key wait until the running
     * computation has finished.
     */
    public Object getOrCompute(Object key) {
        SoftReference reference = (SoftReference) cache.get(key);
        if (reference != null) {
            Object value = reference.get();
            if (value != null) {
                return value;
            }
        }

        while (true) {
            Object value;
            synchronized (this) {
                reference = (SoftReference) cache.get(key);
                if (reference != null) {
                    value = reference.get();
                    if (value != null) {
                        return value;
                    }

                    /*
                     * If the reference was partially collected, go ahead and clear it eagerly. Not strictly
                     * necessary, but it's nice to keep things tidy.
                     */
                    cache.remove(key);
                }

                // Another thread is loading this key. Wait for any notifyAll, then recheck the
                // map.
                if (!inProgressKeys.add(key)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    continue;
                }
            }
            // The loader runs outside the lock so other keys load concurrently. The finally clears
            // the in-progress marker even if the loader throws, waking waiters to retry.
            try {
                value = loader.apply(key);
                cache.put(key, new SoftReference<>(value));
                return value;
            } finally {
                synchronized (this) {
                    inProgressKeys.remove(key);
                    notifyAll();
                }
            }
        }
    }

}
