package app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper for handling the Android "external storage" of the device resp. the emulated SD card.
 */
public abstract class ExternalStorageHelper {
	
	/**
	 * Maps an absolute path to its first write-test result. Entries are never removed, so a
	 * directory keeps that result for the life of the process even if it is mounted or unmounted
	 * later.
	 */
	private static final Map writableCache = new ConcurrentHashMap();
	
	public static File getExternalCacheDir(Context context) {
		File result = null;

		if (context == null) {
			return result;
		}

		result = context.getExternalCacheDir();
		if (result == null) {
			result = context.getCacheDir();
		}

		return result;
	}

	/**
	 * Fallback order is external files dir, internal files dir, best mount point, then "/". A path
	 * is therefore always returned, even for a null context.
	 */
	public static String getWritablePath(Context context) {
		File externalFilesDir = getExternalFilesDir(context, null);
		if (!isWritableDir(externalFilesDir)) {
			externalFilesDir = getInternalFilesDir(context);
			if (!isWritableDir(externalFilesDir)) {
				externalFilesDir = getBestExternalStorage(context);
				if (!isWritableDir(externalFilesDir)) {
					externalFilesDir = new File("/");
				}
			}
		}
		return externalFilesDir.getAbsolutePath();
	}

	/**
	 * The folder the app writes its own files to: the path of {@link #getWritablePath(Context)}.
	 */
	public static String getDefaultAppFolder(Context context) {
		return getWritablePath(context);
	}

	public static File getExternalFilesDir(Context context, String type) {
		File result = null;

		if (context == null) {
			return result;
		}

		// Entries may be null; isWritableDir treats null as not writable. The second entry, when
		// present and writable, wins over the first.
		File[] files = ContextCompat.getExternalFilesDirs(context, null);
		if (files.length > 1 && isWritableDir(files[1])) {
			return files[1];
		}
		for (final File file : files) {
			if (isWritableDir(file)) {
				return file;
			}
		}

		// If nothing passed the write test, the second entry is returned anyway, even though it is
		// unwritable. The type is only used in the single-volume fallback.
		if (files.length > 1) {
			return files[1];
		} else {
			result = context.getExternalFilesDir(type);
		}

		return result;
	}
	
	public static File getBestExternalStorage(final Context context) {
		File result = null;

		if (context == null) {
			return result;
		}

		File[] documentDirs = context.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
		if ((documentDirs == null) || (documentDirs.length == 0)) {
			return Environment.getExternalStorageDirectory();
		}

		int maxCount = documentDirs.length;
		int[] priorities = new int[maxCount];
		File[] mountPoints = new File[maxCount];
		for (int i = 0; i < documentDirs.length; i++) {
			priorities[i] = 0;
		}
		for (int i = 0; i < documentDirs.length; i++) {
			mountPoints[i] = null;
		}

		// Score per volume: +1 below an "Android" folder, +3 writable, +3 mounted, +1 removable,
		// so at most 8. A writable, mounted, non-removable volume scores 7 and loses to an
		// otherwise equal removable one at 8.
		for (int i = 0; i < documentDirs.length; i++) {
			File file = documentDirs[i];
			if (file == null) {
				continue;
			}
			boolean inAndroidDir;
			{
				// walk up to the parent of the "Android" folder, i.e. the mount point
				boolean android = false;
				File fParent = file;
				// The mount point is the parent of the nearest "Android" ancestor. Without one,
				// the walk ends at null and the file's own parent is used instead.
				while (true) {
					String parentName = fParent.getName();
					if ("Android".equals(parentName)) {
						android = true;
						fParent = fParent.getParentFile();
						break;
					}
					fParent = fParent.getParentFile();
					if (fParent == null) {
						break;
					}
				}
				if (fParent == null) {
					fParent = file.getParentFile();
					if (fParent == null) {
						fParent = file;
					}
				}
				file = fParent;
				inAndroidDir = android;

			}

			mountPoints[i] = file;
			final boolean coreAndroidPathFound = inAndroidDir;
			final boolean dirIsWriteable = isWritableDir(file);
			final boolean dirIsMounted = "mounted".equals(Environment.getExternalStorageState(file));
			final boolean dirIsRemovable = Environment.isExternalStorageRemovable(file);

			if (coreAndroidPathFound) {
				priorities[i]++;
			}
			if (dirIsWriteable) {
				priorities[i] += 3;
			}
			if (dirIsMounted) {
				priorities[i] += 3;
			}
			if (dirIsRemovable) {
				priorities[i]++;
			}
		}

		int highest = -1;
		int index = -1;
		// This scans from the end with a strict comparison, so on equal scores the highest index
		// wins.
		for (int i = mountPoints.length - 1; i >= 0; i--) {
			int prio = priorities[i];
			if (prio > highest) {
				highest = prio;
				index = i;
			}
		}
		if (index >= 0) {
			result = mountPoints[index];
		}

		// A null entry scores 0 and keeps a null mount point, so it can still be picked when all
		// entries are null.
		if (result == null) {
			result = Environment.getExternalStorageDirectory();
		}

		return result;
	}

	public static File getInternalFilesDir(Context context) {
		File result = null;

		if (context == null) {
			return result;
		}

		result = context.getFilesDir();

		return result;
	}

	/**
	 * Checks if external storage is available for read/write. Also returns false if storage is read only.
	 */
	public static boolean isExternalStorageWritable() {
		return isExternalStorageMounted() && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	}

	/**
	 * Checks if external storage is mounted.
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Checks whether the given directory is writable. The result of the first test is
	 * cached per absolute path and returned on subsequent calls.
	 *  
	 * @param dir the folder (or mount point) to test
	 * @return <code>true</code> if the folder was or could be tested as writable, <code>false</code> otherwise
	 */
	public static boolean isWritableDir(File dir) {
		if (dir == null) {
			return false;
		}
		final String key = dir.getAbsolutePath();
		Boolean result = (Boolean) writableCache.get(key);
		if (result == null) {
			result = testWriteAccess(dir);
			writableCache.put(key, result);
		}
		return result.booleanValue();
	}

	private static boolean testWriteAccess(File dir) {
		File f = null;
		StringBuilder sb = null;
		// Creating a missing folder first lets a not-yet-created app directory pass the test. A
		// SecurityException is only logged, and the write below decides.
		if (!dir.exists()) {
			try {
				dir.mkdirs();
			} catch (final SecurityException e) {
				Log.w("ExternalStorageHelper", "testWriteAccess(...): Exception while creating directories, " + e.getMessage());
			}
		}
		// Each round adds another '2' to the probe name and deletes any leftover of that name. The
		// loop ends at the first name no longer present.
		sb = new StringBuilder("fknlwpbmnp735");
		do {
			sb.append('2');
			f = new File(dir, sb.toString() + ".sdse");
			if (f.exists()) {
				f.delete();
			}
		} while (f.exists());
		// One written byte counts as writable. The probe is deleted, or marked for deletion at
		// exit if deleting fails.
		try (FileOutputStream fo = new FileOutputStream(f);){
			fo.write(42);
			fo.flush();
			final boolean deleted = f.delete();
			if (!deleted) {
				f.deleteOnExit();
			}
		} catch (final IOException e) {
			Log.w("ExternalStorageHelper", "testWriteAccess(...): Exception while writing to the FileOutputStream, " + e.getMessage());
			return false;
		}
		return true;
	}
	
}
