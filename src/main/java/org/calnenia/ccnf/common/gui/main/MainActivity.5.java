package org.calnenia.ccnf.common.gui.main;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import app.analysis.AnalysisCalculator;
import app.analysis.ChartLoadCallback;
import barcode.BarcodeConverter2;
import dialog.DialogClickListener;
import launcher.ActivityLauncher;
import localtransfer.LocalTransferReceiver;
import app.dataload.BodyWeightLoader;
import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.android.common.view.SwipeDetector;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.browse.BrowseBarcodeDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.main.AmountWrapper;
import org.calnenia.ccnf.common.logic.main.FoodWrapper;
import org.calnenia.ccnf.common.logic.main.WaterInputUtil;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

public class MainActivity extends AbstractNavDrawerActivity implements DialogClickListener, DatePickerDialog.OnDateSetListener,
        SharedPreferences.OnSharedPreferenceChangeListener, IServerSyncCallback
{

	private DateNoTime date = new DateNoTime();

	private BodyWeight bodyWeight;
	private WeightUnit weightUnit;

	private long lastNewCategoryId;
	private long lastNewSportsCategoryId;

	/**
	 * This flag is cleared after every handled barcode scan.
	 */
	private boolean isDateExplicitlySet;

	private UnitSystem prefsUnitSystem;



	private EditText searchEditText;

	/**
	 * These lists are refilled in place by fillWaterInputSpinners, so the final references stay
	 * valid.
	 */
	private final List<AmountWrapper> amountWrappers = new ArrayList<>();
	private final List<FoodWrapper> foodWrappers = new ArrayList<>();


	private ActivityLauncher scanBarcodeResult;
	private ActivityLauncher addConsumptionResult;


	/**
	 * Each section is hidden or shown from the preferences. No data is loaded when both are
	 * hidden.
	 */
	private void displayWeightSummary(final EventDietAssistant dietAssiEvent) {
		final CcnfPreferences prefs = getAppContext().getPreferences();
		final boolean dashboardWeightVisible = prefs.isDashboardWeightVisible(this);
		final boolean dashboardMetricsVisible = prefs.isDashboardMetricsVisible(this);

		final View weightSectionView = findViewById(R.id.weightSection);
		if (weightSectionView != null) {
			weightSectionView.setVisibility(dashboardWeightVisible ? View.VISIBLE : View.GONE);
		}

		final View metricsSectionView = findViewById(R.id.metricsSection);
		if (metricsSectionView != null) {
			metricsSectionView.setVisibility(dashboardMetricsVisible ? View.VISIBLE : View.GONE);
		}

		if(!dashboardWeightVisible && !dashboardMetricsVisible) {
			return;
		}

		final IDataAccessCallback<BodyWeight> weightLoadCb = new IDataAccessCallback<BodyWeight>() {

			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onSuccess(@Nullable final BodyWeight weight) {
				if (weight != null) {
					MainActivity.setBodyWeight(MainActivity.this, weight);
				}
				// This is null only when the loader found no weight and none was cached. In that
				// case nothing is drawn and the sections keep their previous content.
				if (MainActivity.getBodyWeight(MainActivity.this) != null) {
					final IDataAccessCallback<List<BodyWeight>> weightListLoadedCallback = new IDataAccessCallback<List<BodyWeight>>() {

						@Override
						public boolean callOnSuccessFromUiThread() {
							return true;
						}

						@Override
						public void onSuccess(final @Nullable List<BodyWeight> result) {
							MainActivity.invokeDisplayWeightSummaryValues(MainActivity.this,
									MainActivity.getBodyWeight(MainActivity.this), dietAssiEvent);
							MainActivity.invokeDisplayMetrics(MainActivity.this,
									MainActivity.getBodyWeight(MainActivity.this));
						}

						@Override
						public void onFailure(final @NotNull IDataAccessError error) {
							MainActivity.this.handleDataAccessError(error);
						}

						@Override
						public void onCancelled() {
						}
					};
					// The summary values and metrics are shown only after the weight diagram has
					// loaded. The loaded list itself is not used, and a failure there means the
					// values are not refreshed.
					MainActivity.invokeDisplayWeightDiagram(MainActivity.this, R.id.chartWeightTableView,
							weightListLoadedCallback, dietAssiEvent);
				}
			}

			@Override
			public void onFailure(final @NotNull IDataAccessError error) {
				MainActivity.this.handleDataAccessError(error);
			}

			@Override
			public void onCancelled() {
			}
		};
		// Once a body weight is cached, the date lookup is skipped until the field is cleared.
		if (this.bodyWeight == null) {
			BodyWeightLoader.getWeightByDate(this, getAppContext().getDataAccess(), weightLoadCb, this.date, false);
		} else {
			// when a BodyWeight object is already present everything was loaded already and
			// we just have to show the information again
			Handler mainHandler = new Handler(Looper.getMainLooper());
			// The callback reports callOnSuccessFromUiThread() as true and writes to views, so it
			// must run on the main thread. It runs directly when already there and is posted to
			// the main looper otherwise. Passing null skips setBodyWeight and reuses the cached
			// weight.
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				weightLoadCb.onSuccess(null);
			} else {
				mainHandler.post(() -> weightLoadCb.onSuccess(null));
			}
		}

	}

	/**
	 * weightUnit must be set before this is called, because its toString() is written to four
	 * views.
	 */
	@UiThread
	private void displayWeightSummaryValues(final @NonNull BodyWeight bodyWeight,
			final EventDietAssistant assistant) {
		final String weightStr = DecimalUtils.format(
				UnitConverter.convertWeight(bodyWeight.getWeightKg(), WeightUnit.KILOGRAM, this.weightUnit),
				1, false);
		final TextView weightTextView = findViewById(R.id.weightSummaryWeightTextView);
		if (weightTextView != null) {
			weightTextView.setText(weightStr);
		}
		final IDataAccessCallback<BodyWeight> diffCb = new IDataAccessCallback<BodyWeight>() {

			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onSuccess(final @Nullable BodyWeight lostGainedWeightRecord) {
				// A missing record is handled like a cancelled load, which resets the diff views
				// to "---".
				if (lostGainedWeightRecord == null) {
					// should never occur, but in this case stays the same as a cancelled db access
					onCancelled();
					return;
				}

				// The reference weight minus the current one, so a positive value means weight
				// lost. For example, 82.0 kg then 80.5 kg gives 1.5, shown as "lost" with the
				// sort_down icon. Exactly zero also gets the "lost" label, but with the blue
				// bullet icon.
				final double diffKg = lostGainedWeightRecord.getWeightKg() - bodyWeight.getWeightKg();
				final TextView diffKgTextView = findViewById(R.id.lostGainedWeightDiffTextView);
				if (diffKgTextView != null) {
					final String diffKgStr = DecimalUtils.format(
							UnitConverter.convertWeight(Math.abs(diffKg), WeightUnit.KILOGRAM,
									MainActivity.getWeightUnit(MainActivity.this)),
							1, false);
					diffKgTextView.setText(diffKgStr);
				}
				final TextView lostGainedLabelView = findViewById(R.id.lostGainedWeightDiffLabelTextView);
				if (lostGainedLabelView != null) {
					if (diffKg >= 0.0d) {
						lostGainedLabelView.setText(R.string.main_weight_lost);
					} else {
						lostGainedLabelView.setText(R.string.main_weight_gained);
					}
				}
				final ImageButton lostGainedImageButton = findViewById(R.id.lostGainedWeightDiffImageButton);
				if (lostGainedImageButton != null) {
					if (diffKg == 0.0d) {
						lostGainedImageButton.setBackgroundResource(R.drawable.bullet_ball_glass_blue);
					} else if (diffKg > 0.0d) {
						lostGainedImageButton.setBackgroundResource(R.drawable.sort_down);
					} else {
						lostGainedImageButton.setBackgroundResource(R.drawable.sort_up);
					}
				}
			}

			@Override
			public void onFailure(final @NotNull IDataAccessError error) {
				onCancelled();
			}

			@Override
			public void onCancelled() {
				final TextView diffTextView = findViewById(R.id.lostGainedWeightDiffTextView);
				if (diffTextView != null) {
					diffTextView.setText("---");
				}
				final TextView lostGainedLabelView = findViewById(R.id.lostGainedWeightDiffLabelTextView);
				if (lostGainedLabelView != null) {
					lostGainedLabelView.setText(R.string.main_weight_lost);
				}
				final ImageButton lostGainedImageButton = findViewById(R.id.lostGainedWeightDiffImageButton);
				if (lostGainedImageButton != null) {
					lostGainedImageButton.setBackgroundResource(R.drawable.bullet_ball_glass_blue);
				}
			}

		};
		String dietAssiTargetWeightStr = "---";
		String dietAssiTargetWeightDiffStr = "---";
		// Only a regularly active diet assistant compares against the weight on its start date.
		// Every other state compares against the oldest stored weight and leaves both target
		// strings at "---". The assistant must not be null here.
		if (DietAssistantRunStates.ACTIVE_REGULAR.equals(assistant.getRunState())) {
			BodyWeightLoader.getWeightByDate(this, getAppContext().getDataAccess(), diffCb,
					assistant.getDate(), true);
			final double targetKg = assistant.getTargetWeightKg();
			// A target of zero or below keeps the "---" placeholders. For example, target 75 kg
			// and current 80 kg gives a distance of 5.0, converted to the display unit.
			if (!(targetKg <= 0d)) {
				dietAssiTargetWeightStr = DecimalUtils.format(UnitConverter.convertWeight(targetKg, WeightUnit.KILOGRAM, this.weightUnit), 1, false);
				dietAssiTargetWeightDiffStr = DecimalUtils.format(UnitConverter.convertWeight(Math.abs(targetKg - bodyWeight.getWeightKg()) , WeightUnit.KILOGRAM, this.weightUnit), 1,  true);
			}
		} else {
			getAppContext().getDataAccess().getOldestWeight(this, diffCb);
		}
		final TextView dietAssiTargetWeightTextView = findViewById(R.id.weightSummaryDietAssiTargetTextView);
		if (dietAssiTargetWeightTextView != null) {
			dietAssiTargetWeightTextView.setText(dietAssiTargetWeightStr);
		}
		final TextView dietAssiTargetWeightDiffTextView = findViewById(R.id.weightSummaryDietAssiDiffTextView);
		if (dietAssiTargetWeightDiffTextView != null) {
			dietAssiTargetWeightDiffTextView.setText(dietAssiTargetWeightDiffStr);
		}
		final TextView weightUnitTextView = findViewById(R.id.weightSummaryUnitTextView);
		if (weightUnitTextView != null) {
			weightUnitTextView.setText(this.weightUnit.toString());
		}
		final TextView diffWeightUnitTextView = findViewById(R.id.lostGainedWeightDiffUnitTextView);
		if (diffWeightUnitTextView != null) {
			diffWeightUnitTextView.setText(this.weightUnit.toString());
		}
		final TextView targetWeightUnitTextView = findViewById(R.id.weightSummaryDietAssiTargetUnitTextView);
		if (targetWeightUnitTextView != null) {
			targetWeightUnitTextView.setText(this.weightUnit.toString());
		}
		final TextView dietAssiTargetWeightDiffUnitTextView = findViewById(R.id.weightSummaryDietAssiDiffUnitTextView);
		if (dietAssiTargetWeightDiffUnitTextView != null) {
			dietAssiTargetWeightDiffUnitTextView.setText(this.weightUnit.toString());
		}
	}

	/**
	 * Throws when the unit is null, despite the annotation. Returns silently when any of the four
	 * views is missing.
	 */
	private void displayWeightValue(final int textViewIdWeight, final int textViewIdMaxValue, final int textViewIdUnit, final int unitImageViewId, double value, double maxValueForScale, boolean canDisplaySmallerValues, @NonNull final WeightUnit valueWeightUnit, final int imageResourceId, final boolean shouldDrawContent) {
		if (valueWeightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		final TextView textViewWeight = findViewById(textViewIdWeight);
		final TextView textViewMaxValue = findViewById(textViewIdMaxValue);
		final TextView textViewUnit = findViewById(textViewIdUnit);
		final ImageView unitImageView = findViewById(unitImageViewId);
		if ((textViewWeight == null) || (textViewMaxValue == null) || (textViewUnit == null) || (unitImageView == null)) {
			return;
		}

		final WeightUnit targetUnit;
		// The unit is chosen from the scale maximum, not from the value, so the value and its
		// maximum always share one unit.
		if (getAppContext().getPreferences().isAdjustWeightUnits(this)) {
			targetUnit = UnitConverter.pickWeightUnit(maxValueForScale, valueWeightUnit, WeightUnit.getWeightUnitsForNutrient(this.prefsUnitSystem));
		} else {
			targetUnit = valueWeightUnit;
		}

		final double targetValue = UnitConverter.convertWeight(value, valueWeightUnit, targetUnit);
		final double targetMaxValueForScale = UnitConverter.convertWeight(maxValueForScale, valueWeightUnit, targetUnit);

		final String s = DecimalUtils.formatClamped(targetValue, 1, false);
		final String targetMaxValueForScaleString = DecimalUtils.format(targetMaxValueForScale, 1, false);
		// The "<" prefix marks that the value may lie below the smallest displayable amount.
		final String maxValueForScaleString = canDisplaySmallerValues ? "<" +targetMaxValueForScaleString : targetMaxValueForScaleString;


		textViewWeight.setText(s);
		// Without content rights the value is still shown, but the maximum and the icon are
		// replaced by the pro hint and the help image.
		textViewMaxValue.setText(!shouldDrawContent ? getString(R.string.display_value_pro): maxValueForScaleString);
		textViewUnit.setText(targetUnit.toString());
		unitImageView.setImageResource(!shouldDrawContent ? R.drawable.help: imageResourceId);
	}


	private void fillWaterInputSpinners() {
		final Spinner amountSpinner = findViewById(R.id.waterInputAmountSpinner);
		final Spinner foodSpinner = findViewById(R.id.waterInputFoodSpinner);
		// Both spinners must exist, otherwise neither is filled.
		if ((amountSpinner != null) && (foodSpinner != null)) {
			WaterInputUtil.INSTANCE.fillAmountSpinner(this, this.amountWrappers, amountSpinner);
			WaterInputUtil.INSTANCE.fillFoodSpinner(this, this.foodWrappers, foodSpinner);
		}
	}

  /**
   * The Unit return type lets this method serve as the Kotlin callback. Moving focus to the image
   * view takes it away from the search field.
   */
  private Unit clearSearchAndFocus(final ImageView searchImageView) {
    searchEditText.clearFocus();
    searchImageView.requestFocus();
      return null;
  }

  private void hideKeyboardForSearch(final ImageView searchImageView, final View rootView) {
    // The guard is needed because clearSearchAndFocus dereferences searchEditText.
    if (searchEditText != null) {
			KeyboardUtil.INSTANCE.hideKeyboard(this, rootView, ()-> clearSearchAndFocus(searchImageView));
    }
  }

  private void handleCategoryResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
      // Without the extra, the previously remembered id stays in place.
      if (result.getData().hasExtra("extraCategoryId")) {
        // remember the id of the newly created category
        lastNewCategoryId = result.getData().getLongExtra("extraCategoryId", 0L);
      }
    }
  }

	private void handleSportsCategoryResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK && result.getData() != null) {
			// There is no extra check here, so a missing id stores 0.
			lastNewSportsCategoryId = result.getData().getLongExtra("extraCategoryId", 0L);
		}
	}

  private void handleBarcodeResult(ActivityResult result) {
  	if(result.getResultCode() == RESULT_OK && result.getData() != null) {
  		onBarcodeScanned(result.getData());
		}
  }

  /**
   * The result code is ignored, so the spinners and the UI are refreshed even after a cancel.
   */
  private void refreshAfterWaterInput(ActivityResult result) {
		this.fillWaterInputSpinners();
		updateUi();
  }

  private void handleDietAssiResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
        DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(this);
    }
  }

	/**
	 * Returning true consumes the action even while finishing, so the editor takes no default
	 * action.
	 */
	private boolean onSearchEditorAction(@NonNull final TextView textView, @SuppressWarnings("unused") final int actionId, final KeyEvent event) {
		if (!isFinishing()) {
			pressedSearchButton(textView);
		}
		// we always handle this
		return true;
	}

	private void onSearchSwipe(@NonNull final View view, @NonNull final SwipeDetector.SwipeType swipeType) {
		// NOTE swipe left to right means shift in date to the past, so asking for the next date in the past
		if (SwipeDetector.SwipeType.LEFT_TO_RIGHT.equals(swipeType)) {
			pressedPrevDateButton(view);
		} else if (SwipeDetector.SwipeType.RIGHT_TO_LEFT.equals(swipeType)) {
			pressedNextDateButton(view);
		}
	}

  private void hideSearchKeyboard() {
		KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
  }

private void loadWaterSummaryAnalysis(final ChartLoadCallback chartLoadCallback, DateNoTime startDate, DateNoTime endDate) {
	try {
		// Blocks the calling thread for one second before the analysis is started. On the UI
		// thread this freezes the screen for that time.
		Thread.sleep(1000);
	} catch (InterruptedException ie) {
	}
	final AnalysisCalculator calculator = new AnalysisCalculator();
	calculator.showAnalysis(chartLoadCallback, this, null, null,DisplayProperty.WATER, startDate, endDate);
}


/**
 * QR codes go to local transfer, and the purine edition rejects other formats with an info dialog.
 * Any other barcode is converted if possible, checked, and then either opens the browse activity
 * or restarts scanning.
 */
private void onBarcodeScanned(Intent data) {
  // handle scan result
  String type = data.getStringExtra("SCAN_RESULT_FORMAT");
		final BarcodeFormat barcodeFormat = BarcodeFormat.Companion.fromName(type);
		if (BarcodeFormat.QR_CODE.equals(barcodeFormat)) {
			final byte[] receivedData = data.getByteArrayExtra("SCAN_RESULT_RAW");
			LocalTransferReceiver receiver = new LocalTransferReceiver();
			receiver.handleReceivedData(this, receivedData);
		} else {
			if (CcnfEdition.PURINE.equals(getAppContext().getEdition())) {
				final Bundle data2 = new Bundle();
				// The same number serves as the caller key and as the fragment tag.
				data2.putLong("callerKey", 1067L);
				data2.putString("titleString", getString(R.string.edit_hint_title));
				data2.putString("messageString", getString(R.string.local_transfer_error_purine_edition));
				final InfoDialogFragment fragment = new InfoDialogFragment();
				fragment.setArguments(data2);
				try {
					// Showing a fragment can throw, for example after the state was saved. The
					// failure is logged and the dialog is dropped.
					fragment.show(getSupportFragmentManager(), Long.toString(1067L));
				} catch (final RuntimeException rte) {
					Log.e("MainActivity", "Display of info dialog failed.", rte);
				}
			} else {
				final String barcode = data.getStringExtra("SCAN_RESULT"); // read barcode as string
				if (barcode != null) {
					Log.d("MainActivity", "Barcode " + barcode + " (" + barcodeFormat + ")");
					// A null result means no conversion applies, so the scanned string is used
					// unchanged.
					final Pair<String, BarcodeFormat> newBarcode = BarcodeConverter2.INSTANCE.convert(barcode, barcodeFormat);
					final String barcode2;
					if (newBarcode != null) {
						barcode2 = newBarcode.getFirst();
						Log.d("MainActivity", "Converted to " + barcode2 + " (" + newBarcode.getSecond() + ")");
					} else {
						barcode2 = barcode;
					}
					// check barcode
					final BarcodeChecker.Result checkResult = BarcodeChecker.Companion.isBarcodeValid(barcode2);

					// This check comes after conversion and validation and before any activity is
					// launched. Returning here also skips the snackbar cancel and the date-flag
					// reset below.
					if (isFinishing()) {
						// do nothing if we are already finishing
						return;
					}

					// Unknown barcode types are accepted as well. Only a result that is none of
					// these three leads to the toast and a fresh scan.
					if( (BarcodeChecker.Result.VALID_EAN8.equals(checkResult)) ||
							(BarcodeChecker.Result.VALID_EAN13.equals(checkResult)) ||
							(BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE.equals(checkResult))) {
						// valid or unknown barcode -> open browse activity
						// remove keyboard for editing
						if (searchEditText != null) {
							KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
						}
						// open the browse activity
						final Intent browseDatabaseIntent;
						final CcnfEdition edition = getAppContext().getEdition();
						final boolean isFullEdition = CcnfEdition.FULL.equals(edition);
						browseDatabaseIntent = new Intent(this, BrowseBarcodeDatabaseActivity.class);
						browseDatabaseIntent.putExtra("extraSearchText", barcode2);
						browseDatabaseIntent.putExtra("extraEan", barcode2);
						browseDatabaseIntent.putExtra("extraDisplayDate", this.date.getTime());
						browseDatabaseIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
						browseDatabaseIntent.putExtra("extraSupportsExpressInput", false);
						browseDatabaseIntent.putExtra("extraSupportsFavoriteItems", true);
						browseDatabaseIntent.putExtra("extraSupportsBarcodeScanner", false);
						browseDatabaseIntent.putExtra("extraSupportsRecentlyUsedItems", true);
						// User-defined items and navigation to the parent are offered only in the
						// full edition.
						browseDatabaseIntent.putExtra("extraSupportsUserDefinedItems", isFullEdition);
						browseDatabaseIntent.putExtra("extraSupportsGotoParent", isFullEdition);
						browseDatabaseIntent.putExtra("extraDisplayKeyboard", false);
						addConsumptionResult.launch(browseDatabaseIntent);
					}
					else {
						Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();
						final Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
						scanBarcodeResult.launch(scanIntent);
					}

					// remove any current snackbar
					cancelSnackbar();
					// reset any pending info about date being explicitly set
					this.isDateExplicitlySet = false;
				}
				else {
					Log.e("MainActivity", "Received no barcode, nor a QR code. Format: " + type);
				}
			}
		}
	}



}
