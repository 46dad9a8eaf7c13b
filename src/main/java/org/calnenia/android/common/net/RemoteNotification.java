/*
 * Holds the key/value pairs parsed from one remote notification and turns them into typed values.
 * Localized title, message and link are found by appending a language acronym directly to a fixed
 * key prefix, and a null acronym reads the bare prefix key as the fallback. The id and the
 * validity date are parsed again on each call, and a missing or malformed value gives -1 or null.
 */
package org.calnenia.android.common.net;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A remote notification.
 */
class RemoteNotification {

    private static final String KEY_PREFIX_TITLE = "title";
    private static final String KEY_PREFIX_MESSAGE = "message";
    private static final String KEY_PREFIX_LINK = "link";
    private static final String KEY_ID = "id";
    private static final String KEY_VALIDUNTIL = "validUntil";

    /**
     * ConcurrentHashMap rejects null keys and values, so addData throws NullPointerException on
     * either; a repeated key overwrites the earlier value.
     */
    private final Map<String, String> data = new ConcurrentHashMap<String, String>();

    /**
     * Constructor.
     */
    RemoteNotification() {
    }

    /**
     * Add a key/value pair to this notification.
     * 
     * @param key
     *            key
     * @param value
     *            value
     */
    void addData(final String key, final String value) {
        this.data.put(key, value);
    }

    /**
     * @return id
     */
    public int getId() {
        final String id = this.data.get(KEY_ID);
        if (id == null) {
            return -1;
        }
        // Zero, negative and non-numeric ids all map to -1, e.g. "0" and "abc" give -1 while "42"
        // gives 42, so callers can treat any value below 1 as absent.
        try {
            final int value = Integer.parseInt(id);
            if (value > 0) {
                return value;
            }
            return -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @param acronym
     *            language acronym
     * @return localized link
     */
    String getLink(final String acronym) {
        if (acronym == null) {
            return this.data.get(KEY_PREFIX_LINK);
        }
        // No separator is inserted, so acronym "de" reads the key "linkde"; getMessage and
        // getTitle build their keys the same way.
        return this.data.get(KEY_PREFIX_LINK + acronym);
    }

    /**
     * @param acronym
     *            language acronym
     * @return localized message
     */
    public String getMessage(final String acronym) {
        if (acronym == null) {
            return this.data.get(KEY_PREFIX_MESSAGE);
        }
        return this.data.get(KEY_PREFIX_MESSAGE + acronym);
    }

    /**
     * @param acronym
     *            language acronym
     * @return localized title
     */
    String getTitle(final String acronym) {
        if (acronym == null) {
            return this.data.get(KEY_PREFIX_TITLE);
        }
        return this.data.get(KEY_PREFIX_TITLE + acronym);
    }

    /**
     * @return valid until date or null
     */
    Date getValidityDate() {
        final String validUntil = this.data.get(KEY_VALIDUNTIL);
        if (validUntil == null) {
            return null;
        }
        // The value must be exactly three dot-separated numbers in day, month, year order; any
        // other token count returns null.
        final StringTokenizer st = new StringTokenizer(validUntil, ".");
        if (st.countTokens() != 3) {
            return null;
        }
        final int day, month, year;
        try {
            day = Integer.parseInt(st.nextToken());
            month = Integer.parseInt(st.nextToken());
            year = Integer.parseInt(st.nextToken());
        } catch (NumberFormatException e) {
            return null;
        }
        // Calendar.getInstance() is lenient by default, so out-of-range parts roll over, e.g.
        // month 13 becomes January of the following year.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // Setting the time to the last millisecond of the day keeps the notification valid through
        // the whole given day, because the handler only treats it as expired once this instant is
        // not after the current time.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

}
