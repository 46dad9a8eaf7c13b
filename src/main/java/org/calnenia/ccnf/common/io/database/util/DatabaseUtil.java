/*
 * Static helpers for the CCNF_DATABASE file and for stored names. backupDatabaseFile copies the
 * file to external storage and reports the outcome in a toast, and deleteDatabaseFile removes it.
 * The string methods build, split and cut 'name [brand]' texts, and extractNameFromNameAndBrand
 * undoes concatNameAndBrand only while the brand suffix survives the 240-character cut.
 */
package org.calnenia.ccnf.common.io.database.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;

import app.util.ExternalStorageHelper;

public final class DatabaseUtil {

	private static final String TAG = "DatabaseUtil";
	
	/**
	 * This class cannot be instantiated.
	 */
	private DatabaseUtil() {
	}
	
	/**
	 * Returns true only when the copy and the scan request raise no exception. A missing database
	 * or any failure returns false, and every path shows one toast.
	 */
	public static boolean backupDatabaseFile(final Context inContext) {
		boolean result = false;
		
		final File oldFile = inContext.getApplicationContext().getDatabasePath("CCNF_DATABASE");
		if (oldFile.exists()) {
			Exception copyException = null;
			// FileOutputStream truncates its target, so an existing internal.db in the writable
			// directory is overwritten.
			final File newFile = new File(ExternalStorageHelper.getWritablePath(inContext), "internal.db");
			try {
				// try-with-resources closes both channels even when transferFrom throws, and does
				// so before the scan starts.
				try (FileChannel oldChannel = new FileInputStream(oldFile).getChannel();
					 FileChannel newChannel = new FileOutputStream(newFile).getChannel()) {

					newChannel.transferFrom(oldChannel, 0, oldChannel.size());

				}

				MediaScannerConnection.scanFile(inContext.getApplicationContext(), new String[] { newFile.getPath() }, null,
						null);
				result = true;
			} catch (final Exception tmpEx) {
				copyException = tmpEx;
			}
			if (null != copyException) {
				Log.e(TAG, "Exception while copying the database", copyException);
				Toast.makeText(
						inContext,
						inContext.getString(R.string.dbutil_backup_exception) + " " + copyException.getMessage(),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(inContext, R.string.dbutil_backup_success, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(inContext, R.string.dbutil_backup_missing, Toast.LENGTH_SHORT).show();
		}
		
		return result;
	}

	public static void deleteDatabaseFile(final Context inContext) {
		inContext.deleteDatabase("CCNF_DATABASE");
	}

	/**
	 * For example, 'Oat' and 'Acme' give 'Oat [Acme]'. A null or empty brand keeps the name as it
	 * is, and a null name then becomes an empty string through the 240 cut.
	 */
	public static String concatNameAndBrand(final String inName, final String inBrand) {
		String result;
		if (Util.isNullOrEmpty(inBrand)) {
			result = inName;
		} else {
			result = inName + " [" + inBrand + "]";
		}
		return cutStringLength(result, 240);
	}

	/**
	 * Removes ' [brand]' only when it is the exact suffix, then trims, so 'Oat [Acme]' with 'Acme'
	 * gives 'Oat'. Any other input comes back unchanged.
	 */
	public static String extractNameFromNameAndBrand(final String inNameWithBrand, final String inBrand) {
		String result;
		if (Util.isNullOrEmpty(inBrand)) {
			result = inNameWithBrand;
		} else {
			final String suffix = " [" + inBrand + "]";
			if (inNameWithBrand.endsWith(suffix)) {
				result = inNameWithBrand.substring(0, inNameWithBrand.length() - suffix.length()).trim();
			} else {
				result = inNameWithBrand;
			}
		}
		return result;
	}
	
	/**
	 * Null yields an empty string, and a 300-character string with a maximum of 240 keeps its
	 * first 240 characters. inMaxLength must not be negative.
	 */
	public static String cutStringLength(final String inString, final int inMaxLength) {
		String result;
		if (null == inString) {
			result = "";
		} else if (inString.length() > inMaxLength) {
			result = inString.substring(0, inMaxLength);
		} else {
			result = inString;
		}
		return result;
	}
	
}
