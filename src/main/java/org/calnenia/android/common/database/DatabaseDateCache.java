package org.calnenia.android.common.database;

import android.annotation.SuppressLint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A cache for objects of a subclass of {@link IDateProvider}, keyed
 * by the time of their date.
 * </p>
 * <p>
 * The maximum number of objects kept in the cache can be changed
 * with {@link #setMaxSize(int)}, which shrinks the cache right away.
 * Inserting a new value also shrinks the cache if needed.
 * </p>
 * <p>
 * Objects stored in the cache can be retrieved again using
 * their date. Both calls to {@link #add(IDateProvider)} and
 * {@link #get(Date)} reset the last-accessed time of that object.
 * When the cache is too large, entries whose objects were garbage
 * collected are removed first, then the entries with the oldest
 * last-accessed time. The cache only holds weak references to
 * the values.
 * </p>
 * <p>
 * Entries can also be purged manually.
 * </p>
 *
 */
public class DatabaseDateCache<T extends IDateProvider> {

    /**
     * Sperrobjekt für alle Zugriffe auf die Maps des Caches.
     */
    protected static final Object SYNC = new Object();

    /**
     * Das Schlüssel-Werte-Mapping.
     *
     * Achtung: Werte sind nur mit <em>schwachen</em> Referenzen
     * auf die Objekte versehen!!
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Long, WeakReference<T>> objectMap = new HashMap<>();
    /**
     * Speichere die letzte Zugriffszeit, um zu entscheiden, welche Elemente Kandidaten für Replacement sind.
     *
     * Schlüssel ist ein Datum, Wert ist ein Zeitstempel.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Long, Long> timeMap = new HashMap<>();
    /**
     * Die Maximalgröße des Caches, nach der Überprüfung wird der Cache bei Überschreitung wieder
     * auf diese Größe heruntergefahren.
     */
    private int maxSize;

    /**
     * Create new instance with the default maximum size of 10.
     */
    public DatabaseDateCache() {
        // The default skips the check in the other constructor; 10 already meets the minimum of 1.
        maxSize = 10;
    }

    /**
     * Create new instance with the given maximum size.
     *
     * @param maxSize Cache size.
     */
    public DatabaseDateCache(final int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize was invalid");
        }
        this.maxSize = maxSize;
    }

    /**
     * Insert element.
     * Note that each call to add() will call the internal
     * {@link #checkSizeAndShrinkOldestEntries()} method, which shrinks
     * the cache if it exceeds the cache size. Elements without a date
     * are ignored.
     *
     * @param obj Element
     */
    public void add(final T obj) {
        if (obj == null) {
            throw new IllegalArgumentException("obj was null");
        }
        // Objects without a date are silently skipped, so a later get for them returns null.
        if (obj.getDate() == null) {
            return;
        }
        final long dateAsLong = obj.getDate().getTime();
        // One static lock guards both maps of every cache instance, and subclasses take the same
        // lock. Entries are keyed by date in milliseconds, so two objects with the same date
        // replace each other.
        synchronized (SYNC) {
            objectMap.put(Long.valueOf(dateAsLong), new WeakReference<>(obj));
            // Both maps always get the same keys; every add and removal touches both, which the
            // eviction loop below relies on.
            timeMap.put(Long.valueOf(dateAsLong), Long.valueOf(System.currentTimeMillis()));
            checkSizeAndShrinkOldestEntries();
        }
    }

    /**
     * Verminder Größe des Caches auf <em>maxSize</em>, indem zuerst Einträge mit
     * nicht mehr vorhandenen Objekten und dann die ältesten Elemente herausgeworfen werden.
     */
    protected void checkSizeAndShrinkOldestEntries() {
        synchronized (SYNC) {
            // First, rebuild object map if some weak ref has died
            if (objectMap.size() > maxSize) {
                // Keys are collected first and removed afterwards, because removing while
                // iterating the key set would throw ConcurrentModificationException.
                final List<Long> nullTimes = new ArrayList<>();
                for (Long time : objectMap.keySet()) {
                    final WeakReference<T> ref = objectMap.get(time);
                    if (ref == null || ref.get() == null) {
                        nullTimes.add(time);
                    }
                }
                for (Long nullTime : nullTimes) {
                    objectMap.remove(nullTime);
                    timeMap.remove(nullTime);
                }
            }
            // Second, prune the cache if it has more elements than the target
            while (objectMap.size() > maxSize) {
                // For every element too much, find the oldest remaining one and remove it.
                Map.Entry<Long, Long> oldestEntry = null;
                for (Map.Entry<Long, Long> entry : timeMap.entrySet()) {
                    // Strict less-than keeps the first entry found on a tie, and HashMap iteration
                    // order is unspecified.
                    if (oldestEntry == null || entry.getValue().longValue() < oldestEntry.getValue().longValue()) {
                        oldestEntry = entry;
                    }
                }
                // Should not be null, but let's be sure...
                if (oldestEntry != null) {
                    timeMap.remove(oldestEntry.getKey());
                    objectMap.remove(oldestEntry.getKey());
                }
            }
        }
    }

    /**
     * Truncate the cache, that is, remove all elements.
     */
    public void clear() {
        synchronized (SYNC) {
            objectMap.clear();
            timeMap.clear();
        }
    }

    /**
     * Hole eingetragenes Objekt aus Cache.
     *
     * @param date Date identifying the element.
     * @return Retrieved object, or {@code null} if the element
     * was not found (or was removed in the meantime.)
     */
    public T get(final Date date) {
        if (date == null) {
            return null;
        }
        final long dateAsLong = date.getTime();
        synchronized (SYNC) {
            final WeakReference<T> ref = objectMap.get(Long.valueOf(dateAsLong));
            if (ref == null) {
                return null;
            }
            final T result = ref.get();
            // A collected object is dropped here so it stops counting toward the size.
            if (result == null) {
                // Referenced object was garbage collected, remove entries.
                objectMap.remove(Long.valueOf(dateAsLong));
                timeMap.remove(Long.valueOf(dateAsLong));
            } else {
                // A hit refreshes the access time, so objects that are read often survive
                // eviction.
                timeMap.put(Long.valueOf(dateAsLong), Long.valueOf(System.currentTimeMillis()));
            }
            return result;
        }
    }

    /**
     * Liefere die maximale Größe des Caches.
     *
     * @return Cache size.
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Get the number of elements in the Cache.
     *
     * @return Number of entries contained.
     */
    public int getSize() {
        synchronized (SYNC) {
            // Can include entries whose objects were already collected but not yet purged.
            return objectMap.size();
        }
    }

    /**
     * Lösche eingetragenes Objekt aus Cache.
     *
     * @param date Date identifying the element.
     * @return Element prior to removal
     * @see Map#remove(Object)
     */
    public T remove(final Date date) {
        if (date == null) {
            return null;
        }
        final long dateAsLong = date.getTime();
        synchronized (SYNC) {
            timeMap.remove(Long.valueOf(dateAsLong));
            final WeakReference<T> ref = objectMap.remove(Long.valueOf(dateAsLong));
            // Returns null both for unknown dates and for entries whose object was already
            // collected.
            return ref == null ? null : ref.get();
        }
    }

    /**
     * Adjust the cache size against which to check during
     * entry insertion. The cache is shrunk right away if it
     * is larger than the new size.
     *
     * @param maxSize Cache size.
     * @throws IllegalArgumentException if {@code maxSize} was
     *                                  smaller than 1.
     */
    public void setMaxSize(final int maxSize) {
        if (maxSize < 1) {
            throw new IllegalArgumentException("maxSize was invalid");
        }
        this.maxSize = maxSize;
        // Shrinks at once. With 10 entries, 2 of them collected, and a new size of 3, the 2 dead
        // entries go first, then the 5 oldest of the remaining 8.
        checkSizeAndShrinkOldestEntries();
    }

}
