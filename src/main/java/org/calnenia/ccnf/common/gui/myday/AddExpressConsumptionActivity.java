/*
 * Quick entry of a consumption without picking a food. The user types either an energy amount or
 * macro values (fat, carbs, protein, or purine in the purine edition), and each nonzero value is
 * saved as its own Consumption against a placeholder food id taken from the app context. The
 * parent's database lookups are replaced by immediate callbacks, and browsing, prefs and details
 * are disabled. MacroContainer holds the macro inputs; notifyMacroChanged copies the GUI into it
 * before saving, before editing the note and before saving instance state, and it is restored
 * after recreation. One press may insert several entries, and only the entry flagged as last
 * closes the screen.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.Serializable;
import java.util.Date;

import kotlin.Unit;

import activity.MealResolver;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.dataedit.AddIngredientActivity2;
import org.calnenia.ccnf.common.gui.dataedit.ConsumptionCandidate;
import org.calnenia.ccnf.common.gui.dataedit.PortionSpinnerItem;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.Meal;

import app.dataload.UnitConverter;

public class AddExpressConsumptionActivity extends AddConsumptionActivity2 {

	/**
	 * Serialized into the instance-state bundle under "macroValues"; each field starts at 0, which
	 * the save logic treats as not entered.
	 */
	public static class MacroContainer implements Serializable {
		private static final long serialVersionUID = 9687246L;
		public double fat;
		public double protein;
		public double carbs;
		public double purine;
	}

	private MacroContainer macroContainer;


	@Override
	protected int getLayoutId() {
		return R.layout.add_express_consumption_activity;
	}

	@Override
	protected void initValuesFromExtras() {
		// Starts on the energy placeholder food with no spinner item and no loaded Food; the meal
		// is resolved from the preferences.
		getConsumptionCandidate().setFoodId(getAppContext().getFakeExpressEnergyFoodId());
		getConsumptionCandidate().setIsVirtualFoodFromRecipe(false);
		getConsumptionCandidate().setPortionSpinnerItem(null);
		setFood(null);

		final Meal actualMeal = MealResolver.resolveMeal(this, getAppContext().getPreferences(), false);
		getConsumptionCandidate().setMeal(actualMeal);
	}

	@Override
	protected void openBrowseForIngredient() {
		// Not allowed here
	}

	@Override
	protected void confirmAndSave(DataToBeSaved dataToBeSaved) {
		// Skips any confirmation step and saves straight away.
		saveAndFinish(dataToBeSaved);
	}

	@Override
	protected void dispatchCallback(IDataAccessCallback callback) {
		// A callback that wants the UI thread is posted to the main looper when called from
		// another thread; otherwise it runs synchronously. Either way it receives a null result.
		if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
		} else {
			callback.onSuccess(null);
		}
	}

	@Override
	protected void determinePortionSpinnerItem(Food forFood, IDataAccessCallback callback) {
		// Dummy without real database access
		if (callback == null) {
			throw new IllegalArgumentException("callback was null");
		}
		if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new PortionSpinnerItem(WeightUnit.GRAM)));
		} else {
			// No database interaction -> immediately.
			callback.onSuccess(new PortionSpinnerItem(WeightUnit.GRAM));
		}
	}

	@Override
	protected void saveAndFinish(DataToBeSaved dataToBeSaved) {
		// The meal shifts the activity's current date via adjustDateForMeal; with no meal the date
		// is used unchanged.
		DateNoMilliseconds currentDate = dataToBeSaved.getMeal() == null ? this.currentDate : dataToBeSaved.getMeal().adjustDateForMeal(this.currentDate);
		final Consumption candidate = new Consumption(dataToBeSaved.getAmount(), dataToBeSaved.getFoodId(), currentDate, new DateNoMilliseconds());
		candidate.setIsFromFood(true);
		candidate.setComment(dataToBeSaved.getComment());
		if (dataToBeSaved.getMeal() != null) {
			final CcnfPreferences preferences = getAppContext().getPreferences();
			// The last-add and last-meal dates are recorded only when a meal is set.
			preferences.setLastNewConsumptionOrTrainingAddDate(this, new Date());
			preferences.setLastNewConsumptionOrTrainingMealDate(this, currentDate.toDate());
		}
		IDataAccessCallback callback = new IDataAccessCallback() {
			@Override
			public void onSuccess(Object result) {
				// Only the last saved entry carries this flag and closes the activity
				if (dataToBeSaved.isVirtualFoodFromRecipe()) {
					getAppContext().getDataAccess().updateWidgets(getApplication(), AddExpressConsumptionActivity.this, getAppContext());
					if (! AddExpressConsumptionActivity.this.isFinishing()) {
						Toast.makeText(AddExpressConsumptionActivity.this, R.string.add_consumption_toast_save, Toast.LENGTH_SHORT).show();
						AddExpressConsumptionActivity.this.setResult(RESULT_OK);
						// The keyboard is hidden before finishing; finishActivity returns a null
						// Unit to satisfy the Kotlin function type.
						hideKeyboardThen(this::finishActivity);
					}
				}
			}
			private Unit finishActivity() {
				AddExpressConsumptionActivity.this.finish();
				return null;
			}
			@Override
			public void onFailure(IDataAccessError error) {
				handleDataAccessError(error);
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onCancelled() { // Nothing to do here
			}
		};
		// The insert reports back through the callback, which on failure routes to
		// handleDataAccessError.
		getAppContext().getDataAccess().insertConsumption(this, callback, candidate);
	}

	public MacroContainer getMacroContainer() {
		// Lazily created, so callers never get null.
		if (macroContainer == null) {
			macroContainer = new MacroContainer();
		}
		return macroContainer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		devLog("AddExpressConsumptionActivity", "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle instState) {
		try {
			// Failures in the parent's restore are logged and swallowed so the macro values below
			// are still restored.
			super.onRestoreInstanceState(instState);
		} catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
			Log.e("AddExpressConsumptionActivity", "super.onRestoreInstanceState(...) failed", e);
		}
		MacroContainer restoredInstance = (MacroContainer) instState.getSerializable("macroValues");
		// If the bundle has no macro values, the existing container is kept.
		if (restoredInstance != null) {
			macroContainer = restoredInstance;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		try {
			// Copies the current GUI values into the container before it is serialized; if that
			// fails, the last known values are saved.
			notifyMacroChanged(getMacroContainer());
		} catch (IllegalArgumentException e) {
			Log.w("AddExpressConsumptionActivity", "Exception while transferring GUI values", e);
		}

		outBundle.putSerializable("macroValues", getMacroContainer());
		super.onSaveInstanceState(outBundle);
	}

	@Override
	public void pressedEditNoteButton(View view) {
		try {
			notifyMacroChanged(getMacroContainer());
		} catch (IllegalArgumentException e) {
			Log.w("AddExpressConsumptionActivity", "Exception while transferring GUI values", e);
		}
		super.pressedEditNoteButton(view);
	}

	@Override
	public void pressedSaveButton(View view) {
		final ConsumptionCandidate candidate = getConsumptionCandidate();
		// Saving only proceeds with a positive food id and a loaded Food; otherwise the press is
		// silently ignored.
		if ((candidate.getFoodId() > 0l) && (getFood2() != null)) {
			try {
				transferGuiValues(candidate);
				notifyMacroChanged(getMacroContainer());
			} catch (IllegalArgumentException error) {
				if (! isFinishing()) {
					SnackbarManager.show(Snackbar.with(this)
							.type(SnackbarType.MULTI_LINE)
							.text(error.getMessage())
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true)
					, this);
				}
				return;
			}
			final boolean purineEdition = CcnfEdition.PURINE.equals(getAppContext().getEdition());
			// The candidate's amount is the energy input. Outside the purine edition, fat, carbs
			// and protein count; in it, only purine does.
			boolean checkEnergy = (candidate.getAmount() > 0d);
			boolean checkFat = !purineEdition && (getMacroContainer().fat > 0d);
			boolean checkCarbo = !purineEdition && (getMacroContainer().carbs > 0d);
			boolean checkProtein = !purineEdition && (getMacroContainer().protein > 0d);
			boolean checkPurine = purineEdition && (getMacroContainer().purine > 0d);
			// With nothing entered (for example energy 0 and every macro 0), an error is shown.
			if (!checkEnergy && !checkFat && !checkCarbo && !checkProtein && !checkPurine) {
				if (! isFinishing()) {
					SnackbarManager.show(Snackbar.with(this)
							.type(SnackbarType.MULTI_LINE)
							.text(R.string.express_input_error_value)
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true)
					, this);
				}
			} else if (checkEnergy && (checkFat || checkCarbo || checkProtein)) {
				if (! isFinishing()) {
					SnackbarManager.show(Snackbar.with(this)
							.type(SnackbarType.MULTI_LINE)
							.text(R.string.express_input_error_macros)
							.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
							.animation(true)
					, this);
				}
			} else {
				Meal actMeal = candidate.getMeal();
				String comment = candidate.getComment();
				// Energy and purine may both be saved. The energy entry is marked last only when
				// there is no purine: energy 500 with purine 100 saves energy unflagged, then
				// purine flagged.
				if (checkEnergy || checkPurine) {
					final CcnfPreferences preferences = getAppContext().getPreferences();
					if (checkEnergy) {
						EnergyUnit unit = preferences.getEnergyUnit(this);
						// The entry is converted from the user's preferred energy unit to kcal
						// before saving.
						double inputEnergyKcal = UnitConverter.convertEnergy(candidate.getAmount(), unit, EnergyUnit.KCAL);
						confirmAndSave(new AddIngredientActivity2.DataToBeSaved(getAppContext().getFakeExpressEnergyFoodId(), !checkPurine, inputEnergyKcal, actMeal, comment));
					}
					if (checkPurine) {
						confirmAndSave(new AddIngredientActivity2.DataToBeSaved(getAppContext().getFakeExpressPurineFoodId(), true, getMacroContainer().purine, actMeal, comment));
					}
				} else { // Macro nutrients
					if (checkFat) {
						// The last flag chains: fat is last only without carbs and protein, carbs
						// only without protein, and protein always. For example, fat 10 with carbs
						// 20 saves fat unflagged and carbs flagged.
						confirmAndSave(new AddIngredientActivity2.DataToBeSaved(getAppContext().getFakeExpressFatFoodId(), !checkCarbo && !checkProtein, getMacroContainer().fat, actMeal, comment));
					}
					if (checkCarbo) {
						confirmAndSave(new AddIngredientActivity2.DataToBeSaved(getAppContext().getFakeExpressCarbsFoodId(), !checkProtein, getMacroContainer().carbs, actMeal, comment));
					}
					if (checkProtein) {
						confirmAndSave(new AddIngredientActivity2.DataToBeSaved(getAppContext().getFakeExpressProteinFoodId(), true, getMacroContainer().protein, actMeal, comment));
					}
				}
			}
		}
	}

	@Override
	protected void openPrefs() {
		// Not allowed here
	}

	@Override
	protected void openFoodDetails() {
		// Not allowed here
	}

}
