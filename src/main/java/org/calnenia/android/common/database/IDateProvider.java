package org.calnenia.android.common.database;

import java.util.Date;

/**
 * Proxy for a database bean that internally holds
 * a {@linkplain Date date} in a field.
 *
 */
public interface IDateProvider {

    /**
     * May return null; DatabaseDateCache.add then ignores the object.
     */
    Date getDate();

}
