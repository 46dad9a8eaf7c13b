/*
 * Turns an update broadcast into a JobScheduler job. It reads the server-sync and reschedule flags
 * from the intent and collects all widget IDs of widgetProviderClass. It stores both in a
 * PersistableBundle under the keys FreeWidgetUpdateJob reads, then schedules widgetUpdateJobClass
 * under jobId. Subclasses change only the overridable properties, so each widget type gets its own
 * job ID and classes.
 */
package org.calnenia.ccnf.common.gui.widget

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.util.Log

open class FreeWidgetUpdateReceiver : BroadcastReceiver() {

    private companion object {
        private const val TAG = "FreeWidgetUpdateReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // determine extras
        val performServerSync = (intent?.getBooleanExtra(SERVER_SYNC, false)) ?: false
        val rescheduleAlarm = (intent?.getBooleanExtra(RESCHEDULE_ALARM, false)) ?: false
        // get widget IDs
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The IDs come from AppWidgetManager, not from the intent, so every placed widget of this
        // provider is refreshed even when the broadcast carried an ID list.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, widgetProviderClass))
        val bundle = PersistableBundle()
        try {
            bundle.putIntArray("appWidgetIds", appWidgetIds)
            bundle.putBoolean(SERVER_SYNC, performServerSync)
            bundle.putBoolean(RESCHEDULE_ALARM, rescheduleAlarm)
        } catch (e: IllegalAccessError) {
            Log.e(TAG, "Unable to set bundle parameters", e)
        }
        val componentName = ComponentName(context, widgetUpdateJobClass)
        // A zero minimum latency and a 100 ms override deadline make the job run almost at once,
        // with no network, idle or charging constraint.
        val builder = JobInfo.Builder(jobId, componentName)
                .setMinimumLatency(0L)
                .setOverrideDeadline(100L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setExtras(bundle)
        try {
            // Scheduling under an ID that is already pending replaces that job, so a burst of
            // broadcasts collapses into one run. A null service skips scheduling.
            context.getSystemService(JobScheduler::class.java)?.schedule(builder.build())
        } catch (e: NoSuchMethodError) {
            Log.e(TAG, "Unable to launch job scheduler", e)
        }
    }

    protected open val jobId: Int
        get() = 1000

    protected open val widgetProviderClass: Class<*>
        get() = FreeWidgetProvider::class.java

    protected open val widgetUpdateServiceClass: Class<*>
        get() = FreeWidgetUpdateService::class.java

    protected open val widgetUpdateJobClass: Class<*>
        get() = FreeWidgetUpdateJob::class.java
}
