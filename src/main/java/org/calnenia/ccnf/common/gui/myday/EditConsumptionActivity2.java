/*
 * Edits one stored consumption entry whose ID comes from the launching intent's extras and is kept
 * across restarts in saved instance state. Each operation first reloads the consumption by that ID
 * through the data access layer. dispatchCallback copies the entry into the inherited candidate,
 * determinePortionSpinnerItem picks a display unit from its amount, and saveAndFinish overwrites
 * its fields from the form before writing it back. Deletion runs in two steps: pressedDeleteButton
 * loads the consumption and its food or recipe to show a yes/no dialog, and onClick deletes when
 * that dialog's positive button is pressed. After a successful update or delete, widgets are
 * refreshed, a result carrying the list-refresh flag is set, and the activity finishes once the
 * keyboard is hidden.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.util.Date;

import app.dataload.UnitConverter;
import app.nutrition.FoodPolicy;

import dialog.DialogClickListener;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.dataedit.AddIngredientActivity2;
import org.calnenia.ccnf.common.gui.dataedit.PortionSpinnerItem;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

/**
 * Reuses the add-consumption screen with its own layout and title, overrides loading, saving and
 * resetting, and listens for dialog clicks to catch the delete confirmation.
 */
public class EditConsumptionActivity2 extends AddConsumptionActivity2 implements DialogClickListener {

	/**
	 * Platform line separator, read once, placed between the delete prompt and the item name in
	 * the confirmation message.
	 */
	@NonNull
	private static final String lineSeparator2 = System.lineSeparator();

	/**
	 * ID of the consumption being edited; -1 means none. initValuesFromExtras finishes the
	 * activity when it stays negative, and determinePortionSpinnerItem and dispatchCallback use
	 * defaults instead of loading for a negative ID.
	 */
	private long consumptionId = -1;

	@Override
	protected void saveAndFinish(@NonNull final AddIngredientActivity2.DataToBeSaved data) {
		final IDataAccessCallback loadConsumptionCallback = new IDataAccessCallback() {

			@Override
			public void onFailure(
					@NonNull final IDataAccessError error) {
				handleDataAccessError(error);
			}

			@Override
			public void onCancelled() {
				// Nothing to do
			}

			@Override
			public void onSuccess(
					@Nullable final Object result) {
				// A result that is not a Consumption, including null, is ignored, so neither the
				// update nor finish happens.
				if (result instanceof Consumption) {
					final Consumption consumption = (Consumption) result;
					consumption.setFoodId(data.getFoodId());
					// The stored flag is the inverse of the form's recipe flag: the entry is
					// marked as from food unless it came from a recipe's virtual food.
					consumption.setIsFromFood(!data.isVirtualFoodFromRecipe());
					consumption.setAmount(data.getAmount());
					consumption.setComment(data.getComment());
					final DateNoMilliseconds oldDate = consumption.getDate();
					@NonNull
					final DateNoMilliseconds newDate;
					// Without a chosen meal the current date is stored unchanged; with one, the
					// meal derives the stored timestamp from the current date through
					// adjustDateForMeal.
					if (data.getMeal() == null) {
						newDate = currentDate;
					} else {
						newDate = data.getMeal().adjustDateForMeal(currentDate);
					}
					consumption.setDate(newDate);
					// The change date is refreshed only when the calendar day differs, so moving
					// an entry to another meal on the same day leaves it untouched.
					if (DateUtil.getDateDifferenceInDays(oldDate.toDate(),
							newDate.toDate()) != 0) {
						// changed date - update the change date
						consumption.setChangeDate(new DateNoMilliseconds());
					}
					if (data.getMeal() != null) {
						// check if the LastNewConsumptionOrTraining... values should be updated
						final CcnfPreferences preferences = getAppContext().getPreferences();
						final Food food = getFood2();
						// A liquid food assigned to the configured liquids meal does not update
						// the last-added values; every other meal choice does. The meal number is
						// bounds-checked, so a value like -1, or 5 with five meals (indexes 0 to
						// 4), leaves the flag true.
						boolean shouldUpdateLastNewConsumptionOrTrainingValues = true;
						// With no loaded food the liquid check is skipped and the values are
						// updated.
						if (food != null) {
							if (FoodPolicy.instance.isLiquid(food)) {
								final MealConfig mealConfig = preferences.getMealConfig(EditConsumptionActivity2.this);
								final int liquidMealNumber = mealConfig.getLiquidsPreferMealNumber();
								if ((liquidMealNumber >= 0) && (liquidMealNumber < mealConfig.getMeals().size())) {
									final Meal liquidMeal = mealConfig.getMeals().get(liquidMealNumber);
									if (data.getMeal().equals(liquidMeal)) {
										shouldUpdateLastNewConsumptionOrTrainingValues = false;
									}
								}
							}
						}
						if (shouldUpdateLastNewConsumptionOrTrainingValues) {
							// Records the wall-clock time of the edit together with the
							// consumption's new meal date.
							preferences.setLastNewConsumptionOrTrainingAddDate(EditConsumptionActivity2.this,
									new Date());
							preferences.setLastNewConsumptionOrTrainingMealDate(EditConsumptionActivity2.this,
									newDate.toDate());
						}
					}
					// trigger update
					final IDataAccessCallback updateConsumptionCallback = new IDataAccessCallback() {
						@Override
						@MainThread
						public void onSuccess(
								@Nullable final Object result) {
							onUpdated();
						}

						@MainThread
						private void onUpdated() {
							getAppContext().getDataAccess().updateWidgets(getApplication(), EditConsumptionActivity2.this,
									getAppContext());
							// The toast is skipped when the activity is already finishing, but the
							// result and finish still follow.
							if (!isFinishing()) {
								Toast.makeText(EditConsumptionActivity2.this, R.string.add_consumption_toast_save,
										Toast.LENGTH_SHORT).show();
							}
							final Intent returnData = new Intent();
							// Keep track of whether the day's consumption list needs
							// to be refreshed after we're done with editing:
							returnData.putExtra("extraListRefreshRequired",
									listRefreshRequired);
							setResult(RESULT_OK, returnData);
							// finish runs only after the keyboard is hidden; the lambda returns
							// null because the callback type expects a value.
							hideKeyboardThen(() -> {
								finish();
								return null;
							});
						}

						@Override
						public void onFailure(
								@NonNull final IDataAccessError error) {
							handleDataAccessError(error);
						}

						@Override
						public void onCancelled() {
							// nothing to do
						}

						// True because onUpdated shows a toast, sets the activity result and
						// finishes the activity.
						@Override
						public boolean callOnSuccessFromUiThread() {
							return true;
						}
					};
					getAppContext().getDataAccess().updateConsumption(EditConsumptionActivity2.this,
							updateConsumptionCallback, consumption);
				}
			}

			@Override
			public boolean callOnSuccessFromUiThread() {
				// False, so this callback makes no request for the main thread; the UI work is
				// left to the update callback, which asks for it.
				return false;
			}
		};
		getAppContext().getDataAccess().getConsumption(EditConsumptionActivity2.this,
				loadConsumptionCallback, consumptionId);
	}

	/**
	 * Read by EditConsumptionFragment to show the delete menu item only for a valid ID.
	 */
	protected long getConsumptionId() {
		return consumptionId;
	}

	@Override
	protected void determinePortionSpinnerItem(@NonNull final Food food,
			@NonNull final IDataAccessCallback callback) {
		if (food == null) {
			throw new IllegalArgumentException("food was null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback was null");
		}
		if (consumptionId < 0) {
			final PortionSpinnerItem portion;
			if (AmountType.GRAMS.equals(food.getAmountType())) {
				portion = new PortionSpinnerItem(WeightUnit.GRAM);
			} else {
				portion = new PortionSpinnerItem(VolumeUnit.MILLILITER);
			}
			// When the caller asks for a main-thread result and this runs on another thread, the
			// result is posted to the main looper; otherwise it is delivered on the current
			// thread.
			if (callback.callOnSuccessFromUiThread() && !Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
				new Handler(Looper.getMainLooper()).post(() -> {
					callback.onSuccess(portion);
				});
			} else {
				callback.onSuccess(portion);
			}
		} else {
			final IDataAccessCallback loadConsumptionCallback = new IDataAccessCallback() {

				/**
				 * Pick a consumption-compatible portion and pass it to the callback.
				 *
				 * @param consumption Existing consumption entity to be edited.
				 */
				private void pickPortionFromConsumption(
						@Nullable final Consumption consumption) {
					// A consumption that was not found falls back to the same gram or milliliter
					// default as the no-ID case.
					if (consumption == null) {
						// no matching consumption -> pick default
						if (AmountType.GRAMS.equals(food.getAmountType())) {
							callback.onSuccess(new PortionSpinnerItem(WeightUnit.GRAM));
						} else {
							callback.onSuccess(new PortionSpinnerItem(VolumeUnit.MILLILITER));
						}
					} else {
						// consumption loaded -> pick consumption portion
						final UnitSystem unitSystem = getAppContext().getPreferences().getUnitSystem(
								EditConsumptionActivity2.this);
						if (AmountType.GRAMS.equals(food.getAmountType())) {
							final WeightUnit[] weightUnits = WeightUnit.getWeightUnitsForConsumption(unitSystem);
							// The stored amount is passed with GRAM as its unit (MILLILITER in the
							// volume branch), and the converter picks one of the units allowed for
							// consumption in the current unit system.
							final WeightUnit pickedUnit = UnitConverter.pickWeightUnit(consumption.getAmount(),
									WeightUnit.GRAM, weightUnits);
							callback.onSuccess(new PortionSpinnerItem(pickedUnit));
						} else {
							final VolumeUnit[] volumeUnits = VolumeUnit.getVolumeUnitsForConsumption(
									unitSystem);
							final VolumeUnit pickedUnit = UnitConverter.pickVolumeUnit(consumption.getAmount(),
									VolumeUnit.MILLILITER, volumeUnits);
							callback.onSuccess(new PortionSpinnerItem(pickedUnit));
						}
					}
				}

				@Override
				public void onFailure(
						@NonNull final IDataAccessError error) {
					callback.onFailure(error);
				}

				@Override
				public void onCancelled() {
					callback.onCancelled();
				}

				@Override
				public void onSuccess(
						@Nullable final Object result) {
					pickPortionFromConsumption((Consumption) result);
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					// Mirrors the caller's thread preference, so this callback is delivered where
					// the caller expects its result.
					return callback.callOnSuccessFromUiThread();
				}
			};
			getAppContext().getDataAccess().getConsumption(EditConsumptionActivity2.this, loadConsumptionCallback,
					consumptionId);
		}
	}

	@Override
	@LayoutRes
	protected int getLayoutId() {
		return R.layout.edit_consumption_activity;
	}

	@Override
	@StringRes
	protected int getTitleResourceId() {
		return R.string.edit_consumption_title;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void initValuesFromExtras() {
		// Without extras the ID keeps its current value; with extras the candidate's portion is
		// cleared before the ID is read. Either way a negative ID closes the activity at once.
		final Bundle extras = getIntent().getExtras();
		if (null != extras) {
			getConsumptionCandidate().setPortionSpinnerItem(null);
			// -1 is returned when the extra is absent, which triggers the finish below.
			consumptionId = extras.getLong("extraConsumptionId", -1);
		}
		if (consumptionId < 0) {
			Log.e("EditConsumptionActivity2", "Invalid consumption ID from extras: " + consumptionId);
			finish();
		}
	}

	@Override
	protected void resetCandidate() {
		// clear the candidate entity and all fields
		getConsumptionCandidate().setFoodId(-1);
		getConsumptionCandidate().setIsVirtualFoodFromRecipe(false);
		getConsumptionCandidate().setAmount(0.0);
		getConsumptionCandidate().setPortionSpinnerItem(null);
		getConsumptionCandidate().setMeal(null);
		getConsumptionCandidate().setComment("");
		fireRefresh();
		setFood(null);
		// delete the consumption and finish the activity
		final IDataAccessCallback deleteConsumptionCallback = new IDataAccessCallback() {

			/**
			 * Callback triggered when the consumption has been deleted.
			 *
			 * @param result Ignored (will be {@link Void}).
			 */
			@MainThread
			private void onDeleted(
					@Nullable final Object result) {
				getAppContext().getDataAccess().updateWidgets(getApplication(), EditConsumptionActivity2.this,
						getAppContext());
				if (!isFinishing()) {
					Toast.makeText(EditConsumptionActivity2.this, R.string.edit_consumption_toast_delete,
							Toast.LENGTH_SHORT).show();
				}
				final Intent returnData = new Intent();
				// Keep track of whether the day's consumption list needs
				// to be refreshed after we're done with editing:
				returnData.putExtra("extraListRefreshRequired", listRefreshRequired);
				setResult(RESULT_OK, returnData);
				hideKeyboardThen(() -> {
					finish();
					return null;
				});
			}

			@Override
			public void onSuccess(
					@Nullable final Object result) {
				onDeleted(result);
			}

			@Override
			public void onFailure(
					@NonNull final IDataAccessError error) {
				handleDataAccessError(error);
			}

			@Override
			public void onCancelled() {
				// nothing to do
			}

			@Override
			public boolean callOnSuccessFromUiThread() {
				// True because onDeleted shows a toast and finishes the activity.
				return true;
			}
		};
		getAppContext().getDataAccess().deleteConsumption(EditConsumptionActivity2.this,
				deleteConsumptionCallback, consumptionId);
	}

	@Override
	public void onClick(
			final long callerKey,
			@NonNull final DialogInterface dialog, final int which) {
		// 1079 is the caller key of the delete confirmation dialog
		if ((callerKey == 1079L) && (DialogInterface.BUTTON_POSITIVE == which)) {
			final IDataAccessCallback deleteConsumptionCallback = new IDataAccessCallback() {

				/**
				 * Callback triggered when the consumption has been deleted.
				 *
				 * @param result Ignored (will be {@link Void}).
				 */
				@MainThread
				private void onDeleted(
						@Nullable final Object result) {
					getAppContext().getDataAccess().updateWidgets(getApplication(), EditConsumptionActivity2.this,
							getAppContext());
					if (!isFinishing()) {
						Toast.makeText(EditConsumptionActivity2.this, R.string.edit_consumption_toast_delete,
								Toast.LENGTH_SHORT).show();
					}
					final Intent returnData = new Intent();
					// Keep track of whether the day's consumption list needs
					// to be refreshed after we're done with editing:
					returnData.putExtra("extraListRefreshRequired", listRefreshRequired);
					setResult(RESULT_OK, returnData);
					hideKeyboardThen(() -> {
						finish();
						return null;
					});
				}

				@Override
				public void onSuccess(
						@Nullable final Object result) {
					onDeleted(result);
				}

				@Override
				public void onFailure(
						@NonNull final IDataAccessError error) {
					handleDataAccessError(error);
				}

				@Override
				public void onCancelled() {
					// nothing to do
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					return true;
				}
			};
			getAppContext().getDataAccess().deleteConsumption(EditConsumptionActivity2.this,
					deleteConsumptionCallback, consumptionId);
		} else {
			super.onClick(callerKey, dialog, which);
		}
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		devLog("EditConsumptionActivity", "onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onRestoreInstanceState(@NonNull final Bundle inState) {
		// Restoring inherited state can throw on bad parcel contents; such failures are only
		// logged so the consumption ID below is still restored.
		try {
			super.onRestoreInstanceState(inState);
		} catch (BadParcelableException | IllegalArgumentException | IllegalStateException ex) {
			Log.e("EditConsumptionActivity2", "super.onRestoreInstanceState(...) failed", ex);
		}

		final long restoredConsumptionId = inState.getLong("consumptionId", -1);
		// A negative or absent saved ID leaves the value read from the extras untouched.
		if (restoredConsumptionId >= 0) {
			consumptionId = restoredConsumptionId;
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull final Bundle outState) {
		// Stored under the same key that onRestoreInstanceState reads.
		outState.putLong("consumptionId", consumptionId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads the consumption, then either its food or its recipe data depending on isFromFood, to
	 * name it in a yes/no dialog. Nothing is deleted here, and a missing consumption, food or
	 * recipe ends the chain without a dialog.
	 */
	public void pressedDeleteButton() {
		final IDataAccessCallback loadConsumptionCallback = new IDataAccessCallback() {

			@Override
			public void onSuccess(
					@Nullable final Object result) {
				showDeleteDialogFor((Consumption) result);
			}

			@Override
			public void onFailure(
					@NonNull final IDataAccessError error) {
				handleDataAccessError(error);
			}

			@Override
			public void onCancelled() {
				// Nothing to do
			}

			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}

			/**
			 * Callback triggered when a consumption has been loaded for deletion.
			 */
			private void showDeleteDialogFor(
					@Nullable final Consumption consumption) {
				if (consumption == null) {
					return;
				}
				// For recipe-based entries the food ID field is passed to getRecipeData as the
				// recipe's ID.
				if (consumption.isFromFood()) {
					final IDataAccessCallback foodCallback = new IDataAccessCallback() {
						@MainThread
						private void showFoodDeleteDialog(
								@Nullable final Food food) {
							if (food == null) {
								return;
							}

							final String titleString = getString(R.string.display_button_delete);
							final String messageString = getString(R.string.edit_consumption_text_delete)
								+ getLineSeparator() + food.getName();
							final Bundle args = new Bundle();
							// The caller key lets onClick recognise this dialog's answer; the same
							// key is also used as the fragment tag.
							args.putLong("callerKey", 1079L);
							args.putString("titleString", titleString);
							args.putString("messageString", messageString);
							final AlertYesNoDialogFragment dialogFragment = new AlertYesNoDialogFragment();
							dialogFragment.setArguments(args);
							// show can throw a runtime exception, for instance once the fragment
							// manager has saved its state; the failure is only logged and no
							// dialog appears.
							try {
								dialogFragment.show(getSupportFragmentManager(),
										Long.toString(1079L));
							} catch (RuntimeException ex) {
								Log.e("EditConsumptionActivity2", "Display of dialog failed", ex);
							}
						}

						@Override
						@MainThread
						public void onSuccess(
								@Nullable final Object result) {
							showFoodDeleteDialog((Food) result);
						}

						@Override
						public void onFailure(
								@NonNull final IDataAccessError error) {
							handleDataAccessError(error);
						}

						@Override
						public void onCancelled() {
							// nothing to do
						}

						@Override
						public boolean callOnSuccessFromUiThread() {
							return true;
						}
					};
					getAppContext().getDataAccess().getFood(EditConsumptionActivity2.this, foodCallback,
							consumption.getFoodId(), true);
				} else {
					final IDataAccessCallback recipeCallback = new IDataAccessCallback() {
						@MainThread
						private void showRecipeDeleteDialog(
								@Nullable final RecipeData recipeData) {
							if (recipeData == null) {
								return;
							}

							final String titleString = getString(R.string.display_button_delete);
							final String messageString = getString(R.string.edit_consumption_text_delete)
								+ getLineSeparator() + recipeData.getName();
							final Bundle args = new Bundle();
							args.putLong("callerKey", 1079L);
							args.putString("titleString", titleString);
							args.putString("messageString", messageString);
							final AlertYesNoDialogFragment dialogFragment = new AlertYesNoDialogFragment();
							dialogFragment.setArguments(args);
							try {
								dialogFragment.show(getSupportFragmentManager(),
										Long.toString(1079L));
							} catch (RuntimeException ex) {
								Log.e("EditConsumptionActivity2", "Display of dialog failed", ex);
							}
						}

						@Override
						@MainThread
						public void onSuccess(
								@Nullable final Object result) {
							showRecipeDeleteDialog((RecipeData) result);
						}

						@Override
						public void onFailure(
								@NonNull final IDataAccessError error) {
							handleDataAccessError(error);
						}

						@Override
						public void onCancelled() {
							// nothing to do
						}

						@Override
						public boolean callOnSuccessFromUiThread() {
							return true;
						}
					};
					getAppContext().getDataAccess().getRecipeData(EditConsumptionActivity2.this, recipeCallback,
							consumption.getFoodId());
				}
			}
		};
		getAppContext().getDataAccess().getConsumption(EditConsumptionActivity2.this, loadConsumptionCallback,
				consumptionId);
	}

	@Override
	protected void dispatchCallback(
			@NonNull final IDataAccessCallback callback) {
		if (consumptionId >= 0) {
			final CcnfPreferences preferences = getAppContext().getPreferences();
			final IDataAccessCallback loadConsumptionCallback = new IDataAccessCallback() {

				@Override
				public void onSuccess(
						@Nullable final Object result) {
					restoreFromConsumption((Consumption) result);
				}

				@Override
				public void onFailure(
						@NonNull final IDataAccessError error) {
					callback.onFailure(error);
				}

				@Override
				public void onCancelled() {
					callback.onCancelled();
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					return false;
				}

				/**
				 * Callback triggered when a consumption has been loaded for restore.
				 */
				private void restoreFromConsumption(
						@Nullable final Consumption consumption) {
					if (consumption != null) {
						// The meal is matched from the consumption's time through the meal
						// configuration; when none matches, the candidate keeps its previous meal.
						final Meal meal = preferences.getMealConfig(EditConsumptionActivity2.this).getMatchingMeal(
								consumption.getDate().toDate());
						if (meal != null) {
							getConsumptionCandidate().setMeal(meal);
						}
						getConsumptionCandidate().setFoodId(consumption.getFoodId());
						getConsumptionCandidate().setIsVirtualFoodFromRecipe(!consumption.isFromFood());
						getConsumptionCandidate().setComment(consumption.getComment());
						// The amount is applied through a queued work package rather than set on
						// the candidate directly.
						addWorkPackageWaitingForData(new ConsumptionAmountWorkPackage(
								EditConsumptionActivity2.this, consumption.getAmount()));
					}
					// onSuccess is also called when no consumption was loaded, so the caller
					// proceeds with the candidate unchanged.
					if (callback.callOnSuccessFromUiThread() && !Looper.getMainLooper().getThread().equals(Thread
							.currentThread())) {
						new Handler(Looper.getMainLooper()).post(() -> {
							callback.onSuccess(null);
						});
					} else {
						callback.onSuccess(null);
					}
				}
			};
			getAppContext().getDataAccess().getConsumption(EditConsumptionActivity2.this,
					loadConsumptionCallback, consumptionId);
		} else {
			if (callback.callOnSuccessFromUiThread() && !Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
				new Handler(Looper.getMainLooper()).post(() -> {
					callback.onSuccess(null);
				});
			} else {
				callback.onSuccess(null);
			}
		}
	}

	@NonNull
	private static String getLineSeparator() {
		return lineSeparator2;
	}

}
