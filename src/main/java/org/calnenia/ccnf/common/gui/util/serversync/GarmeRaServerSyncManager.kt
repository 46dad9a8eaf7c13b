/*
 * Runs a server sync in two stages: an optional delegate sync manager goes first, and this class's
 * own sync runs only after it. The own stage reads a config from the preferences and shows a
 * progress dialog. It then opens the internal database and, if asked, downloads the weight diary.
 * After that it refreshes widgets and clears the trainings cache before reporting a result. Every
 * ending path of launchServerSync dismisses the dialog where one was shown, calls clear() and then
 * reports SUCCESS, CANCELLED or FAILURE to the caller's callback.
 */
package org.calnenia.ccnf.common.gui.util.serversync

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.context.IApplicationDelegate
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.database.ICcnfDatabase

/**
 * When delegateServerSyncManager is null, every override here that touches it falls back to the
 * base class behaviour alone.
 */
class GarmeRaServerSyncManager(
    private val delegateServerSyncManager: IServerSyncManager? = null,
) : AbstractServerSyncManager() {

    /**
     * The delegate's state is reset before this manager's own state, so both are reset together.
     */
    override fun clear() {
        delegateServerSyncManager?.clear()
        super.clear()
    }

    /**
     * Busy if either manager is busy; a null delegate yields null == true, which is false, so only
     * the base result counts.
     */
    override fun isBusy(context: Context): Boolean =
        super.isBusy(context) || delegateServerSyncManager?.isBusy(context) == true

    override fun launchServerSync(
        applicationDelegate: IApplicationDelegate,
        context: Context,
        appContext: ICcnfAppContext,
        refCallback: IServerSyncCallback?,
        refConfig: ServerSyncConfig,
    ) {
        val garmeRaConfig = appContext.getPreferences().getGarmeRaConfig(context)

        // With the config inactive, no dialog is shown and SUCCESS is still posted to the main
        // looper rather than returned at once.
        if (!garmeRaConfig.active) {
            Handler(Looper.getMainLooper()).post {
                clear()
                refCallback?.serverSyncFinished(ServerSyncResult.SUCCESS)
            }
            return
        }

        // A context that is not an AbstractCalneNiaActivity gives null here, which skips the
        // finishing checks, the widget refresh and the error display below.
        val activity = context as? AbstractCalneNiaActivity<*>
        val progressDialog: DialogInterface = displayProgressDialog(activity, refConfig)
        val dataAccess = appContext.getDataAccess()

        dataAccess.getInternalDatabaseAccess(activity, object : IDataAccessCallback<ICcnfDatabase> {

            // Both callbacks here return false, and each UI step inside their onSuccess methods is
            // posted to the main looper by hand.
            override fun callOnSuccessFromUiThread(): Boolean = false

            override fun onSuccess(result: ICcnfDatabase?) {
                // A missing database is turned into a LocalDbNotAvailableError and passed through
                // this callback's own onFailure, so the dialog is dismissed and FAILURE is
                // reported.
                if (result == null) {
                    Handler(Looper.getMainLooper()).post {
                        onFailure(LocalDbNotAvailableError())
                    }
                    return
                }

                // Stops quietly as CANCELLED if the activity is closing before any download
                // starts.
                if (activity != null && activity.isFinishing) {
                    Handler(Looper.getMainLooper()).post { onCancelled() }
                    return
                }

                // Final stage shared by both branches at the bottom: it gets either the downloaded
                // list or null when the weight download was skipped.
                val historyCallback = object : IDataAccessCallback<List<BodyWeight>> {

                    override fun callOnSuccessFromUiThread(): Boolean = false

                    override fun onSuccess(bodyWeights: List<BodyWeight>?) {
                        if (activity != null && activity.isFinishing) {
                            Handler(Looper.getMainLooper()).post { onCancelled() }
                            return
                        }

                        // Widgets are refreshed only when a download really took place, so the
                        // skipped branch's null list leaves them untouched.
                        if (activity != null && bodyWeights != null) {
                            val activityAppContext = activity.getAppContext() as ICcnfAppContext
                            val app = activity.getApplication()
                            activityAppContext.getDataAccess().updateWidgets(app, activity, activityAppContext)
                        }

                        // The trainings cache is cleared only when the caller asked for trainings
                        // and reading them is active in the config.
                        if (refConfig.syncTrainings && garmeRaConfig.readTrainingsActive) {
                            dataAccess.clearTrainingsCache()
                        }

                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            dismissDialog(progressDialog)
                            clear()
                            refCallback?.serverSyncFinished(ServerSyncResult.SUCCESS)
                        }
                    }

                    // These two handlers end the sync the same way as the outer callback's
                    // handlers.
                    override fun onCancelled() {
                        dismissDialog(progressDialog)
                        clear()
                        refCallback?.serverSyncFinished(ServerSyncResult.CANCELLED)
                    }

                    override fun onFailure(error: IDataAccessError) {
                        dismissDialog(progressDialog)
                        clear()
                        activity?.handleDataAccessError(error, appContext.getSupportConfig())
                        refCallback?.serverSyncFinished(ServerSyncResult.FAILURE)
                    }
                }

                // Both the request flag and the config flag are needed; otherwise the final stage
                // runs at once on the current thread with null.
                if (refConfig.syncWeightDiary && garmeRaConfig.readWeightsActive) {
                    dataAccess.downloadWeightDiary(context, appContext, historyCallback, true, null)
                } else {
                    historyCallback.onSuccess(null)
                }
            }

            override fun onCancelled() {
                dismissDialog(progressDialog)
                clear()
                refCallback?.serverSyncFinished(ServerSyncResult.CANCELLED)
            }

            override fun onFailure(error: IDataAccessError) {
                dismissDialog(progressDialog)
                clear()
                activity?.handleDataAccessError(error, appContext.getSupportConfig())
                refCallback?.serverSyncFinished(ServerSyncResult.FAILURE)
            }
        })
    }

    override fun performServerSync(
        applicationDelegate: IApplicationDelegate,
        context: Context,
        appContext: ICcnfAppContext,
        callback: IServerSyncCallback?,
        config: ServerSyncConfig,
    ): Boolean {
        // With no delegate there is nothing to chain, so the plain base sync runs with the
        // caller's callback.
        val delegateManager = delegateServerSyncManager
            ?: return super.performServerSync(applicationDelegate, context, appContext, callback, config)

        // the own sync only starts after the delegate finished successfully
        val delegateCallback = IServerSyncCallback { result ->
            if (ServerSyncResult.SUCCESS == result) {
                // The base sync gets the original callback, so the caller sees only the final
                // result of the own stage.
                super@GarmeRaServerSyncManager.performServerSync(applicationDelegate, context, appContext, callback, config)
            } else {
                // When the delegate does not succeed, the own stage is skipped and its result goes
                // to the caller unchanged.
                Handler(Looper.getMainLooper()).post {
                    clear()
                    callback?.serverSyncFinished(result)
                }
            }
        }

        // If the delegate returns false, the base sync starts right away; if it returns true, the
        // || stops there and the base sync runs later from delegateCallback.
        return delegateManager.performServerSync(applicationDelegate, context, appContext, delegateCallback, config) ||
                super.performServerSync(applicationDelegate, context, appContext, callback, config)
    }

    override fun relaunchServerSyncFor(context: Context): Boolean {
        val delegateManager = delegateServerSyncManager
            ?: return super.relaunchServerSyncFor(context)

        // The base relaunch is tried only when the delegate's relaunch returns false.
        return delegateManager.relaunchServerSyncFor(context) || super.relaunchServerSyncFor(context)
    }
}
