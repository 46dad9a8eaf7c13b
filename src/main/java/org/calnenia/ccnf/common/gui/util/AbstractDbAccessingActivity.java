/*
 * Base activity for data-loading screens: it routes data access errors and runs queued work
 * packages one after another. A 401 in the world edition restarts the init activity with user
 * authentication forced. Packages go into a synchronized list, and
 * executeWorkPackagesWaitingForData copies and clears that list and walks the copy with an
 * iterator. Each package's callback resumes the walk, so a package starts only after the previous
 * one reports success, while a failure or cancel ends the chain at the caller's callback. onCreate
 * also registers a Health Connect permission request, which launchGarmeRaPermissionLauncher needs,
 * and the nav drawer mail button opens an email chooser.
 */
package org.calnenia.ccnf.common.gui.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.health.connect.client.PermissionController;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.garmera.GarmeRaClient;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.context.SupportConfiguration;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.KnownHttpReturnCodes;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.bufferlog.BufferLog;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

public abstract class AbstractDbAccessingActivity extends AbstractCalneNiaActivity<ICcnfAppContext> {
    private static final String TAG = "AbstractDbAccessingActivity";

    /**
     * Pending packages, guarded by synchronizing on this list; filled by
     * addWorkPackageWaitingForData and emptied by executeWorkPackagesWaitingForData and onDestroy.
     */
    private final List<IWorkPackageWaitingForData> workPackageQueue = new ArrayList<>(2);

    /**
     * Holds the BufferLog of the pending permission request so the result handler can pass it on;
     * created in onCreate.
     */
    private GarmeRaPermissionsActivityLauncherHelper garmeRaPermissionsActivityLauncherHelper;

    /**
     * Assigned in onCreate; launchGarmeRaPermissionLauncher relies on that having run.
     */
    private ActivityResultLauncher<Set<String>> garmeRaPermissionsActivityLauncher;

    /**
     * Contract that takes the permissions to request and yields the set the user granted.
     */
    private final ActivityResultContract<Set<String>, Set<String>> garmeRaPermissionsActivityResultContract =
            PermissionController.createRequestPermissionResultContract();

    /**
     * Uses the app context's support configuration and treats the activity as staying open.
     */
    public void handleDataAccessError(IDataAccessError dataAccessError) {
        this.handleDataAccessError(dataAccessError, getAppContext().getSupportConfig(), false);
    }

    public void handleDataAccessError(IDataAccessError dataAccessError, boolean activityWillFinish) {
        this.handleDataAccessError(dataAccessError, getAppContext().getSupportConfig(), activityWillFinish);
    }

    /**
     * Nothing happens once the activity is finishing or the error is null. A 401 in the world
     * edition starts InitActivity, looked up by class name, with the extra asking it not to skip
     * user authentication, and returns without default handling. Every other case goes to the
     * superclass, including a 401 whose class lookup fails.
     */
    @Override
    public void handleDataAccessError(IDataAccessError dataAccessError,
            SupportConfiguration cfg, boolean activityWillFinish) {
        if (!isFinishing() && dataAccessError != null) {
            if (KnownHttpReturnCodes.CODE401_UNAUTHORIZED.equals(dataAccessError)) {
                Class<? extends Activity> initActivityClass = null;
                if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
                    try {
                        initActivityClass = (Class<? extends Activity>) Class.forName("org.calnenia.ccnf.world.gui.main.InitActivity");
                    } catch (ClassNotFoundException e) {
                        // ignore
                    }
                }
                if (initActivityClass != null) {
                    final Intent intent = new Intent(this, initActivityClass);
                    intent.putExtra(IDataExtra.EXTRA_DONT_SKIP_USER_AUTH, true);
                    if (!isFinishing()) {
                        // Resets the data access layer's internal scheduler before the
                        // authentication screen is started.
                        getAppContext().getDataAccess().getInternalScheduler().reset();
                    }
                    startActivity(intent);
                    return;
                }
            }
            super.handleDataAccessError(dataAccessError, cfg, activityWillFinish);
        }
    }

    /**
     * One step of the queue walk: takes the next package and hands it a callback whose onSuccess
     * re-enters this method with the same iterator. When the iterator is exhausted the caller's
     * callback gets onSuccess(null). Example with packages A and B: A runs, A's success starts B,
     * and B's success finds no next item and completes the caller.
     */
    private void processNextWorkPackage(final Iterator<IWorkPackageWaitingForData> iter, final IDataAccessCallback<Void> callback) {
        if (iter.hasNext()) {
            final IDataAccessCallback<Void> workCallback = new IDataAccessCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    resumeWorkPackageQueue(AbstractDbAccessingActivity.this, iter, callback);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Requests that onSuccess, and with it the start of the next package, be
                    // delivered on the UI thread.
                    return true;
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }

                @Override
                public void onFailure(IDataAccessError dataAccessError) {
                    callback.onFailure(dataAccessError);
                }
            };

            final IWorkPackageWaitingForData work = iter.next();
            // A package asking for the UI thread is posted to the main looper when called from a
            // background thread; otherwise it runs synchronously here.
            if (work.callDataAvailableFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).post(() ->
                        // run the work package on the UI thread
                        work.dataAvailable(workCallback)
                );
            } else {
                work.dataAvailable(workCallback);
            }
        } else {
            // all work done, call onSuccess from the UI thread if necessary...
            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onSuccess(null)
                );
            } else {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Static re-entry point used by the anonymous callback; takes raw Iterator and callback types.
     */
    static void resumeWorkPackageQueue(AbstractDbAccessingActivity activity, Iterator iter, IDataAccessCallback callback) {
        activity.processNextWorkPackage(iter, callback);
    }

    /**
     * Adds the given work package to the list in which all enqueued work packages are held.
     * Call {@link #executeWorkPackagesWaitingForData(IDataAccessCallback)} to execute the work in the right order.
     */
    protected void addWorkPackageWaitingForData(IWorkPackageWaitingForData work) {
        // Rejecting null keeps the queue free of entries that would later be invoked.
        if (work == null) {
            throw new IllegalArgumentException("work was null");
        }
        synchronized (this.workPackageQueue) {
            this.workPackageQueue.add(work);
        }
    }

    /**
     * Executes all previously added work packages (see {@link #addWorkPackageWaitingForData(IWorkPackageWaitingForData)})
     * one after another in the order they were added; the given callback is notified when all of them are done.
     */
    protected void executeWorkPackagesWaitingForData(final IDataAccessCallback<Void> callback) {
        // Copying and clearing under the lock means packages added while this batch runs wait for
        // the next call instead of joining it. The first package's synchronous part still runs
        // while the lock is held.
        synchronized(this.workPackageQueue) {
            if (!this.workPackageQueue.isEmpty()) {
                // execute work packages queue on the current thread
                final List<IWorkPackageWaitingForData> tempQueue = new ArrayList<>(this.workPackageQueue);
                this.workPackageQueue.clear();

                processNextWorkPackage(tempQueue.iterator(), callback);
            } else {
                // With nothing queued the callback still completes, on the UI thread if it asks
                // for that.
                if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                } else {
                    callback.onSuccess(null);
                }
            }
        }
    }

    /**
     * Ignored once finishing. The BufferLog is stored on the helper before launching so the result
     * can be reported together with it.
     */
    public void launchGarmeRaPermissionLauncher(Set<String> permissions, BufferLog bufferLog) {
        if (!isFinishing()) {
            garmeRaPermissionsActivityLauncherHelper.setBufferLog(bufferLog);
            garmeRaPermissionsActivityLauncher.launch(permissions);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions thrown by the superclass's result handling are caught and dropped.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        garmeRaPermissionsActivityLauncherHelper = new GarmeRaPermissionsActivityLauncherHelper();
        // The Activity Result API requires registration before the activity is started, hence
        // onCreate; results go to the helper's onGrantedPermissions.
        garmeRaPermissionsActivityLauncher = registerForActivityResult(
                garmeRaPermissionsActivityResultContract, garmeRaPermissionsActivityLauncherHelper::onGrantedPermissions);
    }

    @Override
    protected void onDestroy() {
        // Drops packages that were queued but never executed; a batch already running keeps its
        // own copy.
        synchronized(this.workPackageQueue) {
            this.workPackageQueue.clear();
        }
        super.onDestroy();
    }

    /**
     * Subject is the localized prefix, a space, the app name, then a space and the version name
     * when known. The send intent goes to the address in prefs_about_email_text through a chooser.
     * If starting it throws, a short snackbar reports that no email app is available.
     */
    public void pressedNavDrawerMailButton(View v) {
        KeyboardUtil.INSTANCE.hideKeyboard(this, v);
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getString(R.string.main_navdrawer_email_subject));
        sb.append(' ');
        sb.append(this.getAppContext().getAppName(this, false));
        try {
            final PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            final String version = pi.versionName;
            if (version != null) {
                sb.append(' ');
                sb.append(version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the subject simply lacks the version.
            Log.w(TAG, "Unable to determine app version name", e);
        }
        try {
            final Intent i = new Intent(Intent.ACTION_SEND);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.prefs_about_email_text) });
            i.putExtra(Intent.EXTRA_SUBJECT, sb.toString());
            i.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(i, this.getString(R.string.main_navdrawer_email_chooser)));
        } catch (RuntimeException e) {
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(org.calnenia.android.common.R.string.error_noemailapp)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true),
                    this);
        }
    }

    /**
     * Passes the activity result on to GarmeRaClient, together with the BufferLog set before
     * launch.
     */
    private static final class GarmeRaPermissionsActivityLauncherHelper {
        private BufferLog bufferLog;

        public void onGrantedPermissions(Set<String> grantedPermissions) {
            GarmeRaClient.INSTANCE
                    .onPermissionsResult(grantedPermissions, bufferLog);

            // Cleared so a later result without a new setBufferLog does not reuse this log.
            bufferLog = null;
        }

        public void setBufferLog(BufferLog bufferLog) {
            this.bufferLog = bufferLog;
        }
    }
}
