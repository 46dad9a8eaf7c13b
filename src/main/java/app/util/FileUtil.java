package app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

public abstract class FileUtil {

	/**
	 * Deletes the application's cache directory and all of its contents.
	 * 
	 * @param context the context, must not be <code>null</code>
	 * @return Returns <code>true</code> on success, <code>false</code> on error
	 */
	public static boolean clearCache(Context context) {
		// A null context throws instead of returning false.
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}

		try {
			File dir = context.getCacheDir();
			// A missing cache directory counts as success.
			if (dir != null && dir.isDirectory()) {
				return deleteRecursive(dir);
			}
		} catch (Exception e) {
			Log.e("FileUtil", "Deleting the cache failed!", e);
			return false;
		}

		return true;
	}

	/**
	 * Deletes a directory and recursively all of it's contents.
	 * 
	 * @param dir the file or directory to delete, must not be <code>null</code>
	 * @return Returns <code>true</code> on success, <code>false</code> on error
	 */
	public static boolean deleteRecursive(File dir) {
		if (dir == null) {
			throw new IllegalArgumentException("dir was null");
		} else if (dir.isDirectory()) {
			// list() may return null; then only the directory itself is deleted, which fails if it
			// is not empty.
			String[] children = dir.list();
			if (children != null) {
				for (String child : children) {
					boolean success = deleteRecursive(new File(dir, child));
					if (!success) {
						// The first failure stops the walk, leaving later siblings in place.
						return false;
					}
				}
			}
		}
		return dir.delete();
	}

}
