/*
 * Stands in for a sync manager but synchronises nothing: launching, dialogs and clearing do no
 * work. performServerSync reports an immediate SUCCESS to any given callback and claims the sync
 * was started. relaunchServerSyncFor and isBusy always answer false, so callers never see a
 * running or resumable sync.
 */
package org.calnenia.ccnf.common.gui.util.serversync;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.context.IApplicationDelegate;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * Dummy {@link IServerSyncManager} implementation.
 */
public class DummyServerSyncManager extends AbstractServerSyncManager {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void launchServerSync(final IApplicationDelegate refApplicationDelegate,
            final Context context, final ICcnfAppContext refAppContext,
            final IServerSyncCallback refCallback, final ServerSyncConfig refConfig) {
        // NOOP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DialogInterface displayProgressDialog(
            final AbstractCalneNiaActivity<?> refActivity,
            final ServerSyncConfig refConfig) {
        // No progress dialog is created, so callers get null as the dialog handle.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dismissDialog(final DialogInterface pd) {
        // NOOP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // NOOP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean performServerSync(final IApplicationDelegate refApplicationDelegate,
            final Context context,
            final ICcnfAppContext refAppContext,
            final IServerSyncCallback refCallback,
            final ServerSyncConfig refConfig) {
        if (refCallback != null) {
            // Posting to the main looper delivers SUCCESS after this method has returned, on the
            // main thread, as a real asynchronous sync would.
            new Handler(Looper.getMainLooper()).post(() -> refCallback.serverSyncFinished(ServerSyncResult.SUCCESS));
        }
        // True is returned even without a callback, so callers treat the sync as taken over; as a
        // delegate of GoogleFitServerSyncManager this stops the wrapper from starting its own sync
        // at once, leaving that to the posted SUCCESS.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean relaunchServerSyncFor(final Context context) {
        // Nothing is pending, so there is never a sync to relaunch.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBusy(final Context context) {
        // No sync ever runs, so this manager is never busy.
        return false;
    }

}
