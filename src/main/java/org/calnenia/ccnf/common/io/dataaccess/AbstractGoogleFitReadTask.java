package org.calnenia.ccnf.common.io.dataaccess;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nispok.snackbar.Snackbar;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.android.common.dataaccess.schedule.AbstractDataAccessTask;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.dataaccess.mapping.MappingDataAccessError;
import org.calnenia.ccnf.common.io.dataaccess.mapping.MappingException;

/**
 * Abstract {@link AbstractDataAccessTask} that provides basic handling of Google Fit API access.
 *
 * @param <T>
 *          the expected result object type for the task
 * @param <U>
 *          the intermediate object type which is used as input for the conversion to <code>T</code>
 */
abstract class AbstractGoogleFitReadTask<T, U> extends AbstractDataAccessTask<T> {

  private static final String TAG = AbstractGoogleFitReadTask.class.getName();

  /**
   * Constructor.
   *
   * @param activity
   *          the activity
   * @param callback
   *          the callback for the collection data retrieval operation
   */
  AbstractGoogleFitReadTask(final Activity activity, final IDataAccessCallback<T> callback) {
    super(activity, callback);
  }

  @SuppressWarnings("TypeParameterUnusedInFormals")
  @Override
  protected T fetchData(final Snackbar snackbar) {
    // A task cancelled before the fetch returns null without calling fetchDataInternal or
    // convertResultData.
    if (isCancelled()) {
      return null;
    }
    // This may be null. convertResultData is still called and must accept null.
    final U intermediateResult = fetchDataInternal(snackbar);
    // perform conversion:
    T finalResult = null;
    // Only MappingException is caught here. Any other exception from the conversion propagates to
    // the caller.
    try {
      finalResult = convertResultData(intermediateResult);
    } catch (final MappingException e) {
      Log.e(TAG, "Error while mapping data structures", e);
      // The failure is reported through the task's error and a null result, not by rethrowing.
      setError(new MappingDataAccessError(e.getLocalizedMessage()));
      final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      // The report holds the full toString() of the fetched data, or "null", to show what could
      // not be mapped.
      final StringBuilder exceptionMessage = new StringBuilder().append("Mapping of Google Fit data structure failed: ");
      if (intermediateResult != null) {
        exceptionMessage.append(intermediateResult.toString());
      } else {
        exceptionMessage.append("null");
      }
      // The wrapper carries this message, with the original MappingException as its cause.
      final RuntimeException runtimeException = new RuntimeException(exceptionMessage.toString(), e);
      crashlytics.recordException(runtimeException);
    }
    return finalResult;
  }

  @Override
  protected int getInitialSnackbarTextResId() {
    return R.string.dataaccess_snackbar_googlefit_load;
  }

  /**
   * Retrieve intermediate result data from the Google Fit API.
   * <p>
   * Note: This method is executed in a background thread.
   *
   * @return the retrieved intermediate data, or <code>null</code> if no data was found/an error occurred
   */
  protected abstract U fetchDataInternal(Snackbar snackbar);

  /**
   * Convert the intermediate result returned by {@link #fetchDataInternal(Snackbar)} to the expected result data type of this task.
   * <p>
   * Note: This method is executed in a background thread.
   *
   * @param intermediateResult
   *          the intermediate result returned by {@link #fetchDataInternal(Snackbar)}, or <code>null</code> if an error occurred during
   *          {@link #fetchDataInternal(Snackbar)} or no data was found
   * @return the converted data, or <code>null</code> if no data was found/an error occurred
   */
  protected abstract T convertResultData(U intermediateResult)
      throws MappingException;

  @Override
  public SnackbarDisplayPriority getSnackbarDisplayPriority() {
    // Read tasks use READ_AND_WRITE_DB. The write subclass overrides this with WRITE_DB.
    return SnackbarDisplayPriority.READ_AND_WRITE_DB;
  }

}
