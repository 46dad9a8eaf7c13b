/*
 * Receives progress messages from the backup worker on the looper it was created on and mirrors
 * them into BackupViewModel. On the final message it reports the outcome in a toast and finishes
 * the activity. Message.what carries progress, with 0 reserved for setting the maximum from a
 * String in obj. Once progress reaches the maximum the start flag is cleared, and an Object[]
 * payload marks completion. The activity is held weakly, so a backup that outlives its screen only
 * updates the view model.
 */
package org.calnenia.ccnf.common.gui.backup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import db.BackupViewModel;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.calnenia.android.common.dataexport.DataExportResult;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

/**
 * Handler, which gets events from the backup task invoked in the background.
 */
final class BackupHandler extends Handler {

    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Weak, so the handler does not keep a closed activity alive; a cleared or finishing activity
     * gets neither a toast nor a finish() call.
     */
    private final WeakReference<Activity> activityRef;
    private final CcnfPreferences preferences;
    private final BackupViewModel viewModel;


    /**
     * Create an instance from an GUI thread.
     * @param activity Activity to call finish() on, on success, or to update progress view.
     * @param preferences Preferences to store the date of the last successful backup
     * @param viewModel View model for a view to display progress.
     */
    BackupHandler(final Activity activity, final CcnfPreferences preferences,
                  final BackupViewModel viewModel) {
        activityRef = new WeakReference<>(activity);
        this.preferences = preferences;
        this.viewModel = viewModel;
        // Resets the shared view model so each run starts from 0 of 100 until the worker sends its
        // own maximum.
        viewModel.setProgress(0);
        viewModel.setProgressMax(100);
    }


    /**
     * Convert a DataExportResult to a verbose string.
     * @param result Result to convert
     * @return String
     */
    private String getResultMessage(final Context context, final DataExportResult result) {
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
                // Reached only for a constant not listed above.
                throw new IncompatibleClassChangeError();
        }
    }


    @Override
    public void handleMessage(final Message msg) {
        final int progress = msg.what;
        final Object obj = msg.obj;
        if (progress == 0) {
            if (obj instanceof String) {
                try {
                    // A non-numeric String falls back to a maximum of 100.
                    viewModel.setProgressMax(Integer.parseInt((String)obj));
                } catch (NumberFormatException e) {
                    viewModel.setProgressMax(100);
                }
            }
        } else {
            viewModel.setProgress(progress);
        }
        // Checked for every message. For example, with a maximum of 250, a message whose what is
        // 250 clears the start flag; only an Object[] payload then shows the result.
        final Integer progressMax = viewModel.getProgressMax().getValue();
        if (progressMax != null  &&  progress >= progressMax.intValue()) {
            viewModel.setStartEnabled(false);
            if (obj instanceof Object[]) {
                //Entered if background worker is done.
                Activity activity = activityRef.get();
                if (activity != null  &&  activity.isFinishing()) {
                    activity = null;
                }
                if (activity != null) {
                    // Payload positions are: 0, an Integer string resource id; 1, a
                    // DataExportResult; 2, a table name; 3, a Long entry id. A shorter array
                    // leaves the later values absent, with the entry id at -1.
                    Object[] objArr = (Object[])obj;
                    final String resultMsgText;
                    if (objArr.length > 0) {
                        resultMsgText = activity.getString((Integer)objArr[0]);
                    } else {
                        resultMsgText = null;
                    }
                    final DataExportResult result;
                    if (objArr.length > 1) {
                        result = (DataExportResult)objArr[1];
                    } else {
                        result = null;
                    }
                    final String tableName;
                    if (objArr.length > 2) {
                        tableName = (String)objArr[2];
                    } else {
                        tableName = null;
                    }
                    final long entryId;
                    if (objArr.length > 3) {
                        entryId = (Long)objArr[3];
                    } else {
                        entryId = -1L;
                    }
                    if (DataExportResult.SUCCESS.equals(result)) {
                        // The last-backup date is stored only on SUCCESS, and only while the
                        // activity is still available.
                        preferences.setAutoBackupReminderLastBackupDate(activity, new Date());
                    }
                    // Example: the payload [id, ERROR_WRITE_ERROR, "items", 7L] gives the message
                    // text, a line break, the write-error text, the table-name label with "items",
                    // and the entry-id label with 7, separated by commas. With only [id], the
                    // toast is just the message text.
                    final StringBuilder sb = new StringBuilder();
                    sb.append(resultMsgText);
                    if (result != null  ||  tableName != null  ||  entryId >= 0) {
                        sb.append(LINE_SEPARATOR);
                        if (result != null) {
                            sb.append(getResultMessage(activity, result));
                            if (tableName != null  ||  entryId >= 0) {
                                sb.append(", ");
                            }
                        }
                        if (tableName != null) {
                            sb.append(activity.getString(R.string.backup_toast_tablename));
                            sb.append(' ');
                            sb.append(tableName);
                            if (entryId >= 0) {
                                sb.append(", ");
                            }
                        }
                        if (entryId >= 0) {
                            sb.append(activity.getString(R.string.backup_toast_entryid));
                            sb.append(' ');
                            sb.append(entryId);
                        }
                    }
                    Toast.makeText(activity, sb.toString(), Toast.LENGTH_LONG).show();
                    // The screen closes after every completed backup shown here, whatever the
                    // result.
                    activity.finish();
                }
            }
        }
    }
}
