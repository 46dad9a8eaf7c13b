/*
 * Checks the date utility: whole years, months and days between two dates, and the named span that
 * a start and end date form, found directly or put in place of a user-defined span.
 */
package org.calnenia.android.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * Whole years and months between two dates, and the spans found from them.
 */
public class DateUtilTest {

    /**
     * clear() drops the current time of day, so each Date is midnight of that day; months count
     * from zero, as the Calendar constants do.
     */
    private static Date day(final int year, final int month, final int dayOfMonth) {
        final Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        return calendar.getTime();
    }

    @Test
    public void countsWholeYearsAndMonths() {
        // The later date comes first: 5 March 2020 to 10 June 2021 is 1 year, 3 months and 5 days.
        final DateUtil.DateDiff difference = DateUtil.getDateDifference(day(2021, Calendar.JUNE, 10), day(2020, Calendar.MARCH, 5));
        assertEquals(1, difference.getYears());
        assertEquals(3, difference.getMonths());
        assertEquals(5, difference.getDays());
    }

    @Test
    public void findsQuarterAndCalendarYear() {
        final Date start = day(2023, Calendar.JANUARY, 1);
        assertEquals(DateUtil.DateSpans.CALENDAR_QUARTER_YEAR, DateUtil.getOptimalDateSpan(start, day(2023, Calendar.MARCH, 31)));
        assertEquals(DateUtil.DateSpans.CALENDAR_YEAR, DateUtil.getOptimalDateSpan(start, day(2023, Calendar.DECEMBER, 31)));
        assertEquals(DateUtil.DateSpans.CALENDAR_QUARTER_YEAR,
            DateUtil.checkAndFixDateSpan(DateUtil.DateSpans.USER_DEFINED, start, day(2023, Calendar.MARCH, 31)));
    }
}
