package org.calnenia.android.common.dataaccess.schedule;

import android.app.Activity;

import com.nispok.snackbar.Snackbar;

import java.util.concurrent.Semaphore;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;

/**
 * Helper task for acquire a semaphore.
 */
public class AcquireSemaphoreTask extends AbstractDataAccessTask<Void> {

    private final Semaphore semaphore;

    /**
     * Constructor. The callback will be informed about the result of this task via
     * {@link #callback#onSuccess(Object)} (or {@link #callback#onFailure(IDataAccessError)}.<br>
     * <br>
     *
     * @param anActivity any activity, may be null, passed to the {@link SimpleScheduler}.
     * @param aSemaphore a semaphore to acquire
     * @param aCallback the callback which will be called when task execution is finished (successfully or not).
     * May be null.
     */
    public AcquireSemaphoreTask(Activity anActivity, Semaphore aSemaphore, IDataAccessCallback<Void> aCallback) {
        super(anActivity, aCallback);
        this.semaphore = aSemaphore;
    }

    @Override
    protected Void fetchData(final Snackbar aSnackbar) {
        return null;
    }

    @Override
    public SnackbarDisplayPriority getSnackbarDisplayPriority() {
        // NONE means run() never requests a snackbar, so the zero text id below is never resolved.
        return SnackbarDisplayPriority.NONE;
    }

    @Override
    protected int getInitialSnackbarTextResId() {
        return 0;
    }

    @Override
    public Semaphore getSemaphore() {
        return this.semaphore;
    }

}
