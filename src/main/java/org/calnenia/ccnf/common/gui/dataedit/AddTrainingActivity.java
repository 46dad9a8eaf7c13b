/*
 * Drives a screen for adding or editing one training (a sport session) and saving it through the
 * app's data access layer. On each resume, loadTrainingData applies the date and sport id from the
 * launching intent, loads that day's body weight, then loads the sport, and finally tells the
 * boolean listeners that loading has finished. The Training object is created lazily by
 * getTraining and shared by the menu, dialogs, date picker and save logic. Attached views register
 * as listeners: transferGuiValues asks them to write their input into the Training before a note
 * is edited, state is saved, or the training is saved.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import datetime.LoadingListener;
import activity.MealResolver;
import app.ui.callbacks.EditFoodListener;
import app.ui.callbacks.TrainingListener;
import energy2.ReferenceCriteriaTable;
import dialog.DialogCallbackListener;
import app.dataload.BodyWeightLoader;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.datadisplay.DisplaySportActivity;
import org.calnenia.ccnf.common.gui.feedback.FeedbackActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;

public class AddTrainingActivity extends AbstractNavDrawerActivity
		implements DatePickerDialog.OnDateSetListener, DialogCallbackListener {

	/**
	 * Callback for the part of the screen that owns the date. showDatePicker reads the start date
	 * from it, and onDateSet passes the picked day back to it.
	 */
	public interface DateListener {
		void onDateSelected(Date pSelectedDate);
		Date getSelectedDate();
	}

	/**
	 * Used both as the fragment tag and, for the note dialog, as the caller key that onClick
	 * checks to tell which dialog answered.
	 */
	private static final long DATEPICKERFRAGMENTID = 1034L;
	private static final long EDITNOTEFRAGMENTID = 1033L;

	private static final String LOG_TAG = "AddTrainingActivity";

	private static final double DEFAULT_WEIGHT = 75.0;

	// this is not saved in the instance state
	private DateListener dateListener;
	private double currentWeightKg = -1;

	/**
	 * Tells registered LoadingListeners when loading state changes; notifyBooleanListeners sends
	 * false, meaning loading is done.
	 */
	private final AbstractListenerManager booleanListeners = new BooleanListenerManager();
	/**
	 * Asks registered listeners to copy their GUI input into the Training passed with each event.
	 */
	private final AbstractListenerManager trainingListeners = new TrainingListenerManager();

	protected Training training;
	/**
	 * Set once a child screen reports a list change; it is then handed back to the caller in the
	 * result intent so the caller can reload its list.
	 */
	protected boolean refreshListRequired;
	private ActivityResultLauncher<Intent> resultLauncher;

	public void setDateListener(final DateListener pDateListener) {
		this.dateListener = pDateListener;
	}

	protected int getActivityLayoutId() {
		return R.layout.add_training_activity;
	}

	@Override
	protected int getMainLayoutId() {
		return R.id.mainLayout;
	}

	protected int getTitleResourceId() {
		return R.string.add_training_title;
	}

	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	@Override
	protected boolean supportsBannerAds() {
		return false;
	}

	/**
	 * A failing super restore is only logged, so the training, weight and refresh flag below are
	 * still read from the same bundle keys that onSaveInstanceState writes.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle pSavedInstanceState) {
		try {
			super.onRestoreInstanceState(pSavedInstanceState);
		} catch (final BadParcelableException | IllegalStateException | IllegalArgumentException e) {
			Log.e(LOG_TAG, "super.onRestoreInstanceState(...) failed", e);
		}
		final Serializable trainingSerializable = pSavedInstanceState.getSerializable("training");
		if (trainingSerializable instanceof Training) {
			this.training = (Training) trainingSerializable;
		}
		this.currentWeightKg = pSavedInstanceState.getDouble("bodyWeight", -1);
		// A missing or non-positive weight, such as the -1 default, falls back to 75 kg.
		if (this.currentWeightKg <= 0) {
			this.currentWeightKg = DEFAULT_WEIGHT;
		}
		this.refreshListRequired = pSavedInstanceState.getBoolean("transferListRefreshFlag",
				false);
	}

	@Override
	protected void onSaveInstanceState(final Bundle pOutState) {
		try {
			// GUI values are pulled into the Training first so unsaved edits survive recreation;
			// invalid input is logged and the last valid state is stored instead.
			transferGuiValues();
		} catch (final IllegalArgumentException ex) {
			Log.w(LOG_TAG, "Exception while transferring GUI values", ex);
		}
		pOutState.putSerializable("training", getTraining());
		pOutState.putDouble("bodyWeight", this.currentWeightKg);
		pOutState.putBoolean("transferListRefreshFlag", this.refreshListRequired);
		super.onSaveInstanceState(pOutState);
	}

	@Override
	public void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		devLog(LOG_TAG, "onCreate");

		setContentView(getActivityLayoutId());

		// Handles the return from the sport details screen. A delete answer drops the training and
		// closes this screen as cancelled but still asks the caller to refresh. Any other OK
		// answer keeps any earlier refresh request and clears the cached sport, so it is not
		// reused.
		this.resultLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), result -> {
			final Intent data = result.getData();
			if (result.getResultCode() == RESULT_OK && data != null) {
				if (data.getBooleanExtra("extraDelete", false)) {
					this.training = null;
					final Intent pResultIntent = new Intent();
					pResultIntent.putExtra("extraListRefreshRequired", true);
					this.setResult(RESULT_CANCELED, pResultIntent);
					finish();
				} else {
					this.refreshListRequired = this.refreshListRequired
							|| data.getBooleanExtra("extraListRefreshRequired", false);
					getTraining().setSport(null);
				}
			}
		});

		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(getTitleResourceId());
			setSupportActionBar(toolbar);
		}

		initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
		// On back, the result is OK and carries the refresh flag. The callback disables itself
		// before it re-dispatches, because otherwise the dispatcher would call it again instead of
		// doing the default back handling.
		final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				final Intent pResultIntent = new Intent();
				pResultIntent.putExtra("extraListRefreshRequired", refreshListRequired);
				AddTrainingActivity.this.setResult(RESULT_OK, pResultIntent);

				try {
					// Temporarily disables this callback so that the default OnBackPressedCallback can be invoked.
					this.setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
				} catch (IllegalStateException err) {
					// fall back to finishing the activity directly
					AddTrainingActivity.this.finish();
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu) {
		getMenuInflater().inflate(R.menu.add_training, pMenu);
		return super.onCreateOptionsMenu(pMenu);
	}

	/**
	 * Passes Boolean.FALSE, which BooleanListenerManager hands to onLoadingChanged as the loading
	 * flag.
	 */
	protected final void notifyBooleanListeners() {
		this.booleanListeners.fireEvent(new Object[]{Boolean.FALSE});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem pItem) {
		// The drawer toggle gets the first chance, so the home button opens the drawer instead of
		// running a menu action.
		if (this.navDrawerToggle != null) {
			if (this.navDrawerToggle.onOptionsItemSelected(pItem)) {
				return true;
			}
		}

		final int id = pItem.getItemId();
		if (id == R.id.detailsButton) {
			showDetails();
			return true;
		}
		if (id == R.id.feedbackButton) {
			openFeedback();
			return true;
		}
		return super.onOptionsItemSelected(pItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		// With no sport loaded, both flags are false, so both buttons are shown unless the drawer
		// is open. Details is hidden for a deleted sport, and feedback is hidden for an editable
		// one.
		final Sport sport = getTraining().getSport();
		final boolean sportIsDeleted = sport != null && sport.isDeleted();
		final boolean sportIsEditable = sport != null && sport.isEditable();
		final boolean navDrawerIsOpen = isNavDrawerOpen();

		final MenuItem detailsButton = pMenu.findItem(R.id.detailsButton);
		if (detailsButton != null) {
			detailsButton.setVisible(!navDrawerIsOpen && !sportIsDeleted);
		}
		final MenuItem feedbackButton = pMenu.findItem(R.id.feedbackButton);
		if (feedbackButton != null) {
			feedbackButton.setVisible(!navDrawerIsOpen && !sportIsEditable);
		}
		return super.onPrepareOptionsMenu(pMenu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads intent-driven data on every resume. On success, listeners are told loading
		// finished, and the callback asks to be run on the UI thread so they can update views.
		loadTrainingData(new IDataAccessCallback<Void>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onSuccess(final Void pRefreshResult) {
				notifyBooleanListeners();
			}

			@Override
			public void onFailure(final IDataAccessError pError) {
				AddTrainingActivity.this.handleDataAccessError(pError);
			}

			@Override
			public void onCancelled() {
				// nothing to do
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Listeners are views or fragments of this activity, so they are dropped here and the
		// activity no longer holds them after destruction.
		this.booleanListeners.clear();
		this.trainingListeners.clear();
		this.dateListener = null;
		super.onDestroy();
	}

	private void openFeedback() {
		// Feedback needs the sport's id and name, so nothing happens until a sport is loaded.
		final Sport sport = getTraining().getSport();
		if (sport == null) {
			return;
		}
		final Intent intent = new Intent(this, FeedbackActivity.class);
		intent.putExtra("extraItemId", sport.getId());
		intent.putExtra("extraItemName", sport.getName());
		intent.putExtra("extraItemType", FeedbackActivity.ItemType.SPORT);
		startActivity(intent);
	}

	/**
	 * Transfer values from GUI into member fields.
	 */
	protected void transferGuiValues() {
		// Moving focus to the divider makes a field that is being edited lose focus, which may
		// commit its pending text before listeners read it.
		final View dividerView = findViewById(R.id.divider);
		if (dividerView != null) {
			dividerView.requestFocus();
		}
		this.trainingListeners.fireEvent(new Object[]{getTraining()});
	}

	/**
	 * Created lazily so that a new training gets a date moved to the next meal. If MealResolver
	 * finds no next meal, the default date of a new Training is kept.
	 */
	protected final Training getTraining() {
		if (this.training == null) {
			this.training = new Training();
			// move the date of a new training to the upcoming meal
			final CcnfPreferences preferences = getAppContext().getPreferences();
			final Meal nextMeal = MealResolver.getNextMeal(this, preferences, null);
			if (nextMeal != null) {
				this.training.setDate(nextMeal.adjustDateForMeal(this.training.getDate()));
			}
		}
		return this.training;
	}

	/**
	 * The edited training, as the subclasses, their fragments and load callbacks ask for it.
	 */
	protected final Training getTraining2() {
		return getTraining();
	}

	/**
	 * Runs in two steps: body weight for the training's day, then the sport named by extraSportId.
	 * The caller's callback is finished only at the end of that chain, or by a failure or
	 * cancellation. Without extras it succeeds at once, posted to the main thread when the
	 * callback needs the UI thread and the call is made from another thread.
	 */
	protected void loadTrainingData(final IDataAccessCallback<Void> pCallback) {
		final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			if (pCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(  () -> { pCallback.onSuccess(null); });
			} else {
				pCallback.onSuccess(null);
			}
			return;
		}

		final long displayDate = extras.getLong("extraDisplayDate", -1);
		// A positive extraDisplayDate picks the day. Its time of day comes from the meal that the
		// current training date belongs to, or, with no meal, from the current training time.
		if (displayDate > 0) {
			final DateNoMilliseconds curTrainingDate = getTraining().getDate();
			final Meal nextMeal = MealResolver.getMealForDate(
					this,
					getAppContext().getPreferences(),
					curTrainingDate);
			final DateNoMilliseconds adjustedDate = nextMeal == null ?
					DateUtil.adjustDateForTime(new DateNoMilliseconds(displayDate), curTrainingDate) :
					nextMeal.adjustDateForMeal(new DateNoMilliseconds(displayDate));
			getTraining().setDate(adjustedDate);
		}
		// load the body weight of the training's day to compute the energy
		final DateNoTime date = new DateNoTime(getTraining().getDate().toDate());
		// Runs off the UI thread, which is why loadSportThenFinish posts to the main looper when
		// the final callback needs the UI thread.
		final IDataAccessCallback<BodyWeight> weightCallback = new IDataAccessCallback<BodyWeight>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}

			@Override
			public void onSuccess(final BodyWeight pWeight) {
				// A day without a recorded weight uses the 75 kg default.
				AddTrainingActivity.this.currentWeightKg = pWeight != null ? pWeight.getWeightKg() : DEFAULT_WEIGHT;

				// compute the calorie rate (per hour) from the body weight.
				// If no weight recorded on that date or another problem
				// occurs, just take the default value

				final CcnfPreferences preferences = getAppContext().getPreferences();
				if (!preferences.isWeightForTrainingEnergy(AddTrainingActivity.this)) {
					final ReferenceCriteriaTable refCriteriaTable = new ReferenceCriteriaTable(
							AddTrainingActivity.this,
							AddTrainingActivity.this.currentWeightKg,
							0.0,
							true, preferences);
					final double kcaldaily = refCriteriaTable.getEnergy();
					double kcalPerHour = kcaldaily / 24.0;
					if (kcalPerHour < 0.1) {
						if (AddTrainingActivity.this.currentWeightKg < 0.1) {
							kcalPerHour = DEFAULT_WEIGHT;
						} else {
							kcalPerHour = AddTrainingActivity.this.currentWeightKg;
						}
					}
					AddTrainingActivity.this.currentWeightKg = kcalPerHour;
				}
				loadSportThenFinish();
			}

			@Override
			public void onFailure(final IDataAccessError pError) {
				// A failed weight load is reported but does not stop loading; the default weight
				// is used and the sport is still loaded.
				AddTrainingActivity.this.handleDataAccessError(pError);
				AddTrainingActivity.this.currentWeightKg = DEFAULT_WEIGHT;
				loadSportThenFinish();
			}

			@Override
			public void onCancelled() {
				// Cancellation stops the chain here, so the sport is not loaded and the caller
				// only gets onCancelled.
				AddTrainingActivity.this.currentWeightKg = DEFAULT_WEIGHT;
				pCallback.onCancelled();
			}

			private void loadSportThenFinish() {
				final long sportId = extras.getLong("extraSportId", -1);
				// Only positive ids are loaded. Otherwise the chain ends with success and keeps
				// whatever sport the training already has.
				if (sportId > 0) {
					getTraining().setSportId(sportId);
					// ensure no stale value is used, a new sport has been chosen
					getTraining().setSport(null);
					final IDataAccessCallback<Sport> sportCallback = new IDataAccessCallback<Sport>() {
						@Override
						public boolean callOnSuccessFromUiThread() {
							// Uses the thread preference of the outer callback, because this
							// success is the one that ends the chain.
							return pCallback.callOnSuccessFromUiThread();
						}

						@Override
						public void onSuccess(final Sport pResult) {
							// A null result keeps the sport cleared, yet loading still counts as
							// successful.
							if (pResult != null) {
								getTraining().setSport(pResult);
							}
							pCallback.onSuccess(null);
						}

						@Override
						public void onFailure(final IDataAccessError pError) {
							pCallback.onFailure(pError);
						}

						@Override
						public void onCancelled() {
							pCallback.onCancelled();
						}
					};
					getAppContext().getDataAccess().getSport(AddTrainingActivity.this,
							sportCallback, sportId, true);
				} else {
					if (pCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
						new Handler(Looper.getMainLooper()).post(  () -> { pCallback.onSuccess(null); });
					} else {
						pCallback.onSuccess(null);
					}
				}
			}
		};

		BodyWeightLoader.getWeightByDate(this, getAppContext().getDataAccess(),
				weightCallback, date, true);
	}

	/**
	 * The express-input sport cannot show details, so a snackbar explains this. Other sports open
	 * details only when an id is set and a non-deleted Sport is loaded; the result comes back to
	 * resultLauncher.
	 */
	protected void showDetails() {
		if (this.isFinishing()) {
			return;
		}
		final long sportId = getTraining().getSportId();
		if (sportId == getAppContext().getFakeExpressSportId()) {
			SnackbarManager.show(
					Snackbar.with(this)
							.type(SnackbarType.MULTI_LINE)
							.text(R.string.express_input_error_no_details)
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true),
					this);
			return;
		}
		final Sport sport = getTraining().getSport();
		if (sportId > 0 && sport != null && !sport.isDeleted()) {
			Intent intent = new Intent(this, DisplaySportActivity.class);
			intent.putExtra("extraSportId", sportId);
			this.resultLauncher.launch(intent);
			cancelSnackbar();
		}
	}

	public void pressedEditNoteButton(final View pView) {
		// GUI input is pulled in first so the note dialog opens on the current Training state; a
		// failure is only logged.
		try {
			transferGuiValues();
		} catch (final IllegalArgumentException ex) {
			Log.w(LOG_TAG, "Exception while transferring GUI values", ex);
		}
		final Sport sport = getTraining().getSport();
		// The dialog text still gets a name when no sport is loaded yet.
		final String sportName = sport == null ? "???" : sport.getName();
		// open Edit Text dialog fragment
		/* Create an instance of the dialog fragment and show it */
		final EditTextDialogFragment dialog = new EditTextDialogFragment();
		final Bundle bundle = new Bundle();
		// callerKey lets onClick recognize that this dialog's answer belongs to the note.
		bundle.putLong("callerKey", EDITNOTEFRAGMENTID);
		bundle.putString("titleString",
				getString(R.string.list_consumptions_edit_note_title));
		bundle.putString("messageString",
				String.format(getString(R.string.list_consumptions_edit_note_text2), sportName));
		bundle.putBoolean("multilineFlag", true);
		// The dialog limit matches the 200-character cut that onClick applies.
		bundle.putInt("maxCharsInt", 200);
		final String initialText = getTraining().getComment();
		if (initialText != null) {
			bundle.putString("textString", initialText.trim());
		}
		dialog.setArguments(bundle);

		try {
			dialog.show(getSupportFragmentManager(), Long.toString(EDITNOTEFRAGMENTID));
		} catch (final RuntimeException ex) {
			Log.e(LOG_TAG, "Display of dialog failed", ex);
		}
	}

	@Override
	public long getDateForNextActivity() {
		return getTraining().getDate().getTime();
	}

	@Override
	public void onClick(long dialogID, DialogInterface dialog, int which, Object textinput) {
		// Only a positive answer with a String from the note dialog changes the comment; every
		// other dialog event goes to the superclass.
		if(dialogID == EDITNOTEFRAGMENTID && DialogInterface.BUTTON_POSITIVE == which
				&& textinput instanceof String) {
			// do not allow too large strings here:
			String trimmed = ((String) textinput).trim();
			// Keeps at most 200 characters; a 250-character note keeps its first 200. The second
			// trim removes spaces that the cut may have left at the end.
			if (trimmed.length() > 200) {
				trimmed = trimmed.substring(0, 200);
			}
			final String oneNoteEdit = trimmed.trim();
			getTraining().setComment(oneNoteEdit);
			notifyBooleanListeners();
			return;
		}
		super.onClick(dialogID, dialog, which, textinput);
	}

	public void pressedDateButton(final View pView) {
		showDatePicker();
	}

	/**
	 * Saving needs valid GUI input, whose error message is shown in a snackbar, and a duration of
	 * at least 1. Then an existing training (id > 0) is updated and a new one is inserted; both
	 * paths refresh widgets, confirm with a toast, return OK with the refresh flag and finish.
	 */
	public void pressedSaveButton(final View pView) {
		try {
			transferGuiValues();
		} catch (final IllegalArgumentException ex) {
			if (!isFinishing()) {
				SnackbarManager.show(
						Snackbar.with(this)
								.type(SnackbarType.MULTI_LINE)
								.text(ex.getMessage())
								.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
								.animation(true)
						, this);
			}
			return;
		}
		if (getTraining().getDuration() < 1) {
			if (!isFinishing()) {
				SnackbarManager.show(
						Snackbar.with(this)
								.type(SnackbarType.MULTI_LINE)
								.text(R.string.add_training_invalid_duration)
								.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
								.animation(true)
						, this);
			}
			return;
		}
		final CcnfPreferences preferences = getAppContext().getPreferences();
		final MealConfig mealConfig = preferences.getMealConfig(this);
		// The last save time and meal date are stored only when meals are configured (preset not
		// OFF) and meals apply to trainings.
		final boolean insertMeal = !MealPresets.OFF.equals(mealConfig.getPreset())
				&& mealConfig.isApplyToTrainings();
		if (getTraining().getId() > 0) {
			final Training oneTraining = getTraining();
			if (insertMeal) {
				// remember when and for which meal date a training was saved
				preferences.setLastNewConsumptionOrTrainingAddDate(this, new Date());
				preferences.setLastNewConsumptionOrTrainingMealDate(this,
						oneTraining.getDate().toDate());
			}
			final IDataAccessCallback<Void> callback = new IDataAccessCallback<Void>() {
				@Override
				public boolean callOnSuccessFromUiThread() {
					return true;
				}

				@Override
				public void onSuccess(final Void pResult) {
					getAppContext().getDataAccess().updateWidgets(
							AddTrainingActivity.this.getApplication(),
							AddTrainingActivity.this, AddTrainingActivity.this.getAppContext());
					// The toast is skipped when the activity is already finishing, because a toast
					// needs a live activity context.
					if (!isFinishing()) {
						Toast.makeText(AddTrainingActivity.this, R.string.add_training_toast_save,
								Toast.LENGTH_SHORT).show();
					}
					final Intent resultIntent = new Intent();
					resultIntent.putExtra("extraListRefreshRequired", refreshListRequired);
					AddTrainingActivity.this.setResult(RESULT_OK, resultIntent);
					finish();
				}

				@Override
				public void onFailure(final IDataAccessError pError) {
					AddTrainingActivity.this.handleDataAccessError(pError);
				}

				@Override
				public void onCancelled() {
					// nothing to do
				}
			};
			getAppContext().getDataAccess().updateTraining(this, callback, oneTraining);
			return;
		}
		if (insertMeal) {
			// remember when and for which meal date a training was saved
			preferences.setLastNewConsumptionOrTrainingAddDate(this, new Date());
			preferences.setLastNewConsumptionOrTrainingMealDate(this,
					getTraining().getDate().toDate());
		}
		final IDataAccessCallback<Long> callback = new IDataAccessCallback<Long>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onSuccess(final Long pResult) {
				getAppContext().getDataAccess().updateWidgets(
						AddTrainingActivity.this.getApplication(), AddTrainingActivity.this,
						AddTrainingActivity.this.getAppContext());
				if (!isFinishing()) {
					Toast.makeText(AddTrainingActivity.this, R.string.add_training_toast_save,
							Toast.LENGTH_SHORT).show();
				}
				final Intent resultIntent = new Intent();
				resultIntent.putExtra("extraListRefreshRequired", refreshListRequired);
				AddTrainingActivity.this.setResult(RESULT_OK, resultIntent);
				finish();
			}

			@Override
			public void onFailure(final IDataAccessError pError) {
				AddTrainingActivity.this.handleDataAccessError(pError);
			}

			@Override
			public void onCancelled() {
				// nothing to do
			}
		};
		getAppContext().getDataAccess().insertTraining(this, callback, getTraining());
	}

	/**
	 * Toggles the sport as a favourite. First it asks whether it already is one, then deletes or
	 * inserts it. The star icon changes before the write finishes, and write errors go to the
	 * default error-checking callback.
	 */
	public void pressedStarButton(final View pView) {
		final Training training = getTraining();
		if (training.getSport() == null) {
			return;
		}
		final long sportId = training.getSportId();

		final IDataAccessCallback<Boolean> searchCallback = new IDataAccessCallback<Boolean>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onSuccess(final Boolean pResult) {
				// A null result counts as not a favourite, so the sport gets added.
				final Boolean isFavTraining = Boolean.TRUE.equals(pResult);

				final View starButton = AddTrainingActivity.this.findViewById(R.id.starIconButton);

				if (isFavTraining) {
					if (starButton != null) {
						starButton.setBackgroundResource(R.drawable.star_grey);
					}
					getAppContext().getDataAccess().deleteSportsFavorite(AddTrainingActivity.this,
							new DefaultDataAccessCallbackWithErrorCheck<>(AddTrainingActivity.this, getAppContext().getSupportConfig()),
							sportId);
				} else {
					if (starButton != null) {
						starButton.setBackgroundResource(R.drawable.star_yellow);
					}
					final Favorite fav = new Favorite();
					fav.setId(sportId);
					getAppContext().getDataAccess().insertSportsFavorite(AddTrainingActivity.this,
							new DefaultDataAccessCallbackWithErrorCheck<>(AddTrainingActivity.this, getAppContext().getSupportConfig()),
							fav, false);
				}
			}

			@Override
			public void onFailure(final IDataAccessError pError) {
				AddTrainingActivity.this.handleDataAccessError(pError);
			}

			@Override
			public void onCancelled() {
				// nothing to do
			}
		};
		getAppContext().getDataAccess().existsSportsFavorite(this, searchCallback,
				sportId);
	}

	private void showDatePicker() {
		// The date listener must be set before the picker can open; otherwise the press is only
		// logged.
		if (this.dateListener == null) {
			Log.e(LOG_TAG, "No date listener set!");
			return;
		}
		final Date selectedDate = this.dateListener.getSelectedDate();
		/* Create an instance of the dialog fragment and show it */
		final DatePickerDialogFragment dialog = new DatePickerDialogFragment();
		final Bundle bundle = new Bundle();
		// The picker starts on the listener's current date, passed as epoch milliseconds.
		bundle.putLong("currentDate", selectedDate.getTime());
		dialog.setArguments(bundle);
		try {
			dialog.show(getSupportFragmentManager(), Long.toString(DATEPICKERFRAGMENTID));
		} catch (final RuntimeException ex) {
			Log.e(LOG_TAG, "Display of dialog failed", ex);
		}
	}

	@Override
	public void onDateSet(final DatePickerDialog pDatePicker, final int pYear, final int pMonth,
	                      final int pDay) {
		if (this.dateListener == null) {
			Log.e(LOG_TAG, "No date listener set!");
			return;
		}
		// Starts from now and replaces only year, month and day, so the current time of day stays.
		// pMonth goes in as a Calendar month, which is zero-based.
		final Calendar selDate = Calendar.getInstance();
		selDate.set(Calendar.YEAR, pYear);
		selDate.set(Calendar.MONTH, pMonth);
		selDate.set(Calendar.DAY_OF_MONTH, pDay);
		final Date date = selDate.getTime();
		this.dateListener.onDateSelected(date);
	}

	public double getCurrentWeightKg() {
		return this.currentWeightKg;
	}

	public void setCurrentWeightKg(final double pCurrentWeightKg) {
		this.currentWeightKg = pCurrentWeightKg;
	}

	public final void addBooleanListener(final LoadingListener pListener) {
		this.booleanListeners.addListener(pListener);
	}

	public final void removeBooleanListener(final LoadingListener pListener) {
		this.booleanListeners.removeListener(pListener);
	}

	public final void addTrainingListener(final EditFoodListener pListener) {
		this.trainingListeners.addListener(pListener);
	}

	public final void removeTrainingListener(final EditFoodListener pListener) {
		this.trainingListeners.removeListener(pListener);
	}

	/**
	 * Turns a fired event into onLoadingChanged. The flag is the first argument when it is a
	 * Boolean, otherwise true.
	 */
	private static final class BooleanListenerManager extends AbstractListenerManager<LoadingListener> {

		BooleanListenerManager() {
			super();
		}

		@Override
		public void fireEvent(final LoadingListener pListener, final Object... pArgs) {
			boolean loadingFlag = true;
			if (pArgs != null && pArgs.length >= 1 && pArgs[0] instanceof Boolean) {
				loadingFlag = ((Boolean) pArgs[0]);
			}
			pListener.onLoadingChanged(loadingFlag);
		}
	}

	/**
	 * Only listeners that are TrainingListeners get onTrainingChosen, and only when the event
	 * carries a Training; other EditFoodListeners are skipped.
	 */
	private static class TrainingListenerManager extends AbstractListenerManager<EditFoodListener> {

		TrainingListenerManager() {
			super(false, false, false);
		}

		@Override
		public void fireEvent(final EditFoodListener pListener, final Object... pArgs) {
			Training chosenTraining = null;
			if (pArgs != null && pArgs.length >= 1 && pArgs[0] instanceof Training) {
				chosenTraining = (Training) pArgs[0];
			}
			if (pListener instanceof TrainingListener && chosenTraining != null) {
				((TrainingListener) pListener).onTrainingChosen(chosenTraining);
			}
		}
	}
}
