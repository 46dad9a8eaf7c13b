/*
 * Edits an existing express training, reusing the add screen. Loading reads the training ID and
 * secondary server status from the intent. It then fetches the training, and its sport, through
 * TrainingLoadCallback and SportLoadCallback before the superclass load runs. Without valid
 * extras, only the superclass load runs. The training's original date is recorded, kept across
 * instance-state saves, and read by the fragment when it decides whether to reset the change date.
 * A delete menu item asks for confirmation (key 1035) and, on yes, deletes the training and
 * returns RESULT_OK with extraDelete set.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import dialog.DialogClickListener;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;

public class EditExpressTrainingActivity extends AddExpressTrainingActivity implements DialogClickListener {

	@SuppressWarnings("hiding")
	private static final String TAG = "EditExpressTrainingActivity";

	private static final String KEY_ORIGINAL_DATE = "originalTrainingDate";
	/**
	 * Puts the training name on its own line below the delete question.
	 */
	private static final String lineSeparator = System.lineSeparator();

	private DateNoMilliseconds originalDate;

	@Override
	protected void loadTrainingData(final IDataAccessCallback callback) {
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final long trainingId = extras.getLong("extraTrainingId", -1);
			final SecondaryServerStatus secondaryServerStatus = SecondaryServerStatus.getStatusForValue(extras
					.getInt("extraSecondaryServerStatus", -1));
			// Both a positive ID and a known status are needed to fetch the training. Otherwise
			// the screen loads as the superclass does.
			if ((trainingId > 0) && (secondaryServerStatus != null)) {
				final IDataAccessCallback trainingCallback = new TrainingLoadCallback(this, trainingId, callback);
				getAppContext().getDataAccess().getTraining(this, trainingCallback, trainingId, secondaryServerStatus);
				return;
			}
		}
		// When the callback asks for the UI thread and this is a background thread, the superclass
		// load is posted to the main looper.
		if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(() -> loadFromSuperclass(callback));
		} else {
			loadFromSuperclass(callback);
		}
	}

	/**
	 * Package-private so the load callbacks can reach super.loadTrainingData, which outside code
	 * cannot call through super.
	 */
	void loadFromSuperclass(final IDataAccessCallback callback) {
		super.loadTrainingData(callback);
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.edit_training_title;
	}

	@Override
	protected int getActivityLayoutId() {
		return R.layout.edit_express_training_activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		devLog(TAG, "onCreate"); //$NON-NLS-1$
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_training, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		originalDate = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The drawer toggle gets the first chance at the item, so the home button opens the drawer
		// instead of being handled below.
		if ((navDrawerToggle != null) && navDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == R.id.deleteButton) {
			pressedDeleteButton();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final boolean result = super.onPrepareOptionsMenu(menu);
		final boolean drawerOpen = isNavDrawerOpen();
		final MenuItem deleteItem = menu.findItem(R.id.deleteButton);
		if (deleteItem != null) {
			// Delete is hidden while the navigation drawer is open.
			deleteItem.setVisible(!drawerOpen);
		}
		return result;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		// Failures while the superclass restores its state are only logged, so the original date
		// below is still restored.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
			Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
		}
		final long restoredOriginalDateLong = savedInstanceState.getLong(KEY_ORIGINAL_DATE, -1);
		// -1 is stored when there was no original date; only a positive time is turned back into a
		// date.
		if (restoredOriginalDateLong > 0) {
			originalDate = new DateNoMilliseconds(restoredOriginalDateLong);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putLong(KEY_ORIGINAL_DATE, originalDate == null ? -1 : originalDate.getTime());
		super.onSaveInstanceState(outState);
	}

	private void pressedDeleteButton() {
		final Sport sport = getTraining().getSport();
		// Uses the unknown-name string when the training has no sport loaded.
		final String trainingName = sport == null ? getString(R.string.display_unknown_food_name) : sport.getName();
		final String alertMessage = getString(R.string.edit_training_text_delete) + lineSeparator + trainingName;
		final Bundle args = new Bundle();
		args.putLong("callerKey", 1035L);
		args.putString("titleString", getString(R.string.edit_training_button_delete));
		args.putString("messageString", alertMessage);
		final AlertYesNoDialogFragment dialog = new AlertYesNoDialogFragment();
		dialog.setArguments(args);
		try {
			dialog.show(getSupportFragmentManager(), Long.toString(1035L));
		} catch (final RuntimeException e) {
			Log.e(TAG, "Display of dialog failed", e); //$NON-NLS-1$
		}
	}

	@Override
	public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
		// Deletes only when key 1035 is confirmed and the training has a stored ID above zero. Any
		// other case goes to the parent class.
		if ((callerKey == 1035L) && (DialogInterface.BUTTON_POSITIVE == which) && (getTraining().getId() > 0)) {
			final IDataAccessCallback callback = new IDataAccessCallback() {

				public void onTrainingDeleted(final Void result) {
					// Clears the training and refreshes the widgets before the result is set, so
					// the caller learns through extraDelete that the entry is gone.
					training = null;
					getAppContext().getDataAccess().updateWidgets(getApplication(), EditExpressTrainingActivity.this,
							EditExpressTrainingActivity.this.getAppContext());
					final Intent data = new Intent();
					data.putExtra("extraDelete", true);
					EditExpressTrainingActivity.this.setResult(Activity.RESULT_OK, data);
					if (!isFinishing()) {
						Toast.makeText(EditExpressTrainingActivity.this, R.string.edit_training_toast_delete, Toast.LENGTH_SHORT).show();
					}
					finish();
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					// The toast and finish() need the main thread.
					return true;
				}

				@Override
				public void onCancelled() {
					// Nothing to do
				}

				@Override
				public void onFailure(final IDataAccessError error) {
					handleDataAccessError(error);
				}

				@Override
				public void onSuccess(final Object callbackArgument) {
					onTrainingDeleted((Void) callbackArgument);
				}
			};
			getAppContext().getDataAccess().deleteTraining(this, callback, getTraining());
		} else {
			super.onClick(callerKey, dialog, which);
		}
	}

	public DateNoMilliseconds getOriginalDate() {
		return originalDate;
	}

	/**
	 * Static and package-private so TrainingLoadCallback can set the date without a public setter.
	 */
	static void setOriginalDate(final EditExpressTrainingActivity trainingActivity, final DateNoMilliseconds originalDate) {
		trainingActivity.originalDate = originalDate;
	}
}
