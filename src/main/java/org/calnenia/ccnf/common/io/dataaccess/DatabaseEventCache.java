/*
 * Caches Event objects per event type and date as weak references, so the garbage collector can
 * still reclaim them. A second map holds, under the same keys, the time each entry was last added
 * or read. add stores both values and then evicts. get refreshes the timestamp on a hit, or purges
 * the entry if its Event was collected. Eviction first drops collected entries, then removes the
 * oldest timestamps until each type holds at most maxSize entries. Every method that touches the
 * maps locks on one static lock.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.annotation.SuppressLint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventTypes;

/**
 * Event cache.
 * Objects are held as weak references per event type and date. If not needed anymore, the objects on the heap
 * will be recycled by the garbage collector, thus keeping only a small number of recently used instances in memory.
 */
class DatabaseEventCache {

    /**
     * Static, so all instances of this cache share one lock and their operations serialize against
     * each other.
     */
    private static final Object SYNC = new Object();

    /**
     * Outer key is the event type, inner key is DateNoTime.getTime() in milliseconds; the weak
     * value lets an unused Event be collected while its key stays until purged.
     */
    private final Map<EventTypes, Map<Long, WeakReference<Event>>> objectMap
        = new ConcurrentHashMap<>();

    /**
     * Same keys as objectMap; the value is System.currentTimeMillis() of the last add or
     * successful get, and the smallest value is evicted first.
     */
    private final Map<EventTypes, Map<Long, Long>> timeMap = new ConcurrentHashMap<>();

    /**
     * Limit applies to each event type separately, so the total held can reach maxSize times the
     * number of types.
     */
    private int maxSize;

    DatabaseEventCache() {
        // Default of 10 entries per event type.
        this(10);
    }

    /**
     * @param maxSize
     *            max number of instances to hold in memory per event type; needs to be at least 1.
     */
    DatabaseEventCache(final int maxSize) {
        super();
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize was invalid");
        }
        this.maxSize = maxSize;
    }

    @SuppressLint("UseSparseArrays")
    public void add(final Event event) {
        // Keys the entry by the event's own date.
        this.add(event.getDate(), event);
    }

    @SuppressLint("UseSparseArrays")
    public void add(final DateNoTime date,
            final Event event) {
        // The date argument, not event.getDate(), decides the key, and a second add for the same
        // type and date replaces the earlier reference and timestamp.
        final EventTypes type = event.getType();
        synchronized (SYNC) {
            this.objectMap.computeIfAbsent(type, t -> new HashMap<>())
                    .put(date.getTime(), new WeakReference<>(event));
            this.timeMap.computeIfAbsent(type, t -> new HashMap<>())
                    .put(date.getTime(), System.currentTimeMillis());
            // Shrinking scans every event type, not only the one just added.
            this.checkSizeAndShrinkOldestEntries();
        }
    }

    /**
     * Works in two passes per type. First, only when over the limit, entries whose referent is
     * gone are dropped from both maps. Then, while still over the limit, the entry with the lowest
     * timestamp is removed. Example: maxSize 2 with live entries stamped 100, 200 and 300 removes
     * the 100 entry. On equal timestamps, whichever of them the HashMap yields first is removed.
     */
    private void checkSizeAndShrinkOldestEntries() {
        synchronized (SYNC) {
            for (final EventTypes type : this.objectMap.keySet()) {
                final Map<Long, WeakReference<Event>> objectMap = this.objectMap.get(type);
                final Map<Long, Long> timeMap = this.timeMap.get(type);
                if (objectMap != null) {
                    if (objectMap.size() > this.maxSize) {
                        final List<Long> obsoleteEntryIds = new ArrayList<>();
                        for (final Long id : objectMap.keySet()) {
                            final WeakReference<Event> ref = objectMap.get(id);
                            // A cleared weak reference means the Event was collected, so the key
                            // holds nothing usable.
                            if (ref == null || ref.get() == null) {
                                obsoleteEntryIds.add(id);
                            }
                        }
                        for (final Long oldId : obsoleteEntryIds) {
                            objectMap.remove(oldId);
                            if (timeMap != null) {
                                timeMap.remove(oldId);
                            }
                        }
                    }
                    if (timeMap != null) {
                        // Each pass removes exactly one entry, so the loop repeats until the size
                        // reaches maxSize.
                        while (objectMap.size() > this.maxSize) {
                            Entry<Long, Long> oldest = null;
                            for (final Entry<Long, Long> entry : timeMap.entrySet()) {
                                if ((oldest == null) || (entry.getValue() < oldest.getValue())) {
                                    oldest = entry;
                                }
                            }
                            if (oldest != null) {
                                timeMap.remove(oldest.getKey());
                                objectMap.remove(oldest.getKey());
                            }
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void clear() {
        synchronized (SYNC) {
            // Drops every event type at once, together with its timestamps.
            this.objectMap.clear();
            this.timeMap.clear();
        }
    }

    @SuppressLint("UseSparseArrays")
    public Event get(final DateNoTime date,
            final EventTypes type) {
        synchronized (SYNC) {
            final Map<Long, WeakReference<Event>> objectMap = this.objectMap.get(type);
            if (objectMap != null) {
                // Lookup uses the millisecond value, so two DateNoTime instances with equal
                // getTime() find the same entry.
                final long dateTime = date.getTime();
                final WeakReference<Event> result = objectMap.get(dateTime);
                if (result != null) {
                    final Map<Long, Long> timeMap = this.timeMap.computeIfAbsent(type, t -> new HashMap<>());
                    Event resultEvent = result.get();
                    // Referent already collected: both maps lose the key and null is returned, the
                    // same as a miss.
                    if (resultEvent == null) {
                        objectMap.remove(dateTime);
                        timeMap.remove(dateTime);
                    } else {
                        // A hit refreshes the timestamp, so recently read entries survive eviction
                        // longer.
                        timeMap.put(dateTime, System.currentTimeMillis());
                    }
                    return resultEvent;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    public int getMaxSize() {
        return this.maxSize;
    }

    /**
     * Counts keys, including entries whose Event was collected but not yet purged.
     */
    public int getSize() {
        int result = 0;
        synchronized (SYNC) {
            for (final Map<Long, WeakReference<Event>> map : this.objectMap.values()) {
                result += map.size();
            }
        }
        return result;
    }

    public Event remove(final DateNoTime date,
            final EventTypes type) {
        final long dateTime = date.getTime();
        final WeakReference<Event> result;
        synchronized (SYNC) {
            final Map<Long, Long> timeMap = this.timeMap.get(type);
            if (timeMap != null) {
                timeMap.remove(dateTime);
            }
            final Map<Long, WeakReference<Event>> objectMap = this.objectMap.get(type);
            result = objectMap == null ? null : objectMap.remove(dateTime);
        }
        // The referent is read after the lock is released and may be null if the Event was
        // collected or the key was absent.
        return result == null ? null : result.get();
    }

    public void setMaxSize(final int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize was invalid");
        }
        this.maxSize = maxSize;
        // Lowering the limit evicts at once across all types.
        this.checkSizeAndShrinkOldestEntries();
    }

}
