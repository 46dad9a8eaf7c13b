/*
 * Wraps an optional delegate sync manager so that the delegate's sync runs first and this
 * manager's own sync follows only after the delegate reports SUCCESS. clear, isBusy and
 * relaunchServerSyncFor each combine the delegate with the behaviour inherited from
 * AbstractServerSyncManager. launchServerSync reads the step-counter status from the default
 * shared preferences. When that status is not OFF and trainings are synced, it clears the
 * trainings cache, then reports SUCCESS on the main thread.
 */
package org.calnenia.ccnf.common.gui.util.serversync

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.preference.PreferenceManager

import org.calnenia.android.common.context.IApplicationDelegate
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.prefs.StepCounterConfig
import org.calnenia.ccnf.common.io.prefs.StepCounterStatus

class StepCounterServerSyncManager constructor(
    private val delegateServerSyncManager: IServerSyncManager? = null) : AbstractServerSyncManager() {

	/**
	 * Returns a config that carries only the status; the raw string stored under
	 * "stepCounterTransferStatus" may be null and is mapped by StepCounterStatus.getStatusForKey.
	 */
	private fun getStepCounterConfig(context: Context): StepCounterConfig {
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)
		val statusString = preferences.getString("stepCounterTransferStatus", null)
		val status = StepCounterStatus.getStatusForKey(statusString)
		return StepCounterConfig().also { it.status = status }
	}

	override fun clear() {
		if (delegateServerSyncManager != null) {
			delegateServerSyncManager.clear()
		}
		super.clear()
	}

	/**
	 * Busy when either the inherited state or the delegate is busy; without a delegate only the
	 * inherited state counts.
	 */
	override fun isBusy(context: Context): Boolean {
		val busy = super.isBusy(context)
		if (busy) {
			return true
		}
		return delegateServerSyncManager?.isBusy(context) ?: false
	}

	override fun launchServerSync(applicationDelegate: IApplicationDelegate?,
		context: Context,
		appContext: ICcnfAppContext,
		refCallback: IServerSyncCallback?,
		refConfig: ServerSyncConfig) {

		val stepCounterConfig = getStepCounterConfig(context)
		if (StepCounterStatus.OFF != stepCounterConfig.status && refConfig.syncTrainings) {
			appContext.getDataAccess().clearTrainingsCache()
		}
		// Clearing and the callback are posted to the main looper, so the callback runs on the
		// main thread even when this is called from a worker.
		Handler(Looper.getMainLooper()).post {
			clear()
			if (refCallback != null) {
				refCallback.serverSyncFinished(ServerSyncResult.SUCCESS)
			}
		}
	}

	override fun performServerSync(applicationDelegate: IApplicationDelegate,
		context: Context,
		appContext: ICcnfAppContext,
		callback: IServerSyncCallback?,
		config: ServerSyncConfig) : Boolean {

		// Without a delegate this behaves exactly like the inherited sync.
		if (delegateServerSyncManager == null) {
			return super.performServerSync(applicationDelegate, context, appContext, callback, config)
		}
		// the own sync only runs once the delegate has finished successfully
		val callbackOfDelegate = object : IServerSyncCallback {
				override fun serverSyncFinished(result: ServerSyncResult?) {
					if (ServerSyncResult.SUCCESS == result) {
						super@StepCounterServerSyncManager.performServerSync(applicationDelegate, context,
							appContext, callback, config)
					} else {
						// On failure the own sync is skipped: state is cleared and the delegate's
						// result is passed to the caller on the main thread.
						Handler(Looper.getMainLooper()).post {
							clear()
							callback?.serverSyncFinished(result)
						}
					}
				}
			}
		// If the delegate returns false, the inherited sync starts at once with the caller's
		// callback; if it returns true, the inherited sync runs later from callbackOfDelegate.
		return delegateServerSyncManager.performServerSync(applicationDelegate, context, appContext,
			callbackOfDelegate, config) || super.performServerSync(
			applicationDelegate, context, appContext, callback, config)
	}

	override fun relaunchServerSyncFor(context: Context): Boolean {
		if (delegateServerSyncManager == null) {
			return super.relaunchServerSyncFor(context)
		}
		// The inherited relaunch is tried only when the delegate's relaunch returns false.
		return delegateServerSyncManager.relaunchServerSyncFor(context) ||
				super.relaunchServerSyncFor(context)
	}
}
