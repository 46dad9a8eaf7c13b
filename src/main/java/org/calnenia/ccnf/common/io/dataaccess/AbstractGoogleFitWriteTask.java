package org.calnenia.ccnf.common.io.dataaccess;

import android.app.Activity;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.ccnf.common.R;

/**
 * Abstract {@link AbstractGoogleFitReadTask} that provides basic handling of Google Fit API access for write operations.
 *
 * @param <T>
 *          the expected result object type for the task
 * @param <U>
 *          the intermediate object type which is returned by the Google Fit API and used as input for the conversion to <code>T</code>
 */
abstract class AbstractGoogleFitWriteTask<T, U> extends AbstractGoogleFitReadTask<T, U> {

  /**
   * Constructor.
   *
   * @param activity
   *          the activity
   * @param callback
   *          the callback for the collection data retrieval operation
   */
  AbstractGoogleFitWriteTask(final Activity activity, final IDataAccessCallback<T> callback) {
    super(activity, callback);
  }

  /**
   * Write tasks reuse the read task's cancel, fetch and convert flow and its mapping error
   * handling. Only the snackbar text and the display priority differ.
   */
  @Override
  protected int getInitialSnackbarTextResId() {
    return R.string.dataaccess_snackbar_googlefit_save;
  }

  @Override
  public SnackbarDisplayPriority getSnackbarDisplayPriority() {
    // Replaces the READ_AND_WRITE_DB priority inherited from the read task.
    return SnackbarDisplayPriority.WRITE_DB;
  }

}
