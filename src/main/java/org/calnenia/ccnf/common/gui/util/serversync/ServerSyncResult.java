package org.calnenia.ccnf.common.gui.util.serversync;

/**
 * The result of a server sync process.
 */
public enum ServerSyncResult
{
    /**
     * Outcome reported through IServerSyncCallback.serverSyncFinished.
     */
    SUCCESS, FAILURE, CANCELLED
}
