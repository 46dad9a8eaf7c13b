/*
 * Lets the user back up the internal database to a ZIP document, or restore it from one, using the
 * system document picker to choose the file. pressedStartButton opens the create picker or the
 * open picker according to the view model's backup mode. The picker result goes to
 * onCreateDocumentResult or onOpenDocumentResult, which request the internal database. Once the
 * database is delivered, they start a BackgroundWorker or RestoreWorker wrapped around BackupUtil
 * or RestoreUtil. Progress comes back through BackupHandler or RestoreHandler into the shared
 * BackupViewModel, which the data-bound layout observes. The view model's start flag is true while
 * a worker runs and is recomputed from the workers on resume and on failure.
 */
package org.calnenia.ccnf.common.gui.backup;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.backup.BackupSettings;
import app.backup.BackupUtil;
import backup.RestoreSettings;
import app.backup.RestoreUtil;
import app.feedback.ui.BackupActivityBinding;
import db.BackgroundWorker;
import db.BackupViewModel;
import db.RestoreWorker;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

public class BackupAndRestoreActivity2 extends AbstractNavDrawerActivity {

    /**
     * Set when a backup starts and kept after it ends, so updateEnableState can ask it whether it
     * is still active. It is null until the first backup in this activity instance, and in every
     * newly created instance.
     */
    private BackgroundWorker backupTask;
    /**
     * Plays the same role as backupTask, for restores.
     */
    private RestoreWorker restoreTask;
    /**
     * Shared with the layout through data binding and with both handlers, which write progress,
     * maximum and the start flag into it. It is obtained through ViewModelProvider, so it outlives
     * configuration changes.
     */
    private BackupViewModel viewModel;
    /**
     * Both launchers are registered in onCreate and used by pressedStartButton; each one routes
     * its picker result to one of the two result methods.
     */
    private ActivityResultLauncher<Intent> createDocumentLauncher;
    private ActivityResultLauncher<Intent> openDocumentLauncher;


    /**
     * Does nothing unless the result code equals RESULT_OK and the returned intent carries a data URI, so a
     * cancelled picker leaves the screen unchanged.
     */
    private void onCreateDocumentResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultData = result.getData();
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    ICcnfAppContext appContext = getAppContext();
                    final CcnfPreferences preferences = appContext.getPreferences();
                    // Built before the database is requested and captured by the callback, so the
                    // target URI is fixed when the picker returns.
                    final BackupSettings settings = new BackupSettings(uri.toString(), null);
                    // On success the database goes to onDatabaseAvailable. On failure the start
                    // flag is recomputed from the workers and then the error is reported.
                    // Cancellation changes nothing.
                    final IDataAccessCallback dacbBackup =
                            new IDataAccessCallback() {

                                @Override
                                public void onSuccess(Object data) {
                                    onDatabaseAvailable((ICcnfDatabase) data);
                                }

                                @Override
                                public void onCancelled() {
                                    //dummy
                                }

                                @Override
                                public void onFailure(
                                        final IDataAccessError error) {
                                    updateEnableState();
                                    handleDataAccessError(error);
                                }

                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return true;
                                }

                                /**
                                 * Starts the backup thread.
                                 *
                                 * @param db  Database to back up
                                 */
                                @SuppressWarnings({"unused"})
                                public void onDatabaseAvailable(ICcnfDatabase db) {
                                    // A null database starts nothing and leaves the start flag as
                                    // it was.
                                    if (db != null) {
                                        // Handler's implicit no-argument constructor binds
                                        // BackupHandler to the looper of the thread running this
                                        // callback, so the worker's progress messages are handled
                                        // there. The constructor also resets the view model to 0
                                        // of 100.
                                        BackupHandler backupHandler = new BackupHandler(
                                                BackupAndRestoreActivity2.this,
                                                preferences,
                                                viewModel);
                                        // The new worker replaces any earlier one in backupTask,
                                        // and from then on it drives updateEnableState.
                                        backupTask = new BackgroundWorker(
                                                new BackupUtil(BackupAndRestoreActivity2.this,
                                                        backupHandler,
                                                        db,
                                                        settings,
                                                        preferences,
                                                        true)
                                        );
                                        backupTask.start();
                                        // Marks a run in progress; BackupHandler sets the flag
                                        // back to false once progress reaches the maximum.
                                        viewModel.setStartEnabled(true);
                                    }
                                }
                            };
                    // Here this is the activity, not the callback; the database arrives later
                    // through dacbBackup.
                    appContext.getDataAccess().getInternalDatabaseAccess(this, dacbBackup);
                }
            }
        }
    }


    /**
     * Mirrors onCreateDocumentResult for the open picker. Nothing happens unless the result is
     * RESULT_OK with a data URI; the internal database is then requested as the restore target.
     */
    private void onOpenDocumentResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultData = result.getData();
            if (resultData != null) {
                Uri uri = resultData.getData();
                if (uri != null) {
                    final RestoreSettings restoreSettings = new RestoreSettings(uri.toString(),
                            null);
                    final ICcnfAppContext appContext = getAppContext();
                    final IDataAccessCallback dacbRestore =
                            new IDataAccessCallback() {

                                @Override
                                public void onSuccess(Object data) {
                                    onDatabaseAvailable((ICcnfDatabase) data);
                                }

                                @Override
                                public void onCancelled() {
                                    //dummy
                                }

                                @Override
                                public void onFailure(
                                        final IDataAccessError error) {
                                    updateEnableState();
                                    handleDataAccessError(error);
                                }

                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return true;
                                }

                                /**
                                 * Starts the restore thread.
                                 *
                                 * @param db  Database to restore to
                                 */
                                @SuppressWarnings({"unused"})
                                public void onDatabaseAvailable(ICcnfDatabase db) {
                                    if (db != null) {
                                        // Unlike the backup path, this handler gets no
                                        // preferences; RestoreUtil receives the data access object
                                        // and the preferences directly.
                                        RestoreHandler restoreHandler = new RestoreHandler(
                                                BackupAndRestoreActivity2.this,
                                                viewModel);
                                        restoreTask = new RestoreWorker(
                                                new RestoreUtil(BackupAndRestoreActivity2.this,
                                                        restoreHandler,
                                                        db,
                                                        appContext.getDataAccess(),
                                                        appContext.getPreferences(),
                                                        restoreSettings)
                                        );
                                        restoreTask.start();
                                        // RestoreHandler clears this flag when the restore reaches
                                        // its maximum progress.
                                        viewModel.setStartEnabled(true);
                                    }
                                }
                            };
                    // As with backup, this is the activity, and the database arrives later through
                    // dacbRestore.
                    appContext.getDataAccess().getInternalDatabaseAccess(this, dacbRestore);
                }
            }
        }
    }


    /**
     * Sets the start flag to true exactly when a worker started by this instance is still active.
     * With no worker started, for example right after the activity is recreated, the flag becomes
     * false.
     */
    private void updateEnableState() {
        final boolean backupActive = backupTask != null && backupTask.isActive();
        final boolean restoreActive = restoreTask != null && restoreTask.isActive();
        final boolean enabled = backupActive || restoreActive;
        viewModel.setStartEnabled(enabled);
    }

    @Override
    protected boolean checkPurineTestPeriod() {
        return true;
    }

    @Override
    protected int getMainLayoutId() {
        return org.calnenia.ccnf.common.R.id.scrollView;
    }

    /**
     * No banner ads are shown on this screen, so getAdMobUnitId supplies no unit id either.
     */
    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    protected List<AppPermission> getLocalAppPermissions() {
        // Three network permissions, each flagged true and explained by the same backup string
        // resource.
        final List<AppPermission> result = new ArrayList<>();
        result.add(new AppPermission(Manifest.permission.INTERNET, true, org.calnenia.ccnf.common.R.string.permission_internet_backup));
        result.add(new AppPermission(Manifest.permission.ACCESS_NETWORK_STATE, true, org.calnenia.ccnf.common.R.string.permission_internet_backup));
        result.add(new AppPermission(Manifest.permission.ACCESS_WIFI_STATE, true, org.calnenia.ccnf.common.R.string.permission_internet_backup));
        return result;
    }

    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog("BackupAndRestoreActivity2", "onCreate");

        // Registration happens in onCreate, before the activity is started, as the activity result
        // API requires. Both launchers use the generic StartActivityForResult contract because
        // pressedStartButton builds the intents by hand.
        createDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onCreateDocumentResult);
        openDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onOpenDocumentResult);

        BackupActivityBinding binding = BackupActivityBinding.inflate(getLayoutInflater());
        // The lifecycle owner must be set so that LiveData in the view model updates the bound
        // views.
        binding.setLifecycleOwner(this);
        setContentView(binding.getRoot());
        viewModel = new ViewModelProvider(this).get(BackupViewModel.class);
        binding.setViewModel(viewModel);

        // The toolbar is optional in the layout. When present, its own title view shows the backup
        // title, and the action bar's default title is hidden so the title does not appear twice.
        final Toolbar toolbar = findViewById(org.calnenia.ccnf.common.R.id.toolbar);
        if (toolbar != null) {
            final TextView tv = toolbar.findViewById(org.calnenia.ccnf.common.R.id.toolbar_title);
            if (tv != null) {
                tv.setText(org.calnenia.ccnf.common.R.string.backup_title);
            }
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        initNavDrawer(org.calnenia.ccnf.common.R.id.drawerLayout,
                org.calnenia.ccnf.common.R.id.navDrawerMainLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the start flag when the screen comes back, for example after a picker closes
        // or after a worker finished in the meantime.
        updateEnableState();
    }

    /**
     * Do backup and restore (depending on the mode).
     *
     * @param v  View
     */
    public void pressedStartButton(final View v) {
        // Does nothing while the activity is finishing, so a late tap cannot launch a picker.
        if (isFinishing()) {
            return;
        }
        cancelSnackbar();
        final Boolean backupMode;
        try {
            // Any value other than Boolean.TRUE, including null before a mode is set, takes the
            // restore branch.
            backupMode = viewModel.getBackupMode().getValue();
            if (backupMode == Boolean.TRUE) {
                String appName = getAppContext().getAppName(this, true);
                // Backup mode suggests a file name built from the app name; the picker creates the
                // document and returns its URI.
                String fileName = BackupUtil.Companion.createBackupFileName(appName);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                this.createDocumentLauncher.launch(intent);
            } else {
                // Restore mode lets the user pick an existing ZIP document.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                this.openDocumentLauncher.launch(intent);
            }
        } catch (RuntimeException e) {
            SnackbarManager.show(Snackbar.with(BackupAndRestoreActivity2.this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(org.calnenia.android.common.R.string.error_no_file_system_viewer)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                    BackupAndRestoreActivity2.this);
        }
    }

    @Override
    public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
        // 1132 is the caller key RestoreHandler puts on its restart dialog. Whichever button is
        // pressed, the init activity is relaunched as the root of a new task before Util.exitApp
        // is called; other keys go to the base class.
        if (callerKey == 1132L) {
            final Class<?> intentClass = getAppContext().getInitActivityClass();
            final Intent intent = Intent.makeRestartActivityTask(new ComponentName(this, intentClass));
            // Restricts the restart intent to this app's own package.
            intent.setPackage(getPackageName());
            startActivity(intent);
            Util.exitApp();
        } else {
            super.onClick(callerKey, dialog, which);
        }
    }
}
