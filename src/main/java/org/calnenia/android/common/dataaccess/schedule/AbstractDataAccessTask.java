package org.calnenia.android.common.dataaccess.schedule;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nispok.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;

/**
 * Base for a data access task.
 *
 * @param <T> the type of data object, defined by sub-classes
 */
public abstract class AbstractDataAccessTask<T> implements Runnable {
    /**
     * Only tags log output from this class; subclasses may define their own tag.
     */
    private static final String TAG = "AbstractDataAccessTask";

    protected SimpleScheduler scheduler;
    protected final Handler handler;

    protected final WeakReference<Activity> activityRef;
    private final IDataAccessCallback<T> callback;

    private IDataAccessError error;
    private boolean cancelled;

    /**
     * Constructor. The callback will be informed about the result of this task via
     * {@link #callback#onSuccess(Object)} (or {@link #callback#onFailure(IDataAccessError)}.<br>
     * <br>
     *
     * @param anActivity any activity, may be null, passed to the {@link SimpleScheduler}.
     * @param aCallback the callback which will be called when task execution is finished (successfully or not).
     * May be null.
     */
    public AbstractDataAccessTask(final Activity anActivity,
                                  final IDataAccessCallback<T> aCallback) {
        // Bound to the main looper so that callbacks and UI updates can be posted from the worker
        // thread that runs this task.
        this.handler = new Handler(Looper.getMainLooper());
        // Held weakly so a queued or running task does not keep a finished activity alive.
        this.activityRef = anActivity == null ? null : new WeakReference<>(anActivity);
        this.callback = aCallback;
    }

    /**
     * Get any semaphore to be passed to the {@link SimpleScheduler}.
     *
     * @return an semaphore, may be null.
     */
    public Semaphore getSemaphore() {
       return null;
    }

    /**
     * Get the task priority to be passed to the {@link SimpleScheduler}.
     *
     * @return the task priority, never null.
     */
    public DataAccessTaskPriority getTaskPriority() {
        return DataAccessTaskPriority.REGULAR;
    }

    /**
     * Only sets the flag. run() checks it before fetching data and again when choosing which
     * callback method to call.
     */
    public void onCancelled() {
        this.cancelled = true;
    }

    /**
     * Get any "single instance key" to be passed to the {@link SimpleScheduler}.
     *
     * @return any single instance key, may be null.
     */
    public String getSingleInstanceKeyForScheduler() {
        return null;
    }

    /**
     * Template method to fetch the data object.
     *
     * @param aSnackbar any snack bar (from the scheduler), may be null.
     * @return the data object, may be null.
     */
    protected abstract T fetchData(Snackbar aSnackbar);

    /**
     * Get the priority for displaying a snackbar in this task. Defined by sub-classes.
     *
     * @return one of the priority, never null.
     */
    public abstract SnackbarDisplayPriority getSnackbarDisplayPriority();

    /**
     * Get the ID of some text resource (a String) for displaying in the snackbar of the scheduler.
     * Defined by sub-classes.
     *
     * @return the id of some text resource
     */
    protected abstract int getInitialSnackbarTextResId();

    /**
     * Check if this task is cancelled.
     *
     * @return true if cancelled, else false.
     */
    protected boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Get the current error if any and if set by {@link AbstractDataAccessTask#setError(IDataAccessError)}.
     *
     * @return the current error or null.
     */
    protected IDataAccessError getError() {
        return this.error;
    }

    /**
     * Set an error object. Call by {@link #fetchData(Snackbar)} on any error.
     *
     * @param anError the error, may be null.
     */
    protected void setError(IDataAccessError anError) {
        this.error = anError;
    }

    @Override
    public final void run() {
        boolean success = false;
        T data = null;
        Snackbar snackbar = null;
        try {
            if (!isCancelled()) {
                // A snackbar is requested only when the task has a live scheduler and an activity
                // reference, and its priority is not NONE. So any snackbar here implies a non-null
                // scheduler when it is hidden later.
                if (this.activityRef != null && this.scheduler != null && !SnackbarDisplayPriority.NONE.equals(getSnackbarDisplayPriority())) {
                    // get any snackbar
                    snackbar = this.scheduler.displaySnackbar(this.activityRef, getSnackbarDisplayPriority(), getInitialSnackbarTextResId());
                }
                data = fetchData(snackbar);
                // The run counts as successful only if fetchData set no error. A null result alone
                // is not a failure.
                success = this.error == null;
            }
        } finally {
            // hide snackbar (if any)
            if (snackbar != null) {
                this.scheduler.hideSnackbar();
            }
            // A cancelled flag takes precedence over success. A task cancelled while fetchData was
            // running reports onCancelled even if data was fetched.
            if (this.callback != null) {
                // now inform callback
                if (isCancelled()) {
                    // cancelled task
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        this.callback.onCancelled();
                    } else {
                        this.handler.post(this.callback::onCancelled);
                    }
                } else if (success) {
                    // call callback
                    if (this.callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                        final T finalData = data;
                        this.handler.post(() -> this.callback.onSuccess(finalData));
                    } else {
                        this.callback.onSuccess(data);
                    }
                } else {
                    // call call-back with error:
                    if (this.error == null) {
                        // This branch is also reached when fetchData throws. The callback then
                        // gets an UnknownDataAccessError and the exception still propagates after
                        // this block.
                        Log.e(TAG, "Task execution was not successful, but no error was set! Task: " + this.getClass().getName());
                        this.error = new UnknownDataAccessError();
                    }
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        this.callback.onFailure(this.error);
                    } else {
                        this.handler.post(() -> this.callback.onFailure(this.error));
                    }
                }
            }
            // This runs in the finally block, so the scheduler is told the task finished even when
            // fetchData throws. Clearing the field afterwards makes later updateSnackbarText calls
            // do nothing.
            SimpleScheduler theScheduler = this.scheduler;
            if (theScheduler != null) {
                theScheduler.finished(this);
                this.scheduler = null;
            }
        }
    }

    /**
     * Called by the scheduler to keep a reference to it.
     *
     * @param aScheduler the scheduler
     */
    public void setScheduler(final SimpleScheduler aScheduler) {
        this.scheduler = aScheduler;
    }

    /**
     * Update text and show percentage progress in snackbar.
     *
     * @param aTextResId the text id
     * @param progressPercentage the percentage (0 <= progressPercentage) && (progressPercentage <= 100)
     */
    protected void updateSnackbarText(final int aTextResId, final double progressPercentage) {
        // The percentage must lie within 0..100, the text id must be non-zero and the activity
        // still alive. Otherwise the update is dropped silently.
        if ((this.activityRef != null) && (this.activityRef.get() != null) && this.scheduler != null
                && (aTextResId != 0) && (!(progressPercentage < 0.0)) && (!(progressPercentage > 100.0))
                && !SnackbarDisplayPriority.NONE.equals(getSnackbarDisplayPriority())) {
            this.scheduler.updateSnackbarText(this.activityRef, getSnackbarDisplayPriority(), aTextResId, progressPercentage);
        }
    }

}
