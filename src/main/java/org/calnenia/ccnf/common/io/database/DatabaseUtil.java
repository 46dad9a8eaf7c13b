/*
 * Static helpers for the app database file and for the name strings stored in food rows.
 * backupDatabaseFile copies the database file byte for byte through file channels and reports each
 * outcome with a toast, and deleteDatabaseFile removes the file through the Context.
 * concatNameAndBrand builds the stored "name [brand]" text capped at 240 characters, and
 * extractNameFromNameAndBrand strips that suffix again when a row is read.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import app.util.ExternalStorageHelper;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;

public final class DatabaseUtil {

    private static final String TAG = DatabaseUtil.class.getName();

    private DatabaseUtil() {
        // no instances
    }
    
    /**
     * Copies the database file to "internal.db" in the directory from
     * ExternalStorageHelper.getWritablePath(context). Shows a toast
     * for every outcome. Returns true only after the copy and the media scan request have run.
     */
    public static boolean backupDatabaseFile(final Context context) {
        // The database name "CCNF_DATABASE" also appears in deleteDatabaseFile, so the two must
        // change together.
        final File internalDatabaseFile 
                = context.getApplicationContext().getDatabasePath("CCNF_DATABASE");
        if (internalDatabaseFile.exists()) {
            final File databaseBackupFile = new File(ExternalStorageHelper.getWritablePath(context), "internal.db");
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(internalDatabaseFile).getChannel();
                dst = new FileOutputStream(databaseBackupFile).getChannel();
                // A single transfer of src.size() bytes to position 0 of the target; opening the
                // FileOutputStream has already truncated any earlier backup file.
                dst.transferFrom(src, 0, src.size());
                // The channels are closed before the scan request so the file is complete. The
                // second close in finally has no effect on a channel that is already closed.
                src.close();
                dst.close();
                // Passes no callback, so the method returns without waiting for the scan to
                // finish.
                MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {
                    databaseBackupFile.getPath()
                }, null, null);
                Toast.makeText(context, R.string.dbutil_backup_success,
                        Toast.LENGTH_SHORT).show();
                return true;
            } catch (final Exception e) {
                Log.e(TAG, "Exception while copying the database", e);
                Toast.makeText(context,
                        context.getString(R.string.dbutil_backup_exception) 
                        + " " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            } finally {
                // Runs on both paths, so channels left open by an exception are still closed.
                closeQuietly(src);
                closeQuietly(dst);
            }
        } else {
            Toast.makeText(context, R.string.dbutil_backup_missing,
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    static String concatNameAndBrand(final String name, final String brand) {
        if (Util.isNullOrEmpty(brand)) {
            // Without a brand only the name is kept, cut to 240. With one, "Milk" and "Farm" give
            // "Milk [Farm]", and the whole string is cut to 240.
            return cutStringLength(name, 240);
        }
        return cutStringLength(name + " [" + brand + "]", 240);
    }

    /**
     * Null becomes "", and a longer string keeps its first maxLength characters; a 250-character
     * string with maxLength 240 keeps 240.
     */
    static String cutStringLength(final String string, final int maxLength) {
        if (string == null) {
            return "";
        }
        if (string.length() > maxLength) {
            return string.substring(0, maxLength);
        }
        return string;
    }

    /**
     * Logs close failures as warnings instead of throwing, so cleanup cannot replace the exception
     * or the result of the copy.
     */
    private static void closeQuietly(final FileChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (final IOException e) {
            Log.w(TAG, "Exception while closing a channel", e);
        }
    }

    public static void deleteDatabaseFile(final Context context) {
        context.deleteDatabase("CCNF_DATABASE");
    }

    /**
     * Reverses concatNameAndBrand: "Milk [Farm]" with brand "Farm" gives "Milk". If the brand is
     * null or empty, or the text does not end with " [brand]" (as when the 240-character cut
     * removed part of it), the text comes back unchanged.
     */
    public static String extractNameFromNameAndBrand(final String concatName, final String brand) {
        // try to recover orig. name from name and brand
        if (Util.isNullOrEmpty(brand)) {
            return concatName;
        }
        final String brandSuffix = " [" + brand + "]";
        if (concatName.endsWith(brandSuffix)) {
            // trim removes any whitespace left at the end of the name part.
            return concatName.substring(0, concatName.length() - brandSuffix.length()).trim();
        }
        return concatName;
    }
    
}
