package org.calnenia.ccnf.common.gui.util.serversync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.context.IApplicationDelegate;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * Keeps the arguments of the last launched sync so that a recreated context of the same class can
 * relaunch it. One set of state per manager: a new launch replaces it.
 */
public abstract class AbstractServerSyncManager implements IServerSyncManager
{
    private static final String TAG = "AbstractServerSyncManager"; //$NON-NLS-1$
    /**
     * Static, so every manager instance shares one lock even though the state fields belong to
     * each instance.
     */
    private static final Object SYNC = new Object();

    private ICcnfAppContext curAppContext;
    private Context curContext;
    private IApplicationDelegate curApplicationDelegate;
    private IServerSyncCallback curCallback;
    private ServerSyncConfig curConfig;

    /** Constructor. */
    public AbstractServerSyncManager()
    {
        // No code needed
    }

    /**
     * Launches the respective server sync procedure.
     *
     * @param curApplicationDelegate
     *            The current application delegate
     * @param curContext
     *            The current context
     * @param curAppContext
     *            The current application context
     * @param curCallback
     *            callback to inform about the result
     * @param curConfig
     *            specifies what should be synced
     */
    protected abstract void launchServerSync(IApplicationDelegate curApplicationDelegate, Context curContext, ICcnfAppContext curAppContext,
            IServerSyncCallback curCallback, ServerSyncConfig curConfig);

    /**
     * Sets all internal references to null.
     */
    @Override
    public void clear()
    {
        synchronized (SYNC)
        {
            this.curApplicationDelegate = null;
            this.curContext = null;
            this.curAppContext = null;
            this.curCallback = null;
            this.curConfig = null;
        }
    }

    /**
     * Dismisses the given dialog and logs an error message if this is not possible.
     *
     * @param dialog
     *            A dialog to dismiss
     */
    protected void dismissDialog(DialogInterface dialog)
    {
        // Dismissal can throw once the owning window is gone, so the error is only logged. A null
        // dialog is ignored.
        try
        {
            if (dialog != null)
            {
                dialog.dismiss();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception while dismissing a dialog.", e);
        }
    }

    /**
     * Displays a progress dialog for the given activity and returns it if successful.
     *
     * @param parent
     *            the Activity to use as parent for the progress dialog
     * @param config
     *            the server sync configuration containing the title and message
     * @return the actually displayed progress dialog or null if this could not be done
     */
    protected DialogInterface displayProgressDialog(AbstractCalneNiaActivity<?> parent, ServerSyncConfig config)
    {
        // The config must be non-null here. A null title or message falls back to the default
        // strings.
        if (parent != null && !parent.isFinishing())
        {
            String msgTitle = config.progressDialogTitle;
            if (msgTitle == null)
            {
                msgTitle = parent.getString(R.string.server_sync_default_title);
            }
            String msgText = config.progressDialogMessage;
            if (msgText == null)
            {
                msgText = parent.getString(R.string.server_sync_default_message);
            }
            try
            {
                // The dialog is indeterminate and cancelable; returns null if showing fails.
                return ProgressDialog.show(parent, msgTitle, msgText, true, true);
            }
            catch (RuntimeException e)
            {
                Log.e(TAG, "Unable to display progress dialog.", e);
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBusy(Context context)
    {
        boolean result;
        synchronized (SYNC)
        {
            // Throws on a null context. While nothing is stored, curContext is null and the result
            // is false.
            result = context.equals(this.curContext);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean performServerSync(IApplicationDelegate applicationDelegate, Context context, ICcnfAppContext appContext, //
            IServerSyncCallback callback, ServerSyncConfig config)
    {
        synchronized (SYNC)
        {
            // isBusy takes SYNC again; Java monitors are reentrant, so this does not block. Busy
            // means only "same context", so a sync stored for another context is overwritten.
            if (!isBusy(context))
            {
                this.curApplicationDelegate = applicationDelegate;
                this.curContext = context;
                this.curAppContext = appContext;
                this.curCallback = callback;
                this.curConfig = config;
                // launchServerSync runs while SYNC is held, so anything it blocks on also holds
                // off the other methods.
                launchServerSync(this.curApplicationDelegate, this.curContext, this.curAppContext, this.curCallback, this.curConfig);
                return true;
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean relaunchServerSyncFor(Context context)
    {
        synchronized (SYNC)
        {
            if (this.curContext == null)
            {
                return false;
            }
            if (!isBusy(context))
            {
                // Matching class names lets a new instance of the same activity take over the
                // stored sync.
                if (this.curContext.getClass().getName().equals(context.getClass().getName()))
                {
                    this.curContext = context;
                    launchServerSync(this.curApplicationDelegate, this.curContext, this.curAppContext, this.curCallback, this.curConfig);
                    return true;
                }
                // A context of a different class drops the stored sync entirely.
                clear();
                return false;
            }
        }
        // The given context is already the stored one, so nothing is relaunched.
        return true;
    }
}
