/*
 * Preferences screen that, once the user answers the diagnosis dialog, collects device, app,
 * database, exit and log details and opens an email chooser, attaching a database backup on
 * request. Control runs from onClick to pressedDiagnosisPreference, which fetches the database
 * asynchronously, then to the boolean sendDiagnosisData overload. That overload either sends at
 * once or starts a background backup whose handler later calls the Uri overload. The failure paths
 * shown (no database, no writable directory, no content URI, a backup title other than success)
 * all end in a mail without an attachment.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import app.backup.BackupSettings;
import app.backup.BackupUtil;
import app.util.ExternalStorageHelper;
import db.BackgroundWorker;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataexport.DataExportResult;
import org.calnenia.android.common.util.DiagnosisUtil;
import org.calnenia.android.common.util.LogUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

public class AboutPrefsActivity extends PrefsActivity2 {
	/**
	 * Log line limits chosen by getNumberOfLogFileLines: the larger one applies when dev logging
	 * is on or the app name marks an alpha or beta build.
	 */
	public static final int NUMBER_LOG_FILE_LINES_DEFAULT = 800;
	public static final int NUMBER_LOG_FILE_LINES_DEBUG = 2500;
	/**
	 * The backup is written under this fixed name and an existing copy is deleted first, so the
	 * chosen directory holds at most one diagnosis backup.
	 */
	public static final String BACKUP_FILE_NAME = "DiagnosisBackup.zip";
	private static final String TAG = "AboutPrefsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		devLog(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.about_prefs_activity;
	}

	@Override
	protected String getTitleString() {
		return getAppContext().getAppName(this, false);
	}

	@Override
	protected int getTitleResId() {
		return R.string.prefs_title;
	}

	@Override
	public void onClick(final long requestCode, final DialogInterface dialog, final int clickedItemPosition) {
		// diagnosis dialog: asks the user whether a backup should be included
		if (requestCode == 1125L) {
			// Positive attaches a backup and negative sends without one. Any other button, such as
			// neutral, does nothing.
			if (DialogInterface.BUTTON_POSITIVE == clickedItemPosition) {
				pressedDiagnosisPreference(true);
			} else if (DialogInterface.BUTTON_NEGATIVE == clickedItemPosition) {
				pressedDiagnosisPreference(false);
			}
		} else {
			// Request codes other than the diagnosis dialog's are left to PrefsActivity2.
			super.onClick(requestCode, dialog, clickedItemPosition);
		}
	}

	/**
	 * Requests the internal database asynchronously. Success passes the database on, while cancel
	 * and failure pass null, which makes sendDiagnosisData skip the backup.
	 * callOnSuccessFromUiThread asks only for onSuccess to run on the UI thread.
	 */
	void pressedDiagnosisPreference(final boolean includeBackup) {
		final AboutPrefsActivity activity = this;
		final IDataAccessCallback<ICcnfDatabase> callback = new IDataAccessCallback<ICcnfDatabase>() {
			@Override
			public void onSuccess(final ICcnfDatabase result) {
				AboutPrefsActivity.sendDiagnosisDataFromCallback(activity, result, includeBackup);
			}

			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onCancelled() {
				AboutPrefsActivity.sendDiagnosisDataFromCallback(activity, null, includeBackup);
			}

			@Override
			public void onFailure(@NonNull final IDataAccessError error) {
				AboutPrefsActivity.sendDiagnosisDataFromCallback(activity, null, includeBackup);
			}
		};
		getAppContext().getDataAccess().getInternalDatabaseAccess(this, callback);
	}

	/**
	 * A backup is made only when it is requested and db is non-null; otherwise the mail is built
	 * at once. On the backup path this method returns after starting the worker, and the mail is
	 * sent later from DiagnosisBackupHandler.
	 */
	private void sendDiagnosisData(final ICcnfDatabase db, final boolean doCreateBackup) {
		if (doCreateBackup && db != null) {
			final Snackbar snackbar = Snackbar.with(this)
					.type(SnackbarType.MULTI_LINE)
					.text(R.string.prefs_about_diagnosis_backup_wait)
					.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
					.animation(true);
			SnackbarManager.show(snackbar, this);

			// Prefers the app-specific external files directory and falls back to the internal
			// one; if neither is writable, the mail goes out without a backup.
			File dir = ExternalStorageHelper.getExternalFilesDir(this, null);
			if (!ExternalStorageHelper.isWritableDir(dir)) {
				dir = ExternalStorageHelper.getInternalFilesDir(this);
				if (!ExternalStorageHelper.isWritableDir(dir)) {
					dir = null;
				}
			}
			if (dir == null) {
				Log.e(TAG, "External storage is not available!");
				sendDiagnosisData(db, (Uri) null);
				return;
			}

			final File file = new File(dir, BACKUP_FILE_NAME);
			if (file.exists()) {
				//noinspection ResultOfMethodCallIgnored
				file.delete();
			}
			// The authority has to match a FileProvider the app declares; getUriForFile throws
			// IllegalArgumentException when the file lies outside that provider's configured
			// paths, and that case also sends without a backup.
			final String authority = this.getPackageName() + ".provider";
			final Uri uri;
			try {
				uri = FileProvider.getUriForFile(this, authority, file);
			} catch (IllegalArgumentException iae) {
				Log.e(TAG, "No URI for backup file", iae);
				sendDiagnosisData(db, (Uri) null);
				return;
			}

			// The handler is built here with Handler's implicit no-argument constructor, so it is
			// bound to the Looper of the current thread and receives the worker's messages there,
			// while BackupUtil runs on the BackgroundWorker thread and writes to the URI string
			// given in BackupSettings.
			final DiagnosisBackupHandler backupHandler = new DiagnosisBackupHandler(this, db, uri);
			final BackupSettings settings = new BackupSettings(uri.toString(), null);
			final CcnfPreferences prefs = getAppContext().getPreferences();
			final BackupUtil backupConnector = new BackupUtil(this, backupHandler, db, settings, prefs, false);
			final BackgroundWorker backupWorker = new BackgroundWorker(backupConnector);
			backupWorker.start();
		} else {
			sendDiagnosisData(db, (Uri) null);
		}
	}

	/**
	 * Static bridges that let the anonymous callback and the static handler class reach the
	 * private instance overloads.
	 */
	static void sendDiagnosisDataWithBackup(@NonNull final AboutPrefsActivity activity, final ICcnfDatabase db, final Uri backupFileUri) {
		activity.sendDiagnosisData(db, backupFileUri);
	}

	static void sendDiagnosisDataFromCallback(@NonNull final AboutPrefsActivity activity, final ICcnfDatabase db, final boolean doCreateBackup) {
		activity.sendDiagnosisData(db, doCreateBackup);
	}

	private void sendDiagnosisData(final ICcnfDatabase db, final Uri backupFileUri) {
		// versionName stays empty if the package lookup fails or reports no version, and the
		// subject then drops it: app name X, version 2.1 and title T give "X 2.1 T", without a
		// version just "X T".
		String versionName = "";
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pInfo.versionName != null) {
				versionName = pInfo.versionName;
			}

		} catch (PackageManager.NameNotFoundException nnfe) {
			// ignoring
		}
		String appName = getAppContext().getAppName(this, false);

		final StringBuilder mailTitle = new StringBuilder();
		mailTitle.append(appName);
		if (!versionName.isEmpty()) {
			mailTitle.append(' ').append(versionName);
		}
		mailTitle.append(' ').append(getString(R.string.prefs_about_diagnosis_title));

		final StringBuilder sb = new StringBuilder(400);
		// Each section has its own catch of Throwable, so a failure replaces only that section
		// with a heading and stack trace and the later sections still appear.
		try {
			final List<String> deviceProperties = DiagnosisUtil.INSTANCE.getDeviceProperties(this);
			for (final String deviceProperty : deviceProperties) {
				sb.append(deviceProperty).append('\n');
			}
		} catch (Throwable t) {
			sb.append("Error while examining device properties:\n");
			for (final StackTraceElement ste : t.getStackTrace()) {
				sb.append(ste.toString()).append('\n');
			}
		}

		sb.append('\n');
		try {
			final List<String> appProperties = DiagnosisUtil.INSTANCE.getAppProperties(this, getAppContext().getPreferences());
			for (final String appProperty : appProperties) {
				sb.append(appProperty).append('\n');
			}
		} catch (Throwable t) {
			sb.append("Error while examining app properties:\n");
			for (final StackTraceElement ste : t.getStackTrace()) {
				sb.append(ste.toString()).append('\n');
			}
		}
		// FULL and PURINE write the same three keys with different data version literals; an
		// offline version below 1, including the -1 kept when db is null, is written as <unknown>.
		// Any other edition gets only the structure version.
		final CcnfEdition edition = getAppContext().getEdition();
		switch (edition) {
			case FULL:
				sb.append("database.data.version=").append(251220);
				sb.append("\ndatabase.structure.version=").append(56).append('\n');
				int offlineDbVersion = -1;
				if (db != null) {
					offlineDbVersion = db.getEncryptedOfflineDbVersion();
				}
				if (offlineDbVersion < 1) {
					sb.append("database.offline.version=<unknown>\n");
				} else {
					sb.append("database.offline.version=").append(offlineDbVersion).append('\n');
				}
				break;
			case PURINE:
				sb.append("database.data.version=").append(251025);
				sb.append("\ndatabase.structure.version=").append(56).append('\n');
				offlineDbVersion = -1;
				if (db != null) {
					offlineDbVersion = db.getEncryptedOfflineDbVersion();
				}
				if (offlineDbVersion < 1) {
					sb.append("database.offline.version=<unknown>\n");
				} else {
					sb.append("database.offline.version=").append(offlineDbVersion).append('\n');
				}
				break;
			default:
				sb.append("database.structure.version=").append(56).append('\n');
				break;
		}

		sb.append('\n');
		try {
			final List<String> appExitInfo = DiagnosisUtil.INSTANCE.getAppExitInfo(this);
			for (final String message : appExitInfo) {
				sb.append(message).append('\n');
			}
		} catch (Throwable t) {
			sb.append("Error while examining app exit information:\n");
			for (final StackTraceElement ste : t.getStackTrace()) {
				sb.append(ste.toString()).append('\n');
			}
		}

		sb.append("\n----------------------------------------------------------------------\n\n");

		// Log lines go below the dashed separator, up to the limit from getNumberOfLogFileLines.
		final int nLogFileLines = getNumberOfLogFileLines(this);

		try {
			final List<String> log = LogUtil.getLog(false, nLogFileLines);
			for (final String item : log) {
				sb.append(item).append('\n');
			}
		} catch (Throwable t) {
			sb.append("Error while examining log:\n");
			for (final StackTraceElement ste : t.getStackTrace()) {
				sb.append(ste.toString()).append('\n');
			}
		}

		sb.append('\n');
		try {
			// Without an attachment the type is message/rfc822; with one it is
			// vnd.android.cursor.dir/email and the backup URI goes in EXTRA_STREAM. The chooser
			// lets the user pick the mail app.
			final Intent intent = new Intent(Intent.ACTION_SEND);
			if (backupFileUri == null) {
				intent.setType("message/rfc822");
			} else {
				intent.setType("vnd.android.cursor.dir/email");
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.prefs_about_email_text)});
			intent.putExtra(Intent.EXTRA_SUBJECT, mailTitle.toString());
			intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			if (backupFileUri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, backupFileUri);
			}
			final Intent chooser = Intent.createChooser(intent, getString(R.string.main_navdrawer_email_chooser));
			startActivity(chooser);
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to create email for diagnosis data", e);
			final Snackbar snackbar = Snackbar.with(this)
					.type(SnackbarType.MULTI_LINE)
					.text(org.calnenia.android.common.R.string.error_noemailapp)
					.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
					.animation(true);
			SnackbarManager.show(snackbar, this);
		}
	}

	/**
	 * Example: dev logging off and app name "Foo Beta" lowercases to "foo beta", which contains
	 * "beta", so 2500 lines; a name with neither word gives 800.
	 */
	private int getNumberOfLogFileLines(final PrefsActivity2 activity2) {
		if (activity2.getAppContext().getPreferences().isDevLogActive(activity2)) {
			return NUMBER_LOG_FILE_LINES_DEBUG;
		}
		final String appName = activity2.getAppContext().getAppName(activity2, false);
		if (appName.toLowerCase(Locale.getDefault()).contains("alpha") || appName.toLowerCase(Locale.getDefault()).contains("beta")) {
			return NUMBER_LOG_FILE_LINES_DEBUG;
		}
		return NUMBER_LOG_FILE_LINES_DEFAULT;
	}

	/**
	 * The activity is held through a WeakReference so the handler does not keep it reachable; db
	 * and uri are carried only to hand back to sendDiagnosisData.
	 */
	private static class DiagnosisBackupHandler extends Handler {

		private static final String SYSTEM_LINE_SEPARATOR = java.lang.System.lineSeparator();

		private final WeakReference<AboutPrefsActivity> activityRef;
		private final ICcnfDatabase db;
		private final Uri uri;

		/**
		 * Starts at 0 and changes only on a what-0 message whose obj is a String.
		 */
		private int maxValue;

		DiagnosisBackupHandler(@NonNull final AboutPrefsActivity activity, final ICcnfDatabase db, final Uri uri) {
			this.activityRef = new WeakReference<>(activity);
			this.db = db;
			this.uri = uri;
		}

		/**
		 * Any constant not listed throws IncompatibleClassChangeError.
		 */
		private String getTextForResult(@NonNull final Context context, final DataExportResult result) {
			switch (result) {
				case SUCCESS:
					return context.getString(R.string.backup_toast_success);
				case CANCELLED:
					return context.getString(R.string.backup_toast_cancelled);
				case ERROR_NOT_AVAILABLE:
					return context.getString(R.string.backup_toast_error_not_available);
				case ERROR_WRITE_ERROR:
					return context.getString(R.string.backup_toast_error_write_error);
				case ERROR_UNKNOWN:
					return context.getString(R.string.backup_toast_error_unknown);
				default:
					throw new IncompatibleClassChangeError();
			}
		}

		@Override
		public void handleMessage(final Message msg) {
			// A what-0 String message sets the threshold (100 if unparsable); messages with what
			// below it are ignored. Example: "5" sets 5, so what 3 returns early and what 7 goes
			// on; before any such message, any non-negative what passes.
			if (msg.what == 0) {
				if (msg.obj instanceof String) {
					try {
						maxValue = Integer.parseInt((String) msg.obj);
					} catch (NumberFormatException nfe) {
						// fall back to a default maximum
						maxValue = 100;
					}
				}
			}
			if (msg.what < maxValue) {
				return;
			}
			// Only an Object[] payload produces feedback, and nothing happens once the activity is
			// gone or finishing.
			if (!(msg.obj instanceof Object[])) {
				return;
			}
			final Object[] args = (Object[]) msg.obj;
			final AboutPrefsActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			// Payload layout: [0] string resource id of the title, [1] DataExportResult, [2] table
			// name, [3] row id; missing entries become null or -1.
			final String title = args.length > 0 ? activity.getString(((Integer) args[0]).intValue()) : null;
			final DataExportResult result = args.length > 1 ? (DataExportResult) args[1] : null;
			final String tableName = args.length > 2 ? (String) args[2] : null;
			final long rowId = args.length > 3 ? (Long) args[3] : -1;
			// Title on the first line, then the present parts joined by ", ". Example: result
			// SUCCESS, table "food", row 12 give the title, a line break, then the success text,
			// the table label with food and the entry label with 12.
			final StringBuilder feedback = new StringBuilder();
			feedback.append(title);
			if (result != null || tableName != null || rowId >= 0) {
				feedback.append(SYSTEM_LINE_SEPARATOR);
				if (result != null) {
					feedback.append(getTextForResult(activity, result));
					if (tableName != null || rowId >= 0) {
						feedback.append(", ");
					}
				}
				if (tableName != null) {
					feedback.append(activity.getString(R.string.backup_toast_tablename)).append(' ').append(tableName);
					if (rowId >= 0) {
						feedback.append(", ");
					}
				}
				if (rowId >= 0) {
					feedback.append(activity.getString(R.string.backup_toast_entryid)).append(' ').append(rowId);
				}
			}
			final Snackbar snackbar = Snackbar.with(activity)
					.type(SnackbarType.MULTI_LINE)
					.text(feedback.toString())
					.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
					.animation(true);
			SnackbarManager.show(snackbar, activity);
			// Posted to the main looper, so the send runs after this message is handled; only a
			// title equal to the success text attaches the backup, and any other title sends
			// without it.
			new android.os.Handler(Looper.getMainLooper()).post(() -> {
				final String successMessage = activity.getString(R.string.backup_toast_success);
				if (successMessage.equals(title)) {
					AboutPrefsActivity.sendDiagnosisDataWithBackup(activity, db, uri);
				} else {
					AboutPrefsActivity.sendDiagnosisDataWithBackup(activity, db, (Uri) null);
				}
			});
		}
	}

}
