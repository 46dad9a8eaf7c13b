package org.calnenia.android.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Counts calendar days in the time zone taken by {@link #init()}.
 */
public final class DateUtils {

    private static TimeZone timeZone = TimeZone.getDefault();

    private DateUtils() {
    }

    /**
     * Takes the current default time zone of the device.
     */
    public static void init() {
        timeZone = TimeZone.getDefault();
    }

    /**
     * The number of calendar days from the day of start to the day of end (negative if end lies
     * before start).
     */
    public static long daysBetween(final Date start, final Date end) {
        final Calendar from = Calendar.getInstance(timeZone);
        from.setTime(start);
        final Calendar to = Calendar.getInstance(timeZone);
        to.setTime(end);
        final long fromDay = (from.getTimeInMillis() + from.get(Calendar.ZONE_OFFSET) + from.get(Calendar.DST_OFFSET))
                / android.text.format.DateUtils.DAY_IN_MILLIS;
        final long toDay = (to.getTimeInMillis() + to.get(Calendar.ZONE_OFFSET) + to.get(Calendar.DST_OFFSET))
                / android.text.format.DateUtils.DAY_IN_MILLIS;
        return toDay - fromDay;
    }
}
