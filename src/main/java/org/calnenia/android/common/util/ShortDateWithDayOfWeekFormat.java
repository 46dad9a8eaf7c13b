package org.calnenia.android.common.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The short date with weekday format shows the device configured system date
 * format prepended by a day of week, e.g. "Thu, 9/22/2011".
 */
public class ShortDateWithDayOfWeekFormat {

	private final DateFormat dateDateFormat;
	private final SimpleDateFormat dayOfWeekDateFormat;

	public ShortDateWithDayOfWeekFormat(final Context context)
	{
		super();
		if (context == null)
		{
			throw new IllegalArgumentException("context was null"); //$NON-NLS-1$
		}
		// Both formats are fixed at construction; a later change of locale or system date setting
		// needs a new instance.
		this.dateDateFormat = android.text.format.DateFormat.getDateFormat(context);
		// EE gives the abbreviated weekday, e.g. "Thu".
		this.dayOfWeekDateFormat = new SimpleDateFormat("EE", LocaleUtil.getDefault(LocaleUtil.Category.FORMAT)); //$NON-NLS-1$
	}

	public String format(final Date date)
	{
		return format(date, true);
	}

	public String format(final Date date, final boolean withWeekDay)
	{
		if (date == null)
		{
			throw new IllegalArgumentException("date was null"); //$NON-NLS-1$
		}
		if (withWeekDay) {
			// SimpleDateFormat keeps state while formatting, so one instance must not be shared
			// across threads.
			return this.dayOfWeekDateFormat.format(date) + ", " + this.dateDateFormat.format(date); //$NON-NLS-1$
		}
		return this.dateDateFormat.format(date);
	}

}
