package org.calnenia.ccnf.common.io.dataaccess;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.appspot.mycalorieapp.caloriesofflineserver.replacement.OfflineServerReplacement;

/**
 * The server replacement (stubs/) started once on this machine for the tests, with the setting
 * that points the app's client at it.
 */
public final class RunningServerReplacement {

    private static OfflineServerReplacement server;

    private RunningServerReplacement() {
    }

    /** Starts the replacement if needed and sets offline.server.root.url to it. */
    public static synchronized OfflineServerReplacement get() {
        if (server == null) {
            server = new OfflineServerReplacement();
            try {
                server.start(0);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("offline.server.root.url", server.getRootUrl());
        return server;
    }
}
