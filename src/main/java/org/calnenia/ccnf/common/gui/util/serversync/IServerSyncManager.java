package org.calnenia.ccnf.common.gui.util.serversync;

import android.content.Context;

import org.calnenia.android.common.context.IApplicationDelegate;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * Stores all activity independent entities relating to the server syncing process like the current context and a callback reference.
 *
 */
public interface IServerSyncManager
{
    /**
     * Checks if the manager is currently busy with performing a server sync for the given context.
     * 
     * @param context
     *            the context to check for
     * @return true if it is busy and the given context is the one the server sync was launched for
     */
    boolean isBusy(Context context);

    /**
     * Performs a configurable server sync with the given arguments unless the manager is already busy executing a server sync job for the given
     * Context.
     * 
     * @param applicationDelegate
     *            the current application delegate
     * @param context
     *            the Context that wants to perform the server sync
     * @param appContext
     *            the current application context
     * @param callback
     *            a sync callback
     * @param config
     *            specifies what aspects should be synced
     * @return true if the server sync could be launched
     */
    boolean performServerSync(IApplicationDelegate applicationDelegate, Context context, ICcnfAppContext appContext,
            IServerSyncCallback callback, ServerSyncConfig config);

    /**
     * Relaunches the server sync requested by the given context.
     *
     * @param context
     *            the Context that wants to relaunch the server sync
     * @return true if the server sync could be relaunched
     */
    boolean relaunchServerSyncFor(Context context);

    /**
     * Clears all internal state information.
     */
    void clear();
}
