package org.calnenia.android.common.io;

import android.content.Context;

import java.io.File;

import app.util.ExternalStorageHelper;

/**
 * File system helpers for choosing backup folders.
 */
public final class IoUtil {

    private IoUtil() {
    }

    /**
     * The given path if it names an existing directory, else the app's writable default folder.
     */
    public static String getPathOrDefault(final Context context, final String path) {
        if (path != null && !path.isEmpty() && isValidDirectory(new File(path))) {
            return path;
        }
        return ExternalStorageHelper.getWritablePath(context);
    }

    public static boolean isValidDirectory(final File directory) {
        return directory != null && directory.exists() && directory.isDirectory();
    }
}
