package org.calnenia.android.common.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calnenia.android.common.R;

/**
 * Date format util methods.
 */
public final class DateFormatUtil {

	/**
	 * How to format {@link Date} values for the UI.
	 */
	public enum DateValueFormat {
		/** All elements. */
		FULL,
		/** Month and year. */
		MEDIUM_MY,
		/** Month and day. */
		MEDIUM_DM,
		/** Day only. */
		SHORT
	};

	/**
	 * uses strategy for displaying relative string in some cases
	 * 
	 * @param context
	 * @param format
	 * @param date
	 * @return
	 */
	public static String formatDateVerbose(final Context context, final ShortDateWithDayOfWeekFormat format, final Date date) {
		// Delegates with the weekday included; a null date or format yields an empty string.
		return formatDateVerbose(context, format, date, true);
	}

	/**
	 * uses strategy for displaying relative string in some cases
	 * 
	 * @param context
	 * @param format
	 * @param date
	 * @return
	 */
	public static String formatDateVerbose(final Context context, final ShortDateWithDayOfWeekFormat format, final DateNoMilliseconds date) {
		// A null wrapper yields an empty string before toDate() is called.
		if (date == null) {
			return ""; //$NON-NLS-1$
		}
		else
		{
			return formatDateVerbose(context, format, date.toDate(), true);
		}
	}

	/**
	 * uses strategy for displaying relative string in some cases
	 * 
	 * @param context
	 * @param format
	 * @param date
	 * @return
	 */
	public static String formatDateVerbose(final Context context, final ShortDateWithDayOfWeekFormat format, final DateNoTime date) {
		// A null wrapper yields an empty string before toDate() is called.
		if (date == null) {
			return ""; //$NON-NLS-1$
		}
		else
		{
			return formatDateVerbose(context, format, date.toDate(), true);
		}
	}

	/**
	 * uses strategy for displaying relative string in some cases
	 * 
	 * @param context
	 * @param format
	 * @param date
	 * @param withWeekDay
	 * @return String
	 */
	public static String formatDateVerbose(final Context context, final ShortDateWithDayOfWeekFormat format, final Date date,
		final boolean withWeekDay) {
		// Missing input gives an empty string rather than an exception.
		if (format == null || date == null) {
			return ""; //$NON-NLS-1$
		}
		// Without a context there are no localized words, so today, yesterday and tomorrow fall
		// through to the plain format.
		if (context != null) {
			// Only year, month and day are compared, so the time of day is ignored; both sides use
			// the default time zone.
			final Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			final int year = cal.get(Calendar.YEAR);
			final int month = cal.get(Calendar.MONTH);
			final int day = cal.get(Calendar.DAY_OF_MONTH);
			cal.setTime(new Date());
			if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
				return context.getString(R.string.date_today);
			}
			// Steps back one day from now, so a month or year boundary is handled by the calendar.
			cal.add(Calendar.DATE, -1);
			if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
				return context.getString(R.string.date_yesterday);
			}
			// Plus two from yesterday is tomorrow; the order of the three checks relies on this
			// running offset.
			cal.add(Calendar.DATE, 2);
			if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
				return context.getString(R.string.date_tomorrow);
			}
		}

		return format.format(date, withWeekDay);
	}

	/**
	 * Formatter for showing a date while limiting unnecessary calendar
	 * information like year or day. Only the elements selected by the given
	 * {@link DateValueFormat} are shown, joined by the locale's date separator
	 * (or a slash for month and year). The elements are shown in the order
	 * given by {@code dateOrder}.
	 * 
	 * @param dateFormat
	 *            the {@link ShortDateWithDayOfWeekFormat} to revert to when
	 *            {@link DateValueFormat#FULL} is used
	 * @param select
	 *            {@link DateValueFormat} describing which elements to show
	 * @param dateOrder
	 *            the order the respective elements would normally occur (see
	 *            {@link #getDateFormatOrder(Context)}
	 * @param calendar
	 *            date {@link Calendar} value (only day, month and year fields
	 *            are used)
	 * @param shortYear
	 *            if {@code true} the two-digit year is used and day and month
	 *            are not padded with a leading zero
	 * @param withWeekday
	 *            if {@code true} and the full format is used, the weekday is
	 *            prepended
	 * @return the formatted date
	 */
	public static String formatDate(final ShortDateWithDayOfWeekFormat dateFormat, final DateValueFormat select,
		final char[] dateOrder, final Calendar calendar, final boolean shortYear, final boolean withWeekday) {
		// Example with day order "dMy", separator "." and no short year: SHORT gives "05.",
		// MEDIUM_DM gives "05.03." and MEDIUM_MY gives "03/2024".
		final StringBuilder builder = new StringBuilder();
		if (DateValueFormat.FULL.equals(select)) {
			builder.append(dateFormat.format(calendar.getTime(), withWeekday));
		}
		else {
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			final int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);
			// Two-digit year, e.g. 2024 becomes 24; a year like 2005 becomes 5 with no leading
			// zero.
			if (shortYear) {
				year %= 100;
			}
			// A letter missing from dateOrder leaves its index at -1, which affects the order
			// comparisons below.
			int dayIdx = -1;
			int monthIdx = -1;
			int yearIdx = -1;
			for (int i = 0; i < dateOrder.length; i++) {
				final char character = dateOrder[i];
				switch (character) {
				case 'd':
					dayIdx = i;
					break;
				case 'M':
					monthIdx = i;
					break;
				case 'y':
					yearIdx = i;
					break;
				default:
					// ignore this character
					break;
				}
			}
			final String separator = getDateSeparator();
			switch (select) {
			case SHORT:
				if (!shortYear && day < 10) {
					builder.append('0');
				}
				builder.append(day);
				// The trailing dot is only added when zero padding is on, matching the day-first
				// dot style.
				if (!shortYear && ".".equals(separator)) { //$NON-NLS-1$
					builder.append(separator);
				}
				break;
			case MEDIUM_DM:
				// If neither 'd' nor 'M' is in dateOrder, both indexes are -1 and the month-first
				// branch is taken.
				if (dayIdx < monthIdx) { // day before month
					if (!shortYear && day < 10) {
						builder.append('0');
					}
					builder.append(day).append(separator);
					if (!shortYear && month < 10) {
						builder.append('0');
					}
					builder.append(month);
					// Only a dot separator gets a trailing separator; the month-first branch never
					// adds one.
					if (".".equals(separator)) { //$NON-NLS-1$
						builder.append(separator);
					}
				}
				else { // month before day
					if (!shortYear && month < 10) {
						builder.append('0');
					}
					builder.append(month).append(separator);
					if (!shortYear && day < 10) {
						builder.append('0');
					}
					builder.append(day);
				}
				break;
			case MEDIUM_MY:
				if (monthIdx < yearIdx) { // month before year
					if (!shortYear && month < 10) {
						builder.append('0');
					}
					// Month and year are always joined by a slash, whatever the locale separator
					// is.
					builder.append(month).append('/').append(year);
				}
				else { // year before month
					builder.append(year).append('/');
					if (!shortYear && month < 10) {
						builder.append('0');
					}
					builder.append(month);
				}
				break;
			default:
				// Reached only for a null-safe value outside the three cases; FULL is handled
				// above.
				builder.append(dateFormat.format(calendar.getTime(), withWeekday));
				break;
			}
		}
		return builder.toString();
	}

	/**
	 * Get the date format order that is naturally used in the given
	 * {@link Context}'s locale (when using short dates).
	 * 
	 * @param context
	 *            the {@link Context} giving access to the locale
	 * @return {@code d}, {@code M} and {@code y} according to their respective
	 *         position within the natural date format used by
	 *         locale
	 */
	public static char[] getDateFormatOrder(final Context context) {
		try
		{
			// Throws IllegalArgumentException for a locale pattern it cannot read; day, month,
			// year is used then.
			return DateFormat.getDateFormatOrder(context);
		}
		catch (final IllegalArgumentException ex)
		{
			return new char[] {'d','M','y' };
		}
	}

	/**
	 * Guards the lazily computed separator shared by all callers.
	 */
	private static final Object SYNC = new Object();
	private static String dateSeparator;

	private static String getDateSeparator() {
		synchronized (SYNC) {
			if (dateSeparator == null) {
				// The separator is the first non-word character of the default pattern, e.g. "."
				// for "d.M.yy H:mm"; a slash is used when there is none.
				final String defaultDatePattern = new SimpleDateFormat().toPattern();
				String separator = null;
				try
				{
					final Pattern separatorPattern = Pattern.compile("[^\\w]"); //$NON-NLS-1$
					final Matcher separatorMatcher = separatorPattern.matcher(defaultDatePattern);
					separator = separatorMatcher.find() ? separatorMatcher.group(0) : "/"; //$NON-NLS-1$
				}
				catch (final IllegalArgumentException ex)
				{
					separator = "/"; //$NON-NLS-1$
				}
				// Cached after the first call; later calls reuse it.
				dateSeparator = separator;
			}
			return dateSeparator;
		}
	}

	public static DateValueFormat getDateValueFormatForTimeSpan(final Date startDate, final Date endDate) {
		if (startDate == null)
		{
			throw new IllegalArgumentException("start date was null"); //$NON-NLS-1$
		}
		if (endDate == null)
		{
			throw new IllegalArgumentException("end date was null"); //$NON-NLS-1$
		}
		final Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);
		final int startMonth = startCal.get(Calendar.MONTH);
		final int startYear = startCal.get(Calendar.YEAR);
		final Calendar endCal = Calendar.getInstance();
		endCal.setTime(endDate);
		final int endMonth = endCal.get(Calendar.MONTH);
		final int endYear = endCal.get(Calendar.YEAR);
		// Same month gives SHORT, same or next year gives MEDIUM_DM, e.g. December to the
		// following January; longer spans give MEDIUM_MY.
		if (startYear == endYear || startYear + 1 == endYear)
		{
			if (startYear == endYear && startMonth == endMonth)
			{
				return DateValueFormat.SHORT;
			}
			return DateValueFormat.MEDIUM_DM;
		}
		return DateValueFormat.MEDIUM_MY;
	}

	public static DateValueFormat getDateValueFormatForTimeSpanAndStartDate(final Date startDate, final Date endDate) {
		if (startDate == null)
		{
			throw new IllegalArgumentException("start date was null"); //$NON-NLS-1$
		}
		if (endDate == null)
		{
			throw new IllegalArgumentException("end date was null"); //$NON-NLS-1$
		}
		final Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);
		final int startMonth = startCal.get(Calendar.MONTH);
		final int startYear = startCal.get(Calendar.YEAR);
		final Calendar endCal = Calendar.getInstance();
		endCal.setTime(endDate);
		final int endMonth = endCal.get(Calendar.MONTH);
		// Unlike the span variant, a change of year always needs the full format.
		if (startYear == endCal.get(Calendar.YEAR))
		{
			if (startMonth == endMonth)
			{
				return DateValueFormat.SHORT;
			}
			return DateValueFormat.MEDIUM_DM;
		}
		return DateValueFormat.FULL;
	}

	private DateFormatUtil() {
		super();
	}

}
