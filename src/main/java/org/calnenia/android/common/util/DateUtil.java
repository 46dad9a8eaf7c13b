/*
 * Calendar arithmetic for date ranges: it classifies a start/end pair as one of the DateSpans
 * values, shifts a range one span forward or back, counts calendar days between dates and
 * overlaps, and compares dates while ignoring the year or the time of day. The range methods build
 * on two primitives. getDateDifference(Date, Date) splits a gap into years, months and days, and
 * getDateDifferenceInDays counts calendar days by day-of-year. The shifting methods take a fixed
 * step from getDateDifference(DateSpans, ...), while checkAndFixDateSpan and getOptimalDateSpan
 * test that split and the inclusive day count against month, quarter and year lengths. No state is
 * kept between calls, and calendar fields are read through Calendar.getInstance(), so results
 * follow the default time zone and locale.
 */
package org.calnenia.android.common.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class DateUtil {

	/**
	 * Kinds of date range: CALENDAR_* values align to calendar units and *_DAYS values are fixed
	 * day counts. ALL_VALUES and USER_DEFINED have no fixed step, so getDateDifference(DateSpans,
	 * ...) derives theirs from the range's own inclusive day count.
	 */
	public enum DateSpans {
		ONE_DAY,
		CALENDAR_WEEK, // first day of the week to last day of the week
		SEVEN_DAYS, // starting from the consulting day on
		FOURTEEN_DAYS, // starting from the consulting day on
		CALENDAR_MONTH, // first day (0:00:00.000) to last day (through 23:59:59.999)
		THIRTY_DAYS, // starting from the consulting day on
		CALENDAR_QUARTER_YEAR, // first hour of first day of quarter-year to last hour of last day of quarter-year
		NINETY_DAYS, // starting from the consulting day on
		ONEHUNDREDEIGHTY_DAYS, // starting from the consulting day on
		CALENDAR_YEAR, // first day (0:00:00.000) to last day (through 23:59:59.999)
		THREEHUNDREDSIXTYFIVE_DAYS, // starting from the consulting day on
		ALL_VALUES,
		/**
		 * Returned by both classifiers when no other value fits the range.
		 */
		USER_DEFINED,
	}

	/**
	 * Computed in int arithmetic as 86,400,000, which fits in an int, then widened to long; it is
	 * a fixed length and does not follow days shortened or lengthened by daylight saving.
	 */
	public static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

	/**
	 * Offset of the default time zone from UTC in milliseconds at the given instant, so daylight
	 * saving in effect then is included; a null date is rejected by getTimezoneOffset.
	 */
	public static int getCurrentTimezoneOffset(Date date) {
		return getTimezoneOffset(TimeZone.getDefault(), date);
	}

	/**
	 * Null is checked here because date.toDate() runs before getTimezoneOffset could reject it.
	 */
	public static int getCurrentTimezoneOffset(DateNoMilliseconds date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		return getTimezoneOffset(TimeZone.getDefault(), date.toDate());
	}

	public static int getCurrentTimezoneOffset(DateNoTime date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		return getTimezoneOffset(TimeZone.getDefault(), date.toDate());
	}

	/**
	 * Keeps the calendar day of dateForDay and takes the hour, minute and second of
	 * dateForHourMinuteSecond, both read in the default time zone; a day of 5 March 08:00:00 and a
	 * time of 17:45:30 give 5 March 17:45:30.
	 */
	public static DateNoMilliseconds adjustDateForTime(DateNoMilliseconds dateForDay, DateNoMilliseconds dateForHourMinuteSecond) {
		if (dateForDay == null) {
			throw new IllegalArgumentException("dateForDay was null");
		}
		if (dateForHourMinuteSecond == null) {
			throw new IllegalArgumentException("dateForHourMinuteSecond was null");
		}
		Calendar calForTime = Calendar.getInstance();
		calForTime.setTime(dateForHourMinuteSecond.toDate());
		Calendar calForDay = Calendar.getInstance();
		calForDay.setTime(dateForDay.toDate());
		// Only these three fields are copied, so the millisecond field keeps whatever dateForDay
		// had.
		calForDay.set(Calendar.HOUR_OF_DAY, calForTime.get(Calendar.HOUR_OF_DAY));
		calForDay.set(Calendar.MINUTE, calForTime.get(Calendar.MINUTE));
		calForDay.set(Calendar.SECOND, calForTime.get(Calendar.SECOND));
		return new DateNoMilliseconds(calForDay.getTime());
	}

	/**
	 * Moves a range one span forward: the start moves by the span's step, and the end either moves
	 * by the same step or, for calendar-aligned spans, is rebuilt from the new start. For
	 * SEVEN_DAYS, 4 to 10 March becomes 11 to 17 March; for USER_DEFINED, 1 to 5 March has a 5-day
	 * step and becomes 6 to 10 March.
	 */
	public static Pair<Date, Date> calculateNextDates(DateSpans dateSpan, Date startDate, Date endDate) {
		if (dateSpan == null) {
			throw new IllegalArgumentException("dateSpan was null");
		}
		if (startDate == null) {
			throw new IllegalArgumentException("startDate was null");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("endDate was null");
		}
		final DateDiff difference = getDateDifference(dateSpan, startDate, endDate);
		final Calendar calForNewStartIte = Calendar.getInstance();
		calForNewStartIte.setTime(startDate);
		final Calendar calForNewEndIte = Calendar.getInstance();
		calForNewEndIte.setTime(endDate);
		// The step from getDateDifference(DateSpans, ...) is never negative, so zero fields are
		// just skipped; years are added before months and months before days.
		if (difference.getYears() > 0) {
			calForNewStartIte.add(Calendar.YEAR, difference.getYears());
		}
		if (difference.getMonths() > 0) {
			calForNewStartIte.add(Calendar.MONTH, difference.getMonths());
		}
		if (difference.getDays() > 0) {
			calForNewStartIte.add(Calendar.DATE, difference.getDays());
		}
		// Calendar spans rebuild the end as new start plus one unit minus one day, so the range
		// ends on the last day of its month, quarter or year. Moving the end instead would drift:
		// 1 to 29 February 2024 moves to start 1 March and ends 31 March, whereas 29 February plus
		// one month gives 29 March.
		switch (dateSpan) {
			case CALENDAR_MONTH:
				calForNewEndIte.setTimeInMillis(calForNewStartIte.getTimeInMillis());
				calForNewEndIte.add(Calendar.MONTH, 1);
				calForNewEndIte.add(Calendar.DATE, -1);
				break;
			case CALENDAR_QUARTER_YEAR:
				calForNewEndIte.setTimeInMillis(calForNewStartIte.getTimeInMillis());
				calForNewEndIte.add(Calendar.MONTH, 3);
				calForNewEndIte.add(Calendar.DATE, -1);
				break;
			case CALENDAR_YEAR:
				calForNewEndIte.setTimeInMillis(calForNewStartIte.getTimeInMillis());
				calForNewEndIte.add(Calendar.YEAR, 1);
				calForNewEndIte.add(Calendar.DATE, -1);
				break;
			// Fixed-day and user-defined spans keep their length by moving the end by the same
			// step as the start.
			default:
				if (difference.getYears() > 0) {
					calForNewEndIte.add(Calendar.YEAR, difference.getYears());
				}
				if (difference.getMonths() > 0) {
					calForNewEndIte.add(Calendar.MONTH, difference.getMonths());
				}
				if (difference.getDays() > 0) {
					calForNewEndIte.add(Calendar.DATE, difference.getDays());
				}
				break;
		}
		return new Pair<>(calForNewStartIte.getTime(), calForNewEndIte.getTime());
	}

	/**
	 * Mirror of calculateNextDates with the start moved back by the span's step. For
	 * CALENDAR_MONTH, 1 to 30 April becomes 1 to 31 March, because the end is rebuilt from the new
	 * start; moving 30 April back a month would give 30 March.
	 */
	public static Pair<Date, Date> calculatePreviousDates(DateSpans dateSpan, Date startDate, Date endDate) {
		if (dateSpan == null) {
			throw new IllegalArgumentException("dateSpan was null");
		}
		if (startDate == null) {
			throw new IllegalArgumentException("startDate was null");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("endDate was null");
		}
		final DateDiff difference = getDateDifference(dateSpan, startDate, endDate);
		final Calendar calForNewStartIte = Calendar.getInstance();
		calForNewStartIte.setTime(startDate);
		final Calendar calForNewEndIte = Calendar.getInstance();
		calForNewEndIte.setTime(endDate);
		if (difference.getYears() > 0) {
			calForNewStartIte.add(Calendar.YEAR, -difference.getYears());
		}
		if (difference.getMonths() > 0) {
			calForNewStartIte.add(Calendar.MONTH, -difference.getMonths());
		}
		if (difference.getDays() > 0) {
			calForNewStartIte.add(Calendar.DATE, -difference.getDays());
		}
		switch (dateSpan) {
			case CALENDAR_MONTH:
				calForNewEndIte.setTimeInMillis(calForNewStartIte.getTimeInMillis());
				calForNewEndIte.add(Calendar.MONTH, 1);
				calForNewEndIte.add(Calendar.DATE, -1);
				break;
			case CALENDAR_QUARTER_YEAR:
				calForNewEndIte.setTimeInMillis(calForNewStartIte.getTimeInMillis());
				calForNewEndIte.add(Calendar.MONTH, 3);
				calForNewEndIte.add(Calendar.DATE, -1);
				break;
			case CALENDAR_YEAR:
				calForNewEndIte.setTimeInMillis(calForNewStartIte.getTimeInMillis());
				calForNewEndIte.add(Calendar.YEAR, 1);
				calForNewEndIte.add(Calendar.DATE, -1);
				break;
			// Other spans move the end back by the same step, keeping the range length.
			default:
				if (difference.getYears() > 0) {
					calForNewEndIte.add(Calendar.YEAR, -difference.getYears());
				}
				if (difference.getMonths() > 0) {
					calForNewEndIte.add(Calendar.MONTH, -difference.getMonths());
				}
				if (difference.getDays() > 0) {
					calForNewEndIte.add(Calendar.DATE, -difference.getDays());
				}
				break;
		}
		return new Pair<>(calForNewStartIte.getTime(), calForNewEndIte.getTime());
	}

	/**
	 * @param dateSpan may not be null
	 * @param startDate may not be null
	 * @param endDate may not be null
	 * @return a date span that matches the difference between the start and end date, if such does not
	 * exist <code>USER_DEFINED</code>
	 */
	public static DateSpans checkAndFixDateSpan(DateSpans dateSpan, Date startDate, Date endDate) {
		if (dateSpan == null) {
			throw new IllegalArgumentException("dateSpan was null");
		}
		if (startDate == null) {
			throw new IllegalArgumentException("startDate was null");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("endDate was null");
		}
		// Called with start first, so isNegative is true when start is earlier than end, and the
		// fields hold the size of the gap from start to end.
		final DateDiff difference = getDateDifference(startDate, endDate);
		// A non-negative result means start is not earlier than end; equal instants pass and
		// become ONE_DAY below, while a later start throws.
		if (!difference.isNegative() && !startDate.equals(endDate)) {
			throw new IllegalArgumentException("start date has to be equal or smaller than end date");
		}
		// Zero in every field means the same calendar day, for example 08:00 and 18:00 of one day.
		if ((difference.getDays() == 0) && (difference.getMonths() == 0) && (difference.getYears() == 0)) {
			return DateSpans.ONE_DAY;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		// A split of six days is seven calendar days inclusive. A caller's SEVEN_DAYS is kept;
		// otherwise a start on the locale's first weekday gives CALENDAR_WEEK and any other start
		// SEVEN_DAYS.
		if ((difference.getDays() == 6) && (difference.getMonths() == 0) && (difference.getYears() == 0)) {
			if (DateSpans.SEVEN_DAYS.equals(dateSpan)) {
				return dateSpan;
			}
			if (calendar.getFirstDayOfWeek() == calendar.get(Calendar.DAY_OF_WEEK)) {
				return DateSpans.CALENDAR_WEEK;
			}
			return DateSpans.SEVEN_DAYS;
		}
		// Whole-month test for a start on the 1st with no whole months: the day part must be the
		// month length minus one, that is 27 or 28 for February by leap year, 29 for 30-day months
		// and 30 for 31-day months; 1 to 30 April splits into 0 months and 29 days.
		if ((calendar.get(Calendar.DAY_OF_MONTH) == 1) && (difference.getMonths() == 0) && (difference.getYears() == 0)) {
			if (calendar.get(Calendar.MONTH) == Calendar.FEBRUARY) {
				GregorianCalendar tempCal = new GregorianCalendar();
				boolean leapYear = tempCal.isLeapYear(calendar.get(Calendar.YEAR));
				if ((difference.getDays() == 27) && !leapYear) {
					return DateSpans.CALENDAR_MONTH;
				}
				if ((difference.getDays() == 28) && leapYear) {
					return DateSpans.CALENDAR_MONTH;
				}
			}
			if ((difference.getDays() == 29)
					&& ((calendar.get(Calendar.MONTH) == Calendar.APRIL)
					|| (calendar.get(Calendar.MONTH) == Calendar.JUNE)
					|| (calendar.get(Calendar.MONTH) == Calendar.SEPTEMBER)
					|| (calendar.get(Calendar.MONTH) == Calendar.NOVEMBER))) {
				// Ranges over April, June, September or November are exactly 30 days, so a
				// caller's THIRTY_DAYS is kept instead of CALENDAR_MONTH.
				if (DateSpans.THIRTY_DAYS.equals(dateSpan)) {
					return dateSpan;
				}
				return DateSpans.CALENDAR_MONTH;
			}
			if ((difference.getDays() == 30)
					&& ((calendar.get(Calendar.MONTH) == Calendar.JANUARY)
					|| (calendar.get(Calendar.MONTH) == Calendar.MARCH)
					|| (calendar.get(Calendar.MONTH) == Calendar.MAY)
					|| (calendar.get(Calendar.MONTH) == Calendar.JULY)
					|| (calendar.get(Calendar.MONTH) == Calendar.AUGUST)
					|| (calendar.get(Calendar.MONTH) == Calendar.OCTOBER)
					|| (calendar.get(Calendar.MONTH) == Calendar.DECEMBER))) {
				return DateSpans.CALENDAR_MONTH;
			}
		}
		// Quarter test on a start on the 1st with two whole months, confirmed by the inclusive day
		// count: 1 January to 31 March splits into 2 months and 30 days and counts 89 + 1 = 90
		// days in a non-leap year, 91 in a leap year.
		if ((calendar.get(Calendar.DAY_OF_MONTH) == 1) && (difference.getMonths() == 2) && (difference.getYears() == 0)) {
			final int days = getDateDifferenceInDays(startDate, endDate) + 1;
			if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
				GregorianCalendar tempCal = new GregorianCalendar();
				boolean leapYear = tempCal.isLeapYear(calendar.get(Calendar.YEAR));
				// A non-leap first quarter is also exactly 90 days, so a caller's NINETY_DAYS is
				// kept.
				if (!leapYear && (days == 90)) {
					if (DateSpans.NINETY_DAYS.equals(dateSpan)) {
						return dateSpan;
					}
					return DateSpans.CALENDAR_QUARTER_YEAR;
				}
				if (leapYear && (days == 91)) {
					return DateSpans.CALENDAR_QUARTER_YEAR;
				}
			}
			// The other quarters have fixed lengths: 91 days from April, 92 from July and from
			// October.
			if ((calendar.get(Calendar.MONTH) == Calendar.APRIL) && (days == 91)) {
				return DateSpans.CALENDAR_QUARTER_YEAR;
			}
			if ((calendar.get(Calendar.MONTH) == Calendar.JULY) && (days == 92)) {
				return DateSpans.CALENDAR_QUARTER_YEAR;
			}
			if ((calendar.get(Calendar.MONTH) == Calendar.OCTOBER) && (days == 92)) {
				return DateSpans.CALENDAR_QUARTER_YEAR;
			}
		}
		// A 1 January start with five whole months maps to ONEHUNDREDEIGHTY_DAYS only at these
		// counts; other counts fall through to the day-count checks below.
		if ((calendar.get(Calendar.DAY_OF_MONTH) == 1) && (difference.getMonths() == 5) && (difference.getYears() == 0)) {
			final int days = getDateDifferenceInDays(startDate, endDate) + 1;
			if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
				GregorianCalendar tempCal = new GregorianCalendar();
				boolean leapYear = tempCal.isLeapYear(calendar.get(Calendar.YEAR));
				if ((days == 180) && !leapYear) {
					return DateSpans.ONEHUNDREDEIGHTY_DAYS;
				}
				if ((days == 181) && leapYear) {
					return DateSpans.ONEHUNDREDEIGHTY_DAYS;
				}
			}
		}
		// Whole-year test: 1 January through 31 December splits into 11 months and 30 days and
		// counts 365 or 366 days; in a non-leap year THREEHUNDREDSIXTYFIVE_DAYS also fits, so a
		// caller's choice of it is kept.
		if ((calendar.get(Calendar.DAY_OF_MONTH) == 1) && (calendar.get(Calendar.MONTH) == Calendar.JANUARY)
				&& (difference.getMonths() == 11) && (difference.getYears() == 0)) {
			final int days = getDateDifferenceInDays(startDate, endDate) + 1;
			GregorianCalendar tempCal = new GregorianCalendar();
			boolean leapYear = tempCal.isLeapYear(calendar.get(Calendar.YEAR));
			if (!leapYear && (days == 365)) {
				if (DateSpans.THREEHUNDREDSIXTYFIVE_DAYS.equals(dateSpan)) {
					return dateSpan;
				}
				return DateSpans.CALENDAR_YEAR;
			}
			if (leapYear && (days == 366)) {
				return DateSpans.CALENDAR_YEAR;
			}
		}
		// Fallback on the inclusive day count, where a 13-day difference means 14 days; any count
		// not listed gives USER_DEFINED.
		final int days = getDateDifferenceInDays(startDate, endDate) + 1;
		if (days == 14) {
			return DateSpans.FOURTEEN_DAYS;
		}
		if (days == 30) {
			return DateSpans.THIRTY_DAYS;
		}
		if (days == 90) {
			return DateSpans.NINETY_DAYS;
		}
		if (days == 180) {
			return DateSpans.ONEHUNDREDEIGHTY_DAYS;
		}
		if (days == 365) {
			return DateSpans.THREEHUNDREDSIXTYFIVE_DAYS;
		}
		return DateSpans.USER_DEFINED;
	}

	/**
	 * Collapses a list of days into start/end pairs, one per run of consecutive days. A run breaks
	 * where neighbours in list order are more than one calendar day apart, measured without sign;
	 * a repeated day has a gap of 0 and stays in its run. Example: 1, 2, 3, 7, 8 March give 1, 3,
	 * 7, 8 March, and a single date gives that date twice.
	 */
	public static List<DateNoTime> convertDateListToStartEndDates(List<DateNoTime> dates) {
		List<DateNoTime> resultList = new ArrayList<>();
		// An empty list gives an empty list; a null list fails on isEmpty.
		if (dates.isEmpty()) {
			return resultList;
		}
		DateNoTime lastDate = null;
		for (DateNoTime date : dates) {
			if (lastDate == null) {
				resultList.add(date);
			} else if (getDateDifferenceInDays(lastDate.toDate(), date.toDate()) > 1) {
				// Closes the previous run at lastDate and opens a new one at date.
				resultList.add(lastDate);
				resultList.add(date);
			}
			lastDate = date;
		}
		// Closes the last run, which the loop always leaves open.
		resultList.add(lastDate);
		return resultList;
	}

	/**
	 * Splits the gap between two instants into non-negative whole years, whole months and
	 * remaining days, flagging isNegative when date1 is earlier. The later date goes into
	 * calendar1; the earlier into calendar2, which is stepped toward calendar1 as it is counted.
	 * Example: 31 January to 15 March 2023 counts 1 day to 1 February, 1 whole month to 1 March,
	 * and days 15 - 1 + 1 = 15, giving 0 years, 1 month, 15 days.
	 */
	public static DateDiff getDateDifference(Date date1, Date date2) {
		if (date1 == null) {
			throw new IllegalArgumentException("date1 was null");
		}
		if (date2 == null) {
			throw new IllegalArgumentException("date2 was null");
		}
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		// the difference is marked as negative, if date1 is before date2
		boolean negIfnot = false;
		if (date1.before(date2)) {
			calendar1.setTimeInMillis(date2.getTime());
			calendar2.setTimeInMillis(date1.getTime());
			negIfnot = true;
		} else {
			calendar1.setTimeInMillis(date1.getTime());
			calendar2.setTimeInMillis(date2.getTime());
		}
		int years = 0;
		int months = 0;
		int days = 0;
		// Within one month only the day-of-month difference counts; the time of day plays no part
		// here.
		if ((calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR))
				&& (calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH))) {
			days = calendar1.get(Calendar.DAY_OF_MONTH) - calendar2.get(Calendar.DAY_OF_MONTH);
		} else {
			final int diffYears;
			final int diffMonths;
			final int diffDays;
			int leftDaysInCalendarMonth = 0;
			int wholeMonthsAfterStartDay = 0;
			int wholeYearsAfterStartYear = 0;
			final int startDayOfMonth = calendar2.get(Calendar.DAY_OF_MONTH);
			final int currentDayOfMonth = calendar1.get(Calendar.DAY_OF_MONTH);
			// How many days are left until first day of the next month?
			if (currentDayOfMonth < startDayOfMonth) {
				// Stepping to the 1st of the next month can roll the year over: from 20 December
				// 2022 to 5 January 2023 it counts 12 days, leaves calendar2 at 1 January 2023,
				// skips both loops below and yields 5 - 1 + 12 = 16 days.
				final int startMonth = calendar2.get(Calendar.MONTH);
				while (startMonth == calendar2.get(Calendar.MONTH)) {
					leftDaysInCalendarMonth++;
					calendar2.add(Calendar.DATE, 1);
				}
			}
			// How many whole years after start year?
			if (calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)) {
				// This loop counts added years in wholeYearsAfterStartYear; the step that passes
				// calendar1 is undone, count and all, before the loop ends, so calendar2 is left
				// not after calendar1.
				while (true) {
					wholeYearsAfterStartYear++;
					calendar2.add(Calendar.YEAR, 1);
					if (calendar1.before(calendar2)) {
						calendar2.add(Calendar.YEAR, -1);
						wholeYearsAfterStartYear--;
						break;
					}
				}
			}
			// How many whole months after start month?
			if (calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH)) {
				// Same add-and-undo pattern as the year loop, counting months; before() compares
				// full instants, so the time of day can decide whether the last month counts.
				while (true) {
					wholeMonthsAfterStartDay++;
					calendar2.add(Calendar.MONTH, 1);
					if (calendar1.before(calendar2)) {
						calendar2.add(Calendar.MONTH, -1);
						wholeMonthsAfterStartDay--;
						break;
					}
				}
			}
			// When the later day-of-month is below the start day, the result is the days stepped
			// to the 1st plus the days since the 1st; otherwise it is the plain day-of-month
			// difference.
			if (calendar1.get(Calendar.DAY_OF_MONTH) < startDayOfMonth) {
				diffDays = calendar1.get(Calendar.DAY_OF_MONTH) - 1 + leftDaysInCalendarMonth;
			} else {
				diffDays = calendar1.get(Calendar.DAY_OF_MONTH) - startDayOfMonth;
			}
			diffMonths = wholeMonthsAfterStartDay;
			diffYears = wholeYearsAfterStartYear;
			years = diffYears;
			months = diffMonths;
			days = diffDays;
		}
		return new DateDiff(years, months, days, negIfnot);
	}

	/**
	 * @param dateSpan may not be null
	 * @param startDate may not be null
	 * @param endDate may not be null
	 */
	public static DateDiff getDateDifference(DateSpans dateSpan, Date startDate, Date endDate) {
		if (dateSpan == null) {
			throw new IllegalArgumentException("dateSpan was null");
		}
		if (startDate == null) {
			throw new IllegalArgumentException("startDate was null");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("endDate was null");
		}
		DateDiff difference;
		// Calendar spans use months or years so Calendar.add applies true month and year lengths;
		// the other spans are fixed day counts.
		switch (dateSpan) {
			case CALENDAR_MONTH:
				difference = new DateDiff(0, 1, 0, false);
				break;
			case CALENDAR_QUARTER_YEAR:
				difference = new DateDiff(0, 3, 0, false);
				break;
			case CALENDAR_YEAR:
				difference = new DateDiff(1, 0, 0, false);
				break;
			case ONE_DAY:
				difference = new DateDiff(0, 0, 1, false);
				break;
			case CALENDAR_WEEK:
				difference = new DateDiff(0, 0, 7, false);
				break;
			case SEVEN_DAYS:
				difference = new DateDiff(0, 0, 7, false);
				break;
			case FOURTEEN_DAYS:
				difference = new DateDiff(0, 0, 14, false);
				break;
			case THIRTY_DAYS:
				difference = new DateDiff(0, 0, 30, false);
				break;
			case NINETY_DAYS:
				difference = new DateDiff(0, 0, 90, false);
				break;
			case ONEHUNDREDEIGHTY_DAYS:
				difference = new DateDiff(0, 0, 180, false);
				break;
			case THREEHUNDREDSIXTYFIVE_DAYS:
				difference = new DateDiff(0, 0, 365, false);
				break;
			default:
				// ALL_VALUES and USER_DEFINED step by the range's inclusive day count, so 1 to 5
				// March gives 4 + 1 = 5 days and the next range starts right after the current
				// end.
				difference = new DateDiff(0, 0, getDateDifferenceInDays(startDate, endDate) + 1, false);
				break;
		}
		return difference;
	}

	private DateUtil() {
		// NOP (Utility class)
	}

	/**
	 * This method calculates only accurate difference for day, month, and year!
	 */
	public static int getDateDifferenceInDays(Date date1, Date date2) {
		if (date1 == null) {
			throw new IllegalArgumentException("date1 was null");
		}
		if (date2 == null) {
			throw new IllegalArgumentException("date2 was null");
		}
		// Only the same object short-circuits; equal but distinct dates reach the same 0 through
		// the computation below.
		if (date1 == date2) {
			return 0;
		}
		// The result is unsigned, with the later date in calendar1. Only year and day-of-year are
		// read, so the time of day plays no part: 23:59 and 00:01 the next day are 1 apart.
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		if (date1.before(date2)) {
			calendar1.setTime(date2);
			calendar2.setTime(date1);
		} else {
			calendar1.setTime(date1);
			calendar2.setTime(date2);
		}
		int diffDays = 0;
		if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
			diffDays = calendar1.get(Calendar.DAY_OF_YEAR) - calendar2.get(Calendar.DAY_OF_YEAR);
		} else {
			// days1 is read before the loop because the loop moves calendar1 back year by year,
			// adding the length of each year it lands in. Example: 30 December 2023 to 2 January
			// 2024 gives 365 - 364 + 2 = 3.
			int days1 = calendar1.get(Calendar.DAY_OF_YEAR);
			while (calendar1.get(Calendar.YEAR) > calendar2.get(Calendar.YEAR)) {
				calendar1.add(Calendar.YEAR, -1);
				diffDays += calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			int days2 = calendar2.get(Calendar.DAY_OF_YEAR);
			diffDays = diffDays - days2 + days1;
		}
		return diffDays;
	}

	/**
	 * @return 0, if dates are identical, otherwise the smallest day difference between both dates ignoring the year
	 */
	public static int getDateDifferenceInDaysIgnoreYear(Date date1, Date date2) {
		// Both dates are put into date1's year; if they are then 183 or more days apart, one moves
		// a year forward so the gap across the year end is measured too. In a non-leap year, 30
		// December and 2 January are first 362 days apart, then 3, and 3 is returned.
		if (date1 == date2) {
			return 0;
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		c2.set(Calendar.YEAR, c1.get(Calendar.YEAR));
		int difference = getDateDifferenceInDays(c1.getTime(), c2.getTime());
		if (difference < 183) {
			return difference;
		}
		// The earlier calendar moves forward a year, bringing it across the year end next to the
		// other.
		if (c2.before(c1)) {
			c2.add(Calendar.YEAR, 1);
		} else {
			c1.add(Calendar.YEAR, 1);
		}
		int difference2 = getDateDifferenceInDays(c1.getTime(), c2.getTime());
		return Math.min(difference, difference2);
	}

	/**
	 * The instant 0 milliseconds after the epoch, 1 January 1970 00:00 UTC.
	 */
	public static Date getDateOfEpoch() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(0L);
		return cal.getTime();
	}

	/**
	 * Counts calendar days shared by two ranges, both ends included, or 0 when a range ends before
	 * it starts or the ranges do not meet; ranges touching at one instant share 1 day. Example: 1
	 * to 10 March and 5 to 20 March overlap from 5 to 10 March, 5 days apart, so 6 is returned.
	 */
	public static int getNumberOfOverlappingDays(Date startDate1, Date endDate1, Date startDate2, Date endDate2) {
		if (startDate1 == null) {
			throw new IllegalArgumentException("startDate1 was null");
		}
		if (endDate1 == null) {
			throw new IllegalArgumentException("endDate1 was null");
		}
		if (startDate2 == null) {
			throw new IllegalArgumentException("startDate2 was null");
		}
		if (endDate2 == null) {
			throw new IllegalArgumentException("endDate2 was null");
		}
		// start date has to be smaller or equal to end date
		if (endDate1.before(startDate1)) {
			return 0;
		}
		if (endDate2.before(startDate2)) {
			return 0;
		}
		// do the time spans overlap?
		if (endDate1.before(startDate2)) {
			return 0;
		}
		if (endDate2.before(startDate1)) {
			return 0;
		}
		// the time spans overlap...
		int diffDays;
		// Every branch below measures from the later start to the earlier end; the case split only
		// changes which arguments are passed.
		if (startDate1.equals(startDate2)) {
			// the start date is the same, so return days between time spans
			diffDays = getDateDifferenceInDays(startDate2, (endDate1.before(endDate2) ? endDate1 : endDate2));
		} else if (endDate1.equals(endDate2)) {
			// the end date is the same, so return days bewteen time spans
			diffDays = getDateDifferenceInDays((startDate1.before(startDate2) ? startDate2 : startDate1), endDate1);
		} else {
			// start dates and end dates are different
			if (startDate1.before(startDate2) && endDate2.before(endDate1)) {
				// time span two is contained in time span one, return days bewteen time span two
				diffDays = getDateDifferenceInDays(startDate2, endDate2);
			} else if (startDate2.before(startDate1) && endDate1.before(endDate2)) {
				// time span one is contained in time span two, return days bewteen time span one
				diffDays = getDateDifferenceInDays(startDate1, endDate1);
			} else if (startDate1.before(startDate2)) {
				// time span one start date is before time span two start date, so the overlapping
				// is from start date two to the earlier of the end dates
				diffDays = getDateDifferenceInDays(startDate2, (endDate1.before(endDate2) ? endDate1 : endDate2));
			} else {
				// time span two start date is before time span one start date, so the overlapping
				// is from start date one to the earlier of the end dates
				diffDays = getDateDifferenceInDays(startDate1, (endDate1.before(endDate2) ? endDate1 : endDate2));
			}
		}
		// Adds 1 because both end days count.
		return diffDays + 1;
	}

	/**
	 * @return the date span that fits the given dates best, or {@link DateSpans#USER_DEFINED} if none fits
	 */
	public static DateSpans getOptimalDateSpan(Date startDate, Date endDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("startDate was null");
		}
		if (endDate == null) {
			throw new IllegalArgumentException("endDate was null");
		}
		// Classifies as checkAndFixDateSpan does but with no caller's span to keep, so where a
		// calendar span and a day-count span both fit, the calendar span wins.
		DateDiff difference = getDateDifference(startDate, endDate);
		if (!difference.isNegative() && !startDate.equals(endDate)) {
			throw new IllegalArgumentException("start date has to be equal or smaller than end date");
		}
		if ((difference.getDays() == 0) && (difference.getMonths() == 0) && (difference.getYears() == 0)) {
			return DateSpans.ONE_DAY;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		if ((difference.getDays() == 6) && (difference.getMonths() == 0) && (difference.getYears() == 0)) {
			if (calendar.getFirstDayOfWeek() == calendar.get(Calendar.DAY_OF_WEEK)) {
				return DateSpans.CALENDAR_WEEK;
			}
			return DateSpans.SEVEN_DAYS;
		}
		if ((calendar.get(Calendar.DAY_OF_MONTH) == 1) && (difference.getMonths() == 0) && (difference.getYears() == 0)) {
			if (calendar.get(Calendar.MONTH) == Calendar.FEBRUARY) {
				GregorianCalendar tempCal = new GregorianCalendar();
				boolean leapYear = tempCal.isLeapYear(calendar.get(Calendar.YEAR));
				if ((difference.getDays() == 27) && !leapYear) {
					return DateSpans.CALENDAR_MONTH;
				}
				if ((difference.getDays() == 28) && leapYear) {
					return DateSpans.CALENDAR_MONTH;
				}
			}
			if ((difference.getDays() == 29)
					&& ((calendar.get(Calendar.MONTH) == Calendar.APRIL)
					|| (calendar.get(Calendar.MONTH) == Calendar.JUNE)
					|| (calendar.get(Calendar.MONTH) == Calendar.SEPTEMBER)
					|| (calendar.get(Calendar.MONTH) == Calendar.NOVEMBER))) {
				return DateSpans.CALENDAR_MONTH;
			}
			if ((difference.getDays() == 30)
					&& ((calendar.get(Calendar.MONTH) == Calendar.JANUARY)
					|| (calendar.get(Calendar.MONTH) == Calendar.MARCH)
					|| (calendar.get(Calendar.MONTH) == Calendar.MAY)
					|| (calendar.get(Calendar.MONTH) == Calendar.JULY)
					|| (calendar.get(Calendar.MONTH) == Calendar.AUGUST)
					|| (calendar.get(Calendar.MONTH) == Calendar.OCTOBER)
					|| (calendar.get(Calendar.MONTH) == Calendar.DECEMBER))) {
				return DateSpans.CALENDAR_MONTH;
			}
		}
		// A 0-month, 29-day split not matched as a whole month above is 30 calendar days
		// inclusive, for example 1 to 30 January, and becomes THIRTY_DAYS.
		if ((difference.getDays() == 29) && (difference.getMonths() == 0) && (difference.getYears() == 0)) {
			return DateSpans.THIRTY_DAYS;
		}
		if ((calendar.get(Calendar.DAY_OF_MONTH) == 1) && (difference.getMonths() == 2) && (difference.getYears() == 0)) {
			final int days = getDateDifferenceInDays(startDate, endDate) + 1;
			if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
				GregorianCalendar tempCal = new GregorianCalendar();
				boolean leapYear = tempCal.isLeapYear(calendar.get(Calendar.YEAR));
				if (!leapYear && (days == 90)) {
					return DateSpans.CALENDAR_QUARTER_YEAR;
				}
				if (leapYear && (days == 91)) {
					return DateSpans.CALENDAR_QUARTER_YEAR;
				}
			}
			if ((calendar.get(Calendar.MONTH) == Calendar.APRIL) && (days == 91)) {
				return DateSpans.CALENDAR_QUARTER_YEAR;
			}
			if ((calendar.get(Calendar.MONTH) == Calendar.JULY) && (days == 92)) {
				return DateSpans.CALENDAR_QUARTER_YEAR;
			}
			if ((calendar.get(Calendar.MONTH) == Calendar.OCTOBER) && (days == 92)) {
				return DateSpans.CALENDAR_QUARTER_YEAR;
			}
		}
		if ((calendar.get(Calendar.DAY_OF_MONTH) == 1) && (calendar.get(Calendar.MONTH) == Calendar.JANUARY)
				&& (difference.getMonths() == 11) && (difference.getYears() == 0)) {
			final int days = getDateDifferenceInDays(startDate, endDate) + 1;
			GregorianCalendar tempCal = new GregorianCalendar();
			boolean leapYear = tempCal.isLeapYear(calendar.get(Calendar.YEAR));
			if (!leapYear && (days == 365)) {
				return DateSpans.CALENDAR_YEAR;
			}
			if (leapYear && (days == 366)) {
				return DateSpans.CALENDAR_YEAR;
			}
		}
		final int days = getDateDifferenceInDays(startDate, endDate) + 1;
		if (days == 14) {
			return DateSpans.FOURTEEN_DAYS;
		}
		if (days == 30) {
			return DateSpans.THIRTY_DAYS;
		}
		if (days == 90) {
			return DateSpans.NINETY_DAYS;
		}
		if (days == 180) {
			return DateSpans.ONEHUNDREDEIGHTY_DAYS;
		}
		if (days == 365) {
			return DateSpans.THREEHUNDREDSIXTYFIVE_DAYS;
		}
		return DateSpans.USER_DEFINED;
	}

	/**
	 * TimeZone.getOffset(long) gives the offset from UTC in milliseconds at that instant with
	 * daylight saving included, for example 7,200,000 for a UTC+1 zone during summer time.
	 */
	public static int getTimezoneOffset(TimeZone timezone, Date date) {
		if (timezone == null) {
			throw new IllegalArgumentException("timezone was null");
		}
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		return timezone.getOffset(date.getTime());
	}

	/**
	 * Tells whether date1 comes before date2 in the yearly cycle, taking the shorter way round.
	 * Both are put into date1's year, and if 183 or more days apart one moves a year forward: 30
	 * December counts as before 2 January, as they end up 3 days apart with 30 December first. The
	 * same object gives false.
	 */
	public static boolean isBeforeIgnoreYear(Date date1, Date date2) {
		if (date1 == date2) {
			return false;
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTime(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(date2);
		c2.set(Calendar.YEAR, c1.get(Calendar.YEAR));
		int difference = getDateDifferenceInDays(c1.getTime(), c2.getTime());
		if (difference < 183) {
			return c1.before(c2);
		}
		if (c2.before(c1)) {
			c2.add(Calendar.YEAR, 1);
		} else {
			c1.add(Calendar.YEAR, 1);
		}
		difference = getDateDifferenceInDays(c1.getTime(), c2.getTime());
		// If the dates are still 183 or more days apart after the move, false is returned
		// whichever comes first.
		return (difference < 183) && c1.before(c2);
	}

	/**
	 * @param startDate1 start date 1 - seconds will be cut off
	 * @param duration1 duration in minutes
	 * @param startDate2 start date 2 - seconds will be cut off
	 * @param duration2 duration in minutes
	 * @return <tt>true</tt>, if start1 of first date is inside of second date or if second start is inside of first duration, otherwise <tt>false</tt>
	 */
	public static boolean isOverlapping(Date startDate1, int duration1, Date startDate2, int duration2) {
		// Cuts both starts to the whole minute and builds spans from start to start plus duration;
		// they overlap only if each ends strictly after the other starts. Example: 10:00 for 30
		// minutes and 10:30 for 15 minutes only touch, so false. The one Calendar is reused, with
		// setTime resetting it for the second span.
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date startSpan1 = cal.getTime();
		cal.add(Calendar.MINUTE, duration1);
		Date endSpan1 = cal.getTime();
		cal.setTime(startDate2);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date startSpan2 = cal.getTime();
		cal.add(Calendar.MINUTE, duration2);
		Date endSpan2 = cal.getTime();
		if (!endSpan1.after(startSpan2)) {
			return false;
		}
		if (!endSpan2.after(startSpan1)) {
			return false;
		}
		return true;
	}

	/**
	 * Compares year, month and day-of-month in the default time zone, so two instants can fall on
	 * one day here and on different days elsewhere; a null on either side gives false.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if ((date1 == null) || (date2 == null)) {
			return false;
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
			return false;
		}
		if (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
			return false;
		}
		if (cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		return true;
	}

	/**
	 * Compares with the current instant; a null date gives false through isSameDay.
	 */
	public static boolean isToday(Date date1) {
		return isSameDay(date1, new Date());
	}

	/**
	 * A null DateNoTime gives false without calling toDate.
	 */
	public static boolean isToday(DateNoTime date) {
		return (date != null) && isSameDay(date.toDate(), new Date());
	}

	/**
	 * This is a simple class (struct) that contains the difference between
	 * two dates as years, months and days.
	 *
	 */
	public static class DateDiff {

		private final int years;
		private final int months;
		private final int days;
		/**
		 * Set by getDateDifference(Date, Date) when date1 is earlier than date2, while the other
		 * fields hold the size of the gap without sign; getDateDifference(DateSpans, ...) always
		 * sets it false.
		 */
		private final boolean isNegative;

		/**
		 * Package-private, so only code in this package creates values.
		 */
		DateDiff(int years, int months, int days, boolean isNegative) {
			this.years = years;
			this.months = months;
			this.days = days;
			this.isNegative = isNegative;
		}

		/**
		 * @return the days
		 */
		public int getDays() {
			return days;
		}

		/**
		 * @return the months
		 */
		public int getMonths() {
			return months;
		}

		/**
		 * @return the years
		 */
		public int getYears() {
			return years;
		}

		/**
		 * @return the isNegative
		 */
		public boolean isNegative() {
			return isNegative;
		}

		/**
		 * True when all three fields are zero, whatever isNegative holds.
		 */
		public boolean isZero() {
			return (years == 0) && (months == 0) && (days == 0);
		}

	}

}
