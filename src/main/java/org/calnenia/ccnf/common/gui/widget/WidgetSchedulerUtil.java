/*
 * Keeps home-screen widgets refreshed daily: scheduleAlarm sets a wake-up alarm for one minute
 * past the next local midnight that broadcasts the widget's ids to a given receiver class, and
 * cancelAlarm removes it. Both build the same intent and use the same request code, so the
 * PendingIntent being cancelled matches the scheduled one. The extras set performServerSync to
 * false and rescheduleAlarm to true.
 */
package org.calnenia.ccnf.common.gui.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

final class WidgetSchedulerUtil {
	
	private WidgetSchedulerUtil() {
		// disabled constructor
	}
	
	/**
	 * Must receive the same receiver class and alarmId that scheduleAlarm used; PendingIntent
	 * matching compares the request code and the intent's component, not its extras.
	 */
	static void cancelAlarm(final Context context, final Class<?> widgetProviderClass, final Class<?> widgetActionBroadcastReceiverClass, final int alarmId) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final ComponentName widgetProvider = new ComponentName(context, widgetProviderClass);
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);
		
		final Intent intent = new Intent(context, widgetActionBroadcastReceiverClass);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		intent.putExtra("performServerSync", false);
		intent.putExtra("rescheduleAlarm", true);
		
		final PendingIntent updateIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			alarmManager.cancel(updateIntent);
		}
	}
	
	/**
	 * Targets 00:01 local time. At 14:30, today's 00:01 is past, so a day is added and the alarm
	 * fires tomorrow at 00:01; at 00:00:30 it fires at 00:01 the same day.
	 */
	static void scheduleAlarm(final Context context, final Class<?> widgetProviderClass, final Class<?> widgetActionBroadcastReceiverClass, final int alarmId) {
		final TimeZone timeZone = TimeZone.getDefault();
		final Calendar cal = Calendar.getInstance(timeZone);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		final Calendar now = Calendar.getInstance(timeZone);
		if (now.after(cal)) {
			cal.add(Calendar.DATE, 1);
		}
		// Epoch milliseconds carry no time zone, so the UTC calendar yields the same instant as
		// cal.
		final Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utcCal.setTimeInMillis(cal.getTimeInMillis());
		final long scheduledAtMidnightAsUtcInMillis = utcCal.getTimeInMillis();

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final ComponentName widgetProvider = new ComponentName(context, widgetProviderClass);
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetProvider);

		final Intent intent = new Intent(context, widgetActionBroadcastReceiverClass);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		intent.putExtra("performServerSync", false);
		intent.putExtra("rescheduleAlarm", true);

		final PendingIntent updateIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			// set() registers a one-shot alarm that wakes the device; because the request code is
			// the same, a later call replaces the earlier alarm for this PendingIntent.
			alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledAtMidnightAsUtcInMillis, updateIntent);
		}
	}
}
