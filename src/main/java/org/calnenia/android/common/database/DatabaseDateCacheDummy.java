package org.calnenia.android.common.database;

import java.util.Date;

/**
 * <p>
 * This is the blind version of a cache. It will not cache anything,
 * and all read operations will return {@code null}.
 * </p>
 *
 */
public class DatabaseDateCacheDummy<T extends IDateProvider> extends DatabaseDateCache<T>  {

    public DatabaseDateCacheDummy() {
        // 1 is the smallest size the parent accepts; since nothing is ever stored, the value has
        // no effect.
        super(1);
    }

    @Override
    public void add(final T obj) {
        // Nothing
    }

    @Override
    public void clear() {
        // Nothing
    }

    @Override
    public T get(final Date date) {
        return null;
    }

    @Override
    public T remove(final Date date) {
        return null;
    }

    /**
     * getSize and getMaxSize are inherited; the size stays 0 because add never stores anything.
     */
    @Override
    protected void checkSizeAndShrinkOldestEntries() {
        // Nothing
    }

}
