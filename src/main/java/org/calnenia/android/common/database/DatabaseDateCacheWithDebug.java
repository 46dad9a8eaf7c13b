package org.calnenia.android.common.database;

import android.util.Log;

import java.util.Date;

/**
 * This class possesses the added functionality of logging some statistics about
 * the efficiency of the cache. It counts hits and misses of look-ups as well as
 * the number of entries removed by shrinking the cache, and writes them to the
 * debug log.
 *
 */
public class DatabaseDateCacheWithDebug<T extends IDateProvider> extends DatabaseDateCache<T>  {

    private static final String TAG = DatabaseDateCacheWithDebug.class.getName();

    private long numHits;
    private long numMisses;
    private long numSkips;

    public DatabaseDateCacheWithDebug() {
        // Intentionally left blank.
    }

    public DatabaseDateCacheWithDebug(final int maxSize) {
        super(maxSize);
    }

    @Override
    protected void checkSizeAndShrinkOldestEntries() {
        // The shared lock is held across both size reads, so the difference counts only entries
        // removed by this shrink, dead references included.
        synchronized (DatabaseDateCache.SYNC) {
            final int oldSize = getSize();
            super.checkSizeAndShrinkOldestEntries();
            // Count the entries removed by shrinking the cache.
            final int skip = oldSize - getSize();
            if (skip > 0) {
                numSkips += skip;
                displayStatistics();
            }
        }
    }

    @Override
    public void clear() {
        // The totals are logged once before the counters reset, so the cleared period's figures
        // remain in the log.
        synchronized (DatabaseDateCache.SYNC) {
            super.clear();
            displayStatistics();
            numMisses = 0;
            numHits = 0;
            numSkips = 0;
        }
    }

    @Override
    public T get(final Date date) {
        // An entry whose object was collected counts as a miss. remove is not counted.
        synchronized (DatabaseDateCache.SYNC) {
            final T result = super.get(date);
            if (result == null) {
                numMisses++;
            } else {
                numHits++;
            }
            displayStatistics();
            return result;
        }
    }

    /**
     * Called on every get and on every shrink that removed entries, so each writes one debug line.
     */
    private void displayStatistics() {
        final StringBuilder msg = new StringBuilder(40);
        msg.append("size = ").append(getSize());
        msg.append(", hit = ").append(numHits);
        msg.append(", miss = ").append(numMisses);
        msg.append(", shrink = ").append(numSkips);
        Log.d(TAG, msg.toString());
    }

}
