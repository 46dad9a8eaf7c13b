/*
 * Runs a widget refresh as a JobScheduler job. onStartJob reads the widget IDs and the two flags
 * from the job extras that FreeWidgetUpdateReceiver packed, hands them to a worker from
 * createWorker, and returns at once. The worker's callback ends the job with jobFinished on
 * success, cancellation or failure, and never asks for a reschedule.
 */
package org.calnenia.ccnf.common.gui.widget

import android.app.job.JobParameters
import android.app.job.JobService

import androidx.work.Configuration

import org.calnenia.android.common.context.CalneNiaStaticApplication
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.context.ICcnfAppContext

open class FreeWidgetUpdateJob : JobService() {

    init {
        Configuration.Builder().setJobSchedulerJobIdRange(0, 5000).build()
    }

    /**
     * Subclass jobs override this to supply their own worker. It is called once per onStartJob, so
     * each run gets a fresh worker with its own lateinit state.
     */
    protected open fun createWorker(): FreeWidgetUpdateWorker {
        return FreeWidgetUpdateWorker(application, appContext)
    }

    /**
     * Looked up again on every read through the static application instance. The delegate's
     * context must be an ICcnfAppContext or the cast throws.
     */
    protected val appContext: ICcnfAppContext
        get() = CalneNiaStaticApplication.getInstance(
            application,
            applicationContext
        ).applicationDelegate.appContext as ICcnfAppContext

    override fun onStartJob(params: JobParameters?): Boolean {
        // retrieve bundle data
        val extrasBundle = params?.extras
        val widgetIds: IntArray? = if (extrasBundle == null) null else extrasBundle.getIntArray("appWidgetIds")
        // Both keys match what FreeWidgetUpdateReceiver stores with putBoolean. A missing key
        // yields false instead of a failed cast of null.
        val performServerSync: Boolean = if (extrasBundle == null) false else (extrasBundle.get("performServerSync") ?: false) as Boolean
        val rescheduleAlarm: Boolean = if (extrasBundle == null) false else (extrasBundle.get("rescheduleAlarm") ?: false) as Boolean
        // create callback and worker
        val updateCallback = object : IDataAccessCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                this@FreeWidgetUpdateJob.jobFinished(params, false)
            }

            override fun callOnSuccessFromUiThread(): Boolean = false
            override fun onCancelled() {
                this@FreeWidgetUpdateJob.jobFinished(params, false)
            }

            override fun onFailure(error: IDataAccessError) {
                this@FreeWidgetUpdateJob.jobFinished(params, false)
            }
        }
        val worker = createWorker()
        // schedule update
        worker.doUpdate(applicationContext, widgetIds, performServerSync, rescheduleAlarm, updateCallback)
        return true  // widget update is running in background asynchronously
    }

    /**
     * Returning false tells JobScheduler not to retry the job if the system stops it before
     * jobFinished is called.
     */
    override fun onStopJob(params: JobParameters?): Boolean = false
}
