package org.calnenia.ccnf.common.gui.util.serversync;

/**
 * A callback interface for server sync related events.
 */
public interface IServerSyncCallback
{
    /**
     * Notifies callback implementations that the requested server sync has been finished with the given result.
     *
     * @param result
     *            the result of the server sync procedure
     */
    void serverSyncFinished(ServerSyncResult result);
}
