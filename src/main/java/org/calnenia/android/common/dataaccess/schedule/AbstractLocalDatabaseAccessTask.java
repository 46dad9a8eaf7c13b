package org.calnenia.android.common.dataaccess.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.nispok.snackbar.Snackbar;

import service.DatabaseServiceConnection;

import org.calnenia.android.common.R;
import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.DataAccessErrorCategories;
import org.calnenia.android.common.dataaccess.error.DataAccessErrorResolveStrategy;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.database.ILocalDatabase;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.android.common.util.Util;

/**
 * Base for a data access task which uses a local database.
 *
 * @param <T> the type of data object, defined by sub-classes
 * @param <U> the type of the local database
 */
public abstract class AbstractLocalDatabaseAccessTask<T, U extends ILocalDatabase> extends AbstractDataAccessTask<T> {
    private static final String TAG = "AbstractLocalDatabaseAccessTask";
    private static final boolean DEBUG_MODE = false;
    /**
     * In milliseconds; used separately for binding the service and for opening the database.
     */
    private static final long MAX_DATABASE_CREATION_TIMEOUT = 120000L;
    private static final long DATABASE_CREATION_POLLING_INTERVAL = 150L;

    private final ILocalDatabaseStorage<U> dbStorage;

    /**
     * Constructor. The callback will be informed about the result of this task via
     * {@link #callback#onSuccess(Object)} (or {@link #callback#onFailure(IDataAccessError)}.<br>
     * <br>
     *
     * @param anActivity any activity, may be null, passed to the {@link SimpleScheduler}.
     * @param aCallback the callback which will be called when task execution is finished (successfully or not).
     *                  May be null.
     * @param aDbStorage a database storage, never null.
     */
    public AbstractLocalDatabaseAccessTask(
            final AbstractCalneNiaActivity<?> anActivity, final IDataAccessCallback<T> aCallback,
            final ILocalDatabaseStorage<U> aDbStorage) {
        super(anActivity, aCallback);
        this.dbStorage = aDbStorage;
    }

    /**
     * Wrapper for the database service class to use.
     *
     * @return the class of the database service
     */
    protected abstract Class<? extends Service> getDatabaseServiceClass();

    /**
     * Template method to fetch the data object.
     *
     * @param aSnackbar any snack bar (from the scheduler), may be null.
     * @param aLocalDatabase the local database, never null
     * @return the data object, may be null.
     */
    protected abstract T fetchData(Snackbar aSnackbar, final U aLocalDatabase);

    @Override
    protected final T fetchData(final Snackbar aSnackbar) {
        if (isCancelled()) {
            return null;
        }
        // A database already kept by the storage is reused without binding the service again.
        final U database = this.dbStorage.getDatabase();
        if (database != null) {
            try {
                return fetchData(aSnackbar, database);
            } catch (RuntimeException e) {
                Log.e(TAG, "Exception while executing database command (1)", e);
                setError(new DatabaseExecutionError(R.string.dataaccess_error_localdb_execute, e.getLocalizedMessage()));
                return null;
            }
        }
        final U newDatabase;
        try {
            newDatabase = initDatabase(aSnackbar);
        } catch (RuntimeException e) {
            Log.e(TAG, "Exception while database initialization", e);
            setError(new DatabaseInitError(R.string.dataaccess_error_localdb_noopen, e.getLocalizedMessage()));
            return null;
        }
        // initDatabase normally sets an error before returning null. This fallback ensures the
        // callback never sees a failure without an error.
        if (newDatabase == null) {
            // an error is usually set by initDatabase(Snackbar)
            if (getError() == null) {
                Log.e(TAG, "Database initialization failed, but got no exception");
                setError(new DatabaseInitError(R.string.dataaccess_error_localdb_noopen));
            }
            return null;
        }
        // remember database for the next call to this task
        this.dbStorage.setDatabase(newDatabase);
        if (isCancelled()) {
            return null;
        }
        try {
            // run any database commands now
            return fetchData(aSnackbar, newDatabase);
        } catch (RuntimeException e) {
            Log.e(TAG, "Exception while executing database command (2)", e);
            setError(new DatabaseExecutionError(R.string.dataaccess_error_localdb_execute, e.getLocalizedMessage()));
            return null;
        }
    }

    /**
     * Initialize database if needed.
     *
     * @return an ILocalDatabase instance (not closed yet) or null if any error (use {@link AbstractDataAccessTask#getError()})
     */
    @SuppressLint({"WrongConstant"})
    private U initDatabase(final Snackbar aSnackbar) {
        Log.i(TAG, "Starting database initialization...");
        if ((this.activityRef != null) && (aSnackbar != null)) {
            // update snackbar text
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                final Activity theActivity = this.activityRef.get();
                if (theActivity != null && !theActivity.isFinishing()) {
                    aSnackbar.updateText(theActivity.getString(R.string.dataaccess_snackbar_localdb_init));
                }
            } else {
                this.handler.post(() -> {
                    final Activity theActivity = activityRef.get();
                    if (theActivity != null && !theActivity.isFinishing()) {
                        aSnackbar.updateText(theActivity.getString(R.string.dataaccess_snackbar_localdb_init));
                    }
                });
            }
        }

        // get database connection:
        final DatabaseServiceConnection databaseConnection = new DatabaseServiceConnection();
        // Needs a scheduler to be set; the service is bound from the scheduler's context, not the
        // activity's.
        final Context context = this.scheduler.getContext();
        if (!context.bindService(new Intent(context, getDatabaseServiceClass()), databaseConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Database initialization FAILED. Service not bound. Binding service failed (1).");
            setError(new DatabaseInitError(R.string.dataaccess_error_localdb_nobind));
            return null;
        }

        // Polls every 150 ms for at most 120000 ms, which is 2 minutes or about 800 polls, until
        // the connection reports bound. An interrupt ends the wait early, and the check below then
        // decides.
        final long binding_starttime = System.currentTimeMillis();
        while (!databaseConnection.isBound()
                && (System.currentTimeMillis() - binding_starttime < MAX_DATABASE_CREATION_TIMEOUT)) {
            try {
                Thread.sleep(DATABASE_CREATION_POLLING_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }

        final U database = databaseConnection.isBound() ? (U) databaseConnection.getService() : null;

        if (database == null) {
            Log.e(TAG, "Database initialization FAILED. Service not bound. Binding service failed (2).");
            context.unbindService(databaseConnection);
            setError(new DatabaseInitError(R.string.dataaccess_error_localdb_noconnect));
            return null;
        }

        // A second wait with the same 2-minute limit, now for the database to open. Binding and
        // opening together can block this worker thread for up to about 4 minutes.
        final long creation_starttime = System.currentTimeMillis();
        while (!database.isOpen()
                && (System.currentTimeMillis() - creation_starttime < MAX_DATABASE_CREATION_TIMEOUT)) {
            try {
                Thread.sleep(DATABASE_CREATION_POLLING_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (!database.isOpen()) {
            Log.e(TAG, "Database initialization FAILED. Unable to open.");
            context.unbindService(databaseConnection);
            setError(new DatabaseInitError(R.string.dataaccess_error_localdb_noopen));
            return null;
        }

        Log.i(TAG, "Database initialization finished.");

        // The locale is updated only when the activity is still alive and is an
        // AbstractCalneNiaActivity, which supplies the app context.
        if (this.activityRef != null) {
            final Activity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing() && (activity instanceof AbstractCalneNiaActivity)) {
                database.updateLocale(context, ((AbstractCalneNiaActivity<?>) activity).getAppContext());
            }
        }

        // Switches the text back from the initialisation message to the task's own initial text. A
        // zero id leaves the initialisation message in place.
        if ((this.activityRef != null) && (aSnackbar != null)) {
            // update snackbar text
            final int textResId = getInitialSnackbarTextResId();
            if (textResId != 0) {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    final Activity currentActivity = this.activityRef.get();
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        aSnackbar.updateText(currentActivity.getString(textResId));
                    }
                } else {
                    this.handler.post(() -> {
                        final Activity currentActivity = activityRef.get();
                        if (currentActivity != null && !currentActivity.isFinishing()) {
                            aSnackbar.updateText(currentActivity.getString(textResId));
                        }
                    });
                }
            }
        }

        return database;
    }

    /**
     * Indicates any error from database init.
     */
    private static class DatabaseInitError implements IDataAccessError {

        private final int textResId;
        private final String additionalErrorText;

        /**
         * Constructor.
         *
         * @param aTextResId any text res id, resolvable string in {@link #getDescription(Context)}.
         */
        /* package */ DatabaseInitError(final int aTextResId) {
           this(aTextResId, null);
        }

        /**
         * Constructor.
         *
         * @param aTextResId any text res id, resolvable string in {@link #getDescription(Context)}.
         * @param anAdditionalErrorText platform error text, used in {@link #getDescription(Context)}.
         */
        /* package */ DatabaseInitError(final int aTextResId, final String anAdditionalErrorText) {
            this.textResId = aTextResId;
            this.additionalErrorText = anAdditionalErrorText;
        }

        @Override
        public DataAccessErrorCategories getCategory() {
            return DataAccessErrorCategories.LOCAL_DB;
        }

        @Override
        public DataAccessErrorResolveStrategy getResolveStrategy() {
            // Init failures are treated as temporary, so callers are asked to retry later.
            return DataAccessErrorResolveStrategy.RETRY_LATER;
        }

        @SuppressWarnings("StringConcatenation")
        @Override
        public String getDescription(final Context aContext) {
            // A context is required to resolve the text resource.
            if (aContext == null) {
                throw new IllegalArgumentException("context was null");
            }
            // A blank extra text is left out. Otherwise the result reads as the resource text, a
            // comma, a space, then the platform text.
            return Util.isNullOrTrimEmpty(this.additionalErrorText)
                    ? aContext.getString(this.textResId)
                    : (aContext.getString(this.textResId) + ", " + this.additionalErrorText);
        }

    }

}
