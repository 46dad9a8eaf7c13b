/*
 * Keeps one RTC alarm that broadcasts to CheckAppStoreReceiver four hours after the earliest
 * future end date among the stored auto-renewing licenses. execute is the BootCompletedTask entry
 * point: it resolves the Application and the ICcnfAppContext, and if both are non-null it calls
 * rescheduleRenewal with initBilling true. rescheduleRenewal cancels the previous alarm before it
 * sets a new one, so repeated calls leave at most one alarm. When no license ends in the future
 * and initBilling is set, it re-initializes billing only if the latest past end date is at most
 * 365 days ago.
 */
package org.calnenia.ccnf.common.logic.billing

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Date
import org.calnenia.android.common.context.CalneNiaStaticApplication
import org.calnenia.android.common.util.DateUtil
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.ccnf.common.logic.main.BootCompletedTask

class SubscriptionRenewalScheduler : BootCompletedTask {

	companion object {

		private const val ACTION_RENEW_SUBSCRIPTION = "org.calnenia.ccnf.RENEW_SUBSCRIPTION"

	}

	private fun createRenewalIntent(context: Context): PendingIntent {
		val intent = Intent(context, CheckAppStoreReceiver::class.java)
		intent.action = ACTION_RENEW_SUBSCRIPTION
		// Request code 120, the fixed action and the fixed receiver give an equal PendingIntent on
		// every call, so AlarmManager.cancel matches an alarm set by an earlier call.
		return PendingIntent.getBroadcast(context, 120, intent,
				PendingIntent.FLAG_IMMUTABLE)
	}

	private fun resolveAppContext(context: Context, application: Application): ICcnfAppContext? {
		val appContext = CalneNiaStaticApplication.getInstance(application, context)
		return appContext.applicationDelegate?.appContext as ICcnfAppContext?
	}

	fun rescheduleRenewal(context: Context, application: Application,
	                      appContext: ICcnfAppContext, initBilling: Boolean) {
		val alarmMgr: AlarmManager? = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
		if (alarmMgr != null) {
			val intent = createRenewalIntent(context)
			val now: Date = Date()
			alarmMgr.cancel(intent)
			val licenses = CharacterEnum.entries.filter { it.isAutoRenewingSubscription }.mapNotNull {
				appContext.preferences.getStoredLicense(context, it.description)
			}.toList()
			val nextEndDate = licenses.map { it.endDate }
					.filter { date -> date.after(now) }
					.minOrNull()
			if (nextEndDate != null) {
				// Example: an end date of 10:00 schedules the alarm for 14:00, because 4 h is
				// 14,400,000 ms.
				val scheduledDate = nextEndDate.time + 1000L * 60L * 60L * 4L // add four hours
				alarmMgr.set(AlarmManager.RTC, scheduledDate, intent)
			} else if (initBilling) { // if no renewing subscription found: re-init the billing service
				val lastEndDate = licenses.map { it.endDate }
						.filter { date -> date.before(now) }
						.maxOrNull()
				if (lastEndDate != null) {
					val days = DateUtil.getDateDifferenceInDays(lastEndDate, now)
					if (days <= 365) {
						appContext.initBillingManager(context, CalneNiaStaticApplication.getInstance(application, context).applicationDelegate,
								application, true)
					}
				}
			}
		}
	}

	override fun execute(context: Context) {
		val application: Application? = context.applicationContext as Application?
		if (application != null) {
			val appContext: ICcnfAppContext? = resolveAppContext(context, application)
			if (appContext != null) {
				rescheduleRenewal(context, application, appContext, true)
			}
		}
	}

}
