/*
 * Shows one food that is about to be logged as a consumption: an amount field, a unit-or-portion
 * spinner, a meal spinner and a long nutrition table recomputed for the entered amount. The
 * hosting AddIngredientActivity2 owns the ConsumptionCandidate and the loaded Food. This fragment
 * registers as that activity's listener in onResume, copies the user's input back into the
 * candidate in onCandidateSelected and onCandidateToggled, and redraws when onValueChanged fires.
 * A redraw may first reload the portion list into the spinner. It then runs through a callback
 * chain that ends in updateConsumptionCandidate, which calls bindFood to fill every row. The
 * edition and the pro state decide which rows, percents and menu items appear.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import ads.HouseAdConfig;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.view.MenuProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import activity.MealResolver;
import activity.PortionConverter2;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;
import app.bravovan.FoodOnlineChecker;
import app.bravovan.OfflineFoodDownloader;
import app.myday.DaySummaryCalculator;
import app.myday.MacroRatios;
import app.nutrition.SaltConverter;
import app.nutrition.DbFlagProvider;
import app.nutrition.FoodCategoryResolver;
import app.nutrition.FoodPolicy;
import app.nutrition.CarbUnitConverter;
import app.nutrition.RecipeFoodChecker;
import app.nutrition.PurineConverter;
import app.ui.callbacks.ConsumptionListener;

import datetime.NutritionLabelArranger;

import energy2.DailyValueCalculator;

import java.util.List;

import kotlin.Pair;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.feedback.FeedbackActivity;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

import tasks.ViewRefreshTask;

/**
 * The fragment is the view half of AddIngredientActivity2. It receives value, enable-state,
 * refresh and candidate events from that activity, item selections on the amount unit spinner, and
 * preference changes that alter how values are shown. Nearly every callback first checks that the
 * activity still exists and is not finishing, because callbacks and async results can arrive after
 * the screen has started closing.
 */
public class AddIngredientFragment extends AbstractCalneNiaFragment implements AddIngredientActivity2.ValueChangedListener,
    AddIngredientActivity2.EnableStateListener, AddIngredientActivity2.RefreshListener, ConsumptionListener,
        AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tag used for the Log.w and Log.e calls and for the devLog call in onCreateView.
     */
    private static final String LOG_TAG = "AddIngredientFragment";
    /**
     * setCommentText uses this to flatten multi-line comments. It is the platform separator, so
     * only that exact sequence is replaced with a space.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * One converter shared by all instances. onAmountUnitChanged uses it to carry an amount over
     * when the user switches from a portion to a weight or volume unit.
     */
    private static final PortionConverter2 PORTION_CONVERTER = new PortionConverter2();

    /**
     * Created in onCreateView. bindFood uses it to format the creation and change dates shown in
     * world edition.
     */
    protected ShortDateWithDayOfWeekFormat dateFormat;
    /**
     * Built by setupMealSpinner from the meal configuration and cleared in onDestroyView.
     * setMealRow looks up the candidate's meal position in it, so setupMealSpinner must run before
     * setMealRow.
     */
    protected ArrayAdapter mealAdapter;
    /**
     * Filled by loadPortionItems and dropped by refresh and onDestroyView. setAmountFields looks
     * up the spinner position of the shown unit in it, so a portion load must finish before the
     * amount fields are written.
     */
    private ArrayAdapter portionAdapter;
    /**
     * Set in onCreateView. setNoteRow uses the transparent color behind normal notes and the
     * highlight color behind highlighted notes.
     */
    private int transparentColor;
    private int highlightColor;
    /**
     * Cached from preferences in onCreateView and refreshed in onSharedPreferenceChanged. Every
     * unit pick and energy conversion in this class reads these fields rather than querying
     * preferences each time.
     */
    protected EnergyUnit energyUnit;
    protected UnitSystem unitSystem;
    /**
     * Read once in onCreateView. updatePlusFoodRow hides the plus-food row whenever this is false.
     */
    private boolean plusFoodVisible;
    /**
     * Kept as a field so onPrepareOptionsMenu2 reuses one checker each time the menu is prepared.
     */
    protected final FoodOnlineChecker onlineChecker = new FoodOnlineChecker();

    /**
     * Writes the share of the points budget that the food's points use. A negative result from the
     * calculator means no percent can be given, so the field is cleared instead of showing a
     * negative figure.
     */
    private void setPointsPercent(DailyValueCalculator calculator, double value, WwPointsSystem points, int percentId) {
        double percent = calculator.percentOfPointsBudget(value, points);
        String percentString;
        if (percent >= 0) {
            // The percent is formatted with one decimal through formatClamped, and " %" is
            // appended. The builder capacity of 8 fits typical values such as a three-digit
            // percent with one decimal.
            percentString = new StringBuilder(8).append(DecimalUtils.formatClamped(percent, 1, false)).append(" %").toString();
        } else {
            percentString = "";
        }
        TextView percentField = (TextView) findViewById(percentId);
        if (percentField != null) {
            percentField.setText(percentString);
        }
    }

    /**
     * When percentValid is false, the field is left exactly as it was; this is how rows an edition
     * does not use are skipped. When always100 is true, the pro-only string is shown and no
     * percent is computed.
     */
    private void setValuePercent(DailyValueCalculator calculator, FoodValueIndices valueIndex, double value, int percentId, boolean percentValid,
        boolean always100) {
        if (percentValid) {
            String percentString;
            if (always100) {
                percentString = getString(R.string.display_value_pro);
            } else {
                // The calculator compares the value with the daily reference for this nutrient
                // index. A negative return signals that no percent is available, and the field is
                // then cleared.
                double percent = calculator.percentOfReference(valueIndex, value);
                if (percent >= 0) {
                    percentString = new StringBuilder(8).append(DecimalUtils.formatClamped(percent, 1, false)).append(" %").toString();
                } else {
                    percentString = "";
                }
            }
            // A layout without this percent field is skipped, so editions whose layouts omit some
            // columns do not fail here.
            TextView percentField = (TextView) findViewById(percentId);
            if (percentField != null) {
                percentField.setText(percentString);
            }
        }
    }

    /**
     * Follows the same pattern as setValuePercent. Here the reference is the energy target for a
     * carb unit value, and ke tells the calculator which carb unit base the value uses.
     */
    private void setEnergyTargetPercent(DailyValueCalculator calculator, double value, boolean ke, int percentId, boolean always100) {
        String percentString;
        if (always100) {
            percentString = getString(R.string.display_value_pro);
        } else {
            double percent = calculator.percentOfEnergyTarget(value, ke);
            if (percent >= 0) {
                percentString = new StringBuilder(8).append(DecimalUtils.formatClamped(percent, 1, false)).append(" %").toString();
            } else {
                percentString = "";
            }
        }
        TextView percentField = (TextView) findViewById(percentId);
        if (percentField != null) {
            percentField.setText(percentString);
        }
    }

    /**
     * The row is shown only when all of these hold: the plus-food preference is on, the edition is
     * full, and the food is not deleted, not an empty virtual recipe, not derived from a recipe,
     * and has enough nutrients according to FoodPolicy. If any one fails, the row is hidden. A
     * layout without the row is skipped.
     */
    private void updatePlusFoodRow(int id, Food ingFood, boolean fullEdition) {
        View plusFoodRow = findViewById(id);
        if (plusFoodRow != null) {
            if (!plusFoodVisible || !fullEdition || ingFood.isDeleted() || RecipeFoodChecker.isEmptyVirtualRecipe(ingFood) || ingFood
                .isVirtualFromRecipe() || !FoodPolicy.instance.hasEnoughNutrients(ingFood)) {
                plusFoodRow.setVisibility(View.GONE);
            } else {
                plusFoodRow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces a value with the pro-only text and returns quietly when the view is gone. bindFood
     * uses it for the Skaldeman field when the user lacks pro.
     */
    private void showProOnly(int resId) {
        View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }
        ((TextView) fragmentView.findViewById(resId)).setText(R.string.display_value_pro);
    }

    /**
     * Writes the candidate's amount and unit into the amount field and the unit spinner. Weight
     * and volume amounts are shown in a unit picked from the consumption units of the current unit
     * system, so the number and the spinner item change together. Portions keep their amount and
     * item as they are.
     */
    private void setAmountFields(int amountEditResId, int spinnerResId, ConsumptionCandidate ingCandidate, AmountType amountType) {
        Activity amActivity = getIngredientActivity();
        if (amActivity == null || amActivity.isFinishing()) {
            return;
        }
        // Without a portion item there is nothing to show, and both fields are left untouched.
        PortionSpinnerItem candPortionItem = ingCandidate.getPortionSpinnerItem();
        if (candPortionItem != null) {
            double amount = ingCandidate.getAmount();
            WeightUnit weightUnit = candPortionItem.getWeightUnit();
            VolumeUnit volumeUnit = candPortionItem.getVolumeUnit();
            String amountStr;
            PortionSpinnerItem effectiveItem;
            if (weightUnit != null) {
                // pickWeightUnit chooses a display unit for this amount. The amount is converted
                // into that unit and formatted with two decimals, and the spinner item is built
                // from the same unit so the text and the selection agree.
                WeightUnit displayWeightUnit = UnitConverter.pickWeightUnit(amount, weightUnit,
                    WeightUnit.getWeightUnitsForConsumption(unitSystem));
                amountStr = DecimalUtils.format(UnitConverter.convertWeight(amount, weightUnit, displayWeightUnit), 2, true);
                effectiveItem = new PortionSpinnerItem(displayWeightUnit);
            } else if (volumeUnit != null) {
                VolumeUnit displayVolumeUnit = UnitConverter.pickVolumeUnit(amount, volumeUnit,
                    VolumeUnit.getVolumeUnitsForConsumption(unitSystem));
                amountStr = DecimalUtils.format(UnitConverter.convertVolume(amount, volumeUnit, displayVolumeUnit), 2, true);
                effectiveItem = new PortionSpinnerItem(displayVolumeUnit);
            } else {
                amountStr = DecimalUtils.format(amount, 2, true);
                // For portions, the spinner item is rebuilt from the candidate's portion with the
                // food's amount type, the same way loadPortionItems builds portion items, so
                // getPosition can find it.
                effectiveItem = new PortionSpinnerItem(candPortionItem.getPortion(), amountType, unitSystem);
            }
            // A zero or negative amount is never shown as such. A portion falls back to the text
            // "1", and a weight or volume unit to an empty field. For example, amount 0 with a
            // portion item shows "1", and amount 0 in grams shows an empty field.
            if (amount <= 0) {
                if (weightUnit == null && volumeUnit == null) {
                    // portion case, show 1 as a stable amount
                    amountStr = "1";
                } else {
                    amountStr = "";
                }
            }
            TextView amountEdit = (TextView) findViewById(amountEditResId);
            String previousStr = amountEdit.getText().toString();
            // The field is rewritten only when its text differs, because each write notifies the
            // activity's text watcher and resets the selection. Clearing and then appending leaves
            // the cursor after the text, and selectAll lets the user type straight over it.
            if (!amountStr.equals(previousStr)) {
                amountEdit.setText("");
                amountEdit.append(amountStr);
                if (amountEdit instanceof EditText) {
                    ((EditText) amountEdit).selectAll();
                }
            }
            // A layout without the unit spinner only gets the amount text.
            Spinner unitSpinner = (Spinner) findViewById(spinnerResId);
            if (unitSpinner != null) {
                // getPosition relies on PortionSpinnerItem equality, since effectiveItem is a new
                // object. A negative position means the unit is not in the current list, and the
                // selection stays unchanged.
                int pos = portionAdapter.getPosition(effectiveItem);
                if (pos >= 0 && pos != unitSpinner.getSelectedItemPosition()) {
                    unitSpinner.setSelection(pos);
                    // A ViewRefreshTask runs on the fragment view after the selection is changed
                    // in code.
                    new ViewRefreshTask().execute(new View[]{getFragmentView()});
                }
                // The listener is attached only here, after the selection is in place.
                // loadPortionItems removes it before setting a new adapter, so building the list
                // does not reach onAmountUnitChanged.
                unitSpinner.setOnItemSelectedListener(this);
            }
        }
    }

    /**
     * A negative ratio hides the row. Otherwise the ratio is shown with two decimals through
     * formatClamped and the row is made visible.
     */
    private void setSkaldemanValue(int rowId, int textId, double skaldemanRatio) {
        if (skaldemanRatio < 0) {
            findViewById(rowId).setVisibility(View.GONE);
        } else {
            View fragmentView = getFragmentView();
            if (fragmentView == null) {
                return;
            }
            String valueStr = DecimalUtils.formatClamped(skaldemanRatio, 2, false);
            TextView textField = (TextView) fragmentView.findViewById(textId);
            textField.setText(valueStr);
            findViewById(rowId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows sodium either as sodium or as salt, depending on the preference, and returns the unit
     * it used. The label switches between the salt and natrium strings, and salt values first pass
     * through SaltConverter. The unit is picked for the value only when weight-unit adjustment is
     * on; otherwise salt is fixed to grams and sodium keeps its given unit.
     */
    private WeightUnit setNatriumValue(int rowId, int nameTextId, int textId, int spinnerId, double value, WeightUnit givenWeightUnit) {
        if (givenWeightUnit == null) {
            // A null unit would break the conversion below, so it is rejected at once.
            throw new IllegalArgumentException("weightUnit was null");
        }
        WeightUnit effectiveWeightUnit;
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity != null && !activity.isFinishing()) {
            CcnfPreferences preferences = activity.getAppContext().getPreferences();
            // The salt preference decides the label, the conversion and the fallback unit, so it
            // is read once and reused for all three.
            boolean isSalt = preferences.isSalt(getActivity());
            int titleId = isSalt ? R.string.display_text_salt : R.string.display_text_natrium;
            TextView titleTextView = (TextView) findViewById(nameTextId);
            if (titleTextView != null) {
                titleTextView.setText(titleId);
            }
            double effectiveValue = value;
            if (isSalt) {
                effectiveValue = SaltConverter.sodiumToSalt(effectiveValue);
            }
            if (preferences.isAdjustWeightUnits(getActivity())) {
                effectiveWeightUnit = UnitConverter.pickWeightUnit(effectiveValue, givenWeightUnit,
                    WeightUnit.getWeightUnitsForNutrient(unitSystem));
            } else if (isSalt) {
                effectiveWeightUnit = WeightUnit.GRAM;
            } else {
                effectiveWeightUnit = givenWeightUnit;
            }
            // The conversion starts from the given unit, because effectiveValue is still expressed
            // in that unit after the salt conversion.
            double newValue = UnitConverter.convertWeight(effectiveValue, givenWeightUnit, effectiveWeightUnit);
            String valueStr = DecimalUtils.format(newValue, 1, false);
            TextView textField = (TextView) findViewById(textId);
            textField.setText(valueStr);
            TextView unitField = (TextView) findViewById(spinnerId);
            unitField.setText(effectiveWeightUnit.toString());
            // Visibility uses the salt-converted value, and a negative one hides the row.
            findViewById(rowId).setVisibility(effectiveValue < 0 ? View.GONE : View.VISIBLE);
        } else {
            // Without a usable activity, no view is touched and grams are reported.
            effectiveWeightUnit = WeightUnit.GRAM;
        }
        return effectiveWeightUnit;
    }

    /**
     * Mirrors setWeightValue for volumes. With weight-unit adjustment on, the display unit is
     * picked from the nutrient volume units for the value; otherwise the given unit is kept. It
     * returns the unit actually written. A negative value hides the row, and with no usable
     * activity no view changes and milliliters are returned.
     */
    private VolumeUnit setWaterValue(int rowId, int textId, int spinnerId, double value, VolumeUnit givenVolumeUnit) {
        if (givenVolumeUnit == null) {
            throw new IllegalArgumentException("volumeUnit was null");
        }
        VolumeUnit effectiveVolumeUnit;
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity != null && !activity.isFinishing()) {
            CcnfPreferences preferences = activity.getAppContext().getPreferences();
            if (preferences.isAdjustWeightUnits(getActivity())) {
                effectiveVolumeUnit = UnitConverter.pickVolumeUnit(value, givenVolumeUnit, VolumeUnit.getVolumeUnitsForNutrient(unitSystem));
            } else {
                effectiveVolumeUnit = givenVolumeUnit;
            }
            double newValue = UnitConverter.convertVolume(value, givenVolumeUnit, effectiveVolumeUnit);
            String valueStr = DecimalUtils.format(newValue, 1, false);
            TextView textField = (TextView) findViewById(textId);
            textField.setText(valueStr);
            TextView unitField = (TextView) findViewById(spinnerId);
            unitField.setText(effectiveVolumeUnit.toString());
            findViewById(rowId).setVisibility(value < 0 ? View.GONE : View.VISIBLE);
        } else {
            effectiveVolumeUnit = VolumeUnit.MILLILITER;
        }
        return effectiveVolumeUnit;
    }

    /**
     * Shows one nutrient row and returns the unit it was written in, so a later row can reuse it.
     * With adjustment on, pickWeightUnit chooses among the nutrient units of the current system;
     * without it, the given default unit stays. Negative values mean the value is missing and hide
     * the row.
     */
    private WeightUnit setWeightValue(int rowId, int textId, int spinnerId, double value, WeightUnit givenWeightUnit) {
        if (givenWeightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        WeightUnit effectiveWeightUnit;
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity != null && !activity.isFinishing()) {
            CcnfPreferences preferences = activity.getAppContext().getPreferences();
            if (preferences.isAdjustWeightUnits(getActivity())) {
                effectiveWeightUnit = UnitConverter.pickWeightUnit(value, givenWeightUnit, WeightUnit.getWeightUnitsForNutrient(unitSystem));
            } else {
                effectiveWeightUnit = givenWeightUnit;
            }
            // The value is converted from its default unit into the chosen unit before formatting,
            // so the number and the unit text always match.
            double newValue = UnitConverter.convertWeight(value, givenWeightUnit, effectiveWeightUnit);
            String valueStr = DecimalUtils.format(newValue, 1, false);
            TextView textField = (TextView) findViewById(textId);
            textField.setText(valueStr);
            TextView unitField = (TextView) findViewById(spinnerId);
            unitField.setText(effectiveWeightUnit.toString());
            findViewById(rowId).setVisibility(value < 0 ? View.GONE : View.VISIBLE);
        } else {
            effectiveWeightUnit = WeightUnit.GRAM;
        }
        return effectiveWeightUnit;
    }

    /**
     * Unlike setWeightValue, the display unit is forced by the caller rather than picked, and no
     * preference or activity is consulted. bindFood passes the unit chosen for sugar, so fructose
     * appears in the same unit next to it.
     */
    private WeightUnit setWeightValueInUnit(int rowId, int textId, int spinnerId, double value, WeightUnit givenWeightUnit,
            WeightUnit displayWeightUnit) {
        if (givenWeightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        if (displayWeightUnit == null) {
            throw new IllegalArgumentException("displayWeightUnit was null");
        }
        double newValue = UnitConverter.convertWeight(value, givenWeightUnit, displayWeightUnit);
        String valueStr = DecimalUtils.format(newValue, 1, false);
        TextView textField = (TextView) findViewById(textId);
        textField.setText(valueStr);
        TextView unitField = (TextView) findViewById(spinnerId);
        unitField.setText(displayWeightUnit.toString());
        findViewById(rowId).setVisibility(value < 0 ? View.GONE : View.VISIBLE);
        return displayWeightUnit;
    }

    /**
     * Points are shown with one decimal, and the row hides for negative points.
     */
    private void setWwPointsValue(int rowId, int textId, double points) {
        String valueStr = DecimalUtils.format(points, 1, false);
        TextView textField = (TextView) findViewById(textId);
        textField.setText(valueStr);
        findViewById(rowId).setVisibility(points < 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the food's portions in the background, rebuilds the unit spinner from them, and then
     * reports success through uiCallback on the main thread. Recipe-derived foods load virtual
     * portions from the recipe and get no "add portion" entry. If the layout has no unit spinner,
     * uiCallback is still called so the redraw chain continues.
     */
    private void loadPortionItems(long foodId, boolean virtualRecipeFood, AmountType amountType, final IDataAccessCallback uiCallback) {
        final AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // This check comes after the activity check, so a closing screen returns silently even
        // with a null type.
        if (amountType == null) {
            throw new IllegalArgumentException("amountType was null");
        }
        View fragmentView = getFragmentView();
        if (fragmentView != null) {
            final Spinner amountUnitSpinner = (Spinner) fragmentView.findViewById(R.id.amountUnitSpinner);
            if (amountUnitSpinner == null) {
                // When the caller wants main-thread delivery and this code runs on another thread,
                // the call is posted to the main looper; otherwise it is made directly.
                if (uiCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    new Handler(Looper.getMainLooper()).post(() -> uiCallback.onSuccess(null));
                } else {
                    uiCallback.onSuccess(null);
                }
                return;
            }
            // The text is read now, on the caller's thread, so the inner callback already has it
            // when results arrive later.
            final String addPortiontext = getString(R.string.add_ingredient_add_portion);
            IDataAccessCallback dataAccessCallback = new IDataAccessCallback() {
                @Override
                public void onSuccess(Object result) {
                    fillPortionItems((List) result);
                }

                @Override
                public void onCancelled() {
                    uiCallback.onCancelled();
                }

                @Override
                public void onFailure(IDataAccessError error) {
                    uiCallback.onFailure(error);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // The list is turned into an adapter and set on a Spinner, which has to happen
                    // on the main thread.
                    return true;
                }

                // The array is laid out with portions first, then every weight or volume unit of
                // the current unit system, then the "add portion" placeholder last for non-recipe
                // foods. For example, 2 portions, 3 weight units and a normal food give length 6:
                // portions at 0 and 1, units at 2 to 4, placeholder at 5. A null list counts as no
                // portions.
                void fillPortionItems(List<Portion> portions) {
                    int itemCount = portions == null ? 0 : portions.size();
                    PortionSpinnerItem[] items;
                    // Foods measured in grams list weight units; any other amount type lists
                    // volume units.
                    if (AmountType.GRAMS.equals(amountType)) {
                        WeightUnit[] weightUnits = WeightUnit.getWeightUnitsForConsumption(unitSystem);
                        if (virtualRecipeFood) {
                            items = new PortionSpinnerItem[weightUnits.length + itemCount];
                        } else {
                            items = new PortionSpinnerItem[weightUnits.length + itemCount + 1];
                        }
                        for (int i = 0; i < weightUnits.length; i++) {
                            items[itemCount + i] = new PortionSpinnerItem(weightUnits[i]);
                        }
                    } else {
                        VolumeUnit[] volumeUnits = VolumeUnit.getVolumeUnitsForConsumption(unitSystem);
                        if (virtualRecipeFood) {
                            items = new PortionSpinnerItem[volumeUnits.length + itemCount];
                        } else {
                            items = new PortionSpinnerItem[volumeUnits.length + itemCount + 1];
                        }
                        for (int i = 0; i < volumeUnits.length; i++) {
                            items[itemCount + i] = new PortionSpinnerItem(volumeUnits[i]);
                        }
                    }
                    if (!virtualRecipeFood) {
                        // The placeholder sits at the last index. onAmountUnitChanged recognises
                        // it by its type and opens the portion editor instead of changing the
                        // unit.
                        items[items.length - 1] = new PlaceholderSpinnerItem(addPortiontext);
                    }
                    for (int i = 0; i < itemCount; i++) {
                        Portion ingPortion = portions.get(i);
                        items[i] = new PortionSpinnerItem(ingPortion, amountType, unitSystem);
                    }
                    portionAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
                    portionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The listener is removed before the adapter swap so that the selection event
                    // from the new list does not count as a user choice. setAmountFields attaches
                    // it again.
                    amountUnitSpinner.setOnItemSelectedListener(null);
                    amountUnitSpinner.setAdapter(portionAdapter);
                    // Success carries no value, because the new adapter is already stored in
                    // portionAdapter for the next step of the chain.
                    uiCallback.onSuccess(null);
                }
            };
            // Recipe-derived foods have no stored portions of their own, so their portions are
            // derived from the recipe.
            if (virtualRecipeFood) {
                activity.getAppContext().getDataAccess().getVirtualPortionsFromRecipe(activity, dataAccessCallback, foodId, false);
            } else {
                activity.getAppContext().getDataAccess().getPortionsForFood(activity, dataAccessCallback, foodId);
            }
        }
    }

    /**
     * Casts to the one host type this fragment supports. It returns null before attach and after
     * detach, which is why callers test it.
     */
    private AddIngredientActivity2 getIngredientActivity() {
        return (AddIngredientActivity2) getActivity();
    }

    /**
     * Parses the amount field. An empty field counts as 0. Unparsable or negative input throws
     * IllegalArgumentException, whose message joins the field label with the number error string.
     * For example, "" gives 0.0 and "-2" gives an exception.
     */
    private double readAmount(int amountEditResId, int amountTextResId) {
        LocalizedNumberDecimalEditText amountEdit = (LocalizedNumberDecimalEditText) findViewById(amountEditResId);
        Editable amountEditable = amountEdit.getText();
        String amountStr = amountEditable == null ? "" : amountEditable.toString();
        double amount;
        if (amountStr.isEmpty()) {
            amount = 0.0d;
        } else {
            try {
                amount = amountEdit.getTextAsDouble();
            } catch (NumberFormatException e) {
                // The parse error is kept as the cause so the log shows both the user-facing
                // message and the original failure.
                throw new IllegalArgumentException(getString(amountTextResId) + " " + getString(R.string.edit_error_double), e);
            }
        }
        if (amount < 0) {
            throw new IllegalArgumentException(getString(amountTextResId) + " " + getString(R.string.edit_error_double));
        }
        return amount;
    }

    /**
     * Reloads the candidate's food after a server sync. The activity's food is cleared first, so
     * onValueChanged returns early until FoodLoadCallback delivers the new food. Recipe foods are
     * rebuilt from the recipe, and other foods are loaded by id.
     */
    private void loadCandidateFood(final AddIngredientActivity2 activity, ConsumptionCandidate candidate, final ICcnfAppContext applicationContext,
        final ServerSyncResult result) {
        if (!activity.isFinishing()) {
            activity.setFood(null);
            IDataAccessCallback myCallback = new FoodLoadCallback(this, activity);
            if (candidate.isVirtualFoodFromRecipe()) {
                applicationContext.getDataAccess().getVirtualFoodFromRecipe(activity, applicationContext, myCallback, candidate.getFoodId(),
                    false);
            } else {
                applicationContext.getDataAccess().getFood(activity, myCallback, candidate.getFoodId(), true);
            }
        }
    }

    /**
     * If the selected unit or portion has changed, transfers the amount and refreshes the displayed values.
     * @param activity the activity the unit change happened within
     */
    private void onAmountUnitChanged(AddIngredientActivity2 activity) {
        // Returns early when no unit spinner exists, when the candidate has no unit yet, or when
        // the activity is closing.
        Spinner unitSpinner = (Spinner) findViewById(R.id.amountUnitSpinner);
        if (unitSpinner == null) {
            return;
        }
        ConsumptionCandidate candidate = activity.getConsumptionCandidate();
        PortionSpinnerItem currentItem = candidate.getPortionSpinnerItem();
        if (currentItem == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        PortionSpinnerItem selectedItem = (PortionSpinnerItem) unitSpinner.getSelectedItem();
        // The "add portion" entry is not a real unit. For the express-entry foods, which cannot
        // have portions, a short snackbar explains this. For any other food, a new portion with
        // factor 1 and an undefined unit is handed to EditPortionActivity through the activity's
        // launcher.
        if (selectedItem instanceof PlaceholderSpinnerItem) {
            long foodId = candidate.getFoodId();
            if (foodId == activity.getAppContext().getFakeExpressEnergyFoodId() ||
                foodId == activity.getAppContext().getFakeExpressLegacyEnergyFoodId() ||
                foodId == activity.getAppContext().getFakeExpressFatFoodId() ||
                foodId == activity.getAppContext().getFakeExpressCarbsFoodId() ||
                foodId == activity.getAppContext().getFakeExpressProteinFoodId() ||
                foodId == activity.getAppContext().getFakeExpressPurineFoodId()) {
                Snackbar snackbar = Snackbar.with(activity).type(SnackbarType.MULTI_LINE).
                        text(R.string.express_input_error_no_portions).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true);
                SnackbarManager.show(snackbar, activity);
                return;
            }
            Portion portion = new Portion();
            portion.setFoodId(foodId);
            portion.setPortionFactor(1.0);
            portion.setPredefinedPortionUnit(PredefinedPortionUnit.UNDEFINED);
            portion.setCustomUnit(getString(R.string.predefined_portion_undefined));
            Intent intent = new Intent(activity, EditPortionActivity.class);
            intent.putExtra("extraPortion", portion);
            intent.putExtra("extraFoodId", foodId);
            // The result of the portion editor comes back through the activity's launcher, not
            // through this fragment.
            activity.portionLauncher.launch(intent);
            activity.cancelSnackbar();
            return;
        }
        // Choosing the current item again does nothing. Otherwise the candidate takes the new item
        // and the amount is carried over. A new portion starts at 1, a portion changed to a weight
        // or volume is converted through PORTION_CONVERTER, and a switch between units keeps the
        // typed number.
        boolean transferred = false;
        if (selectedItem != null) {
            if (currentItem.equals(selectedItem)) {
                return;
            }
            candidate.setPortionSpinnerItem(selectedItem);
            if (currentItem.getPortion() != null && selectedItem.getPortion() != null) {
                // portion to portion
                transferred = applyAmount(candidate, 1.00d);
            } else if (currentItem.getPortion() != null && selectedItem.getPortion() == null) {
                // portion to unit
                transferred = applyAmount(candidate, PORTION_CONVERTER.convertPortion(candidate.getAmount(), currentItem, selectedItem));
            } else if (currentItem.getPortion() == null && selectedItem.getPortion() != null) {
                // unit to portion
                transferred = applyAmount(candidate, 1.00d);
            }
        }
        // If applyAmount did not write the field, the typed amount is read back into the candidate
        // with unit selection skipped, because the new item is already set. Any parse error is
        // only logged, so the table still refreshes through onValueChanged without reloading
        // portions.
        try {
            if (!transferred) {
                onCandidateToggled(candidate, true);
            }
            onValueChanged(false, false, false);
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Exception while transferring GUI values", e);
        }
    }

    /**
     * Opens FeedbackActivity for the shown food. It passes the food's id, its name followed by ";
     * " and the brand when there is one, and whether it is a recipe or a food. Without a loaded
     * food nothing happens.
     */
    private void sendFeedback() {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Food ingFood = activity.getFood2();
        if (ingFood != null) {
            StringBuilder sb = new StringBuilder(ingFood.getName());
            if (!Util.isNullOrEmpty(ingFood.getBrand())) {
                sb.append("; ");
                sb.append(ingFood.getBrand());
            }
            ConsumptionCandidate candidate = activity.getConsumptionCandidate();
            final FeedbackActivity.ItemType itemType;
            // The item type follows the candidate, not the food, so a food rebuilt from a recipe
            // is reported as a recipe.
            if (candidate.isVirtualFoodFromRecipe()) {
                itemType = FeedbackActivity.ItemType.RECIPE;
            } else {
                itemType = FeedbackActivity.ItemType.FOOD;
            }
            Intent intent = new Intent(activity, FeedbackActivity.class);
            intent.putExtra("extraItemId", ingFood.getId());
            intent.putExtra("extraItemName", sb.toString());
            intent.putExtra("extraItemType", itemType);
            startActivity(intent);
        }
    }

    /**
     * Writes the amount to the field and the candidate only when it is positive and its
     * two-decimal text differs from what the field holds. It returns true only when it wrote,
     * which tells onAmountUnitChanged that the candidate already holds the amount.
     */
    private boolean applyAmount(ConsumptionCandidate candidate, double amount) {
        boolean result;
        if (amount > 0) {
            String amountStr = DecimalUtils.format(amount, 2, true);
            EditText amountEdit = (EditText) findViewById(R.id.amountEditText);
            result = !amountStr.equals(amountEdit.getText().toString());
            if (result) {
                amountEdit.setText(amountStr);
                amountEdit.selectAll();
                candidate.setAmount(amount);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The label and unit text switch between the ke and be strings. The value has one decimal, and
     * a negative value hides the row.
     */
    private void setCarbUnitDisplay(boolean ke, int rowId, int nameTextId, int textId, int unitTextId, double weightInUnit) {
        if (ke) {
            ((TextView) findViewById(nameTextId)).setText(R.string.display_text_ke);
            ((TextView) findViewById(unitTextId)).setText(R.string.display_text_ke_unit);
        } else {
            ((TextView) findViewById(nameTextId)).setText(R.string.display_text_be);
            ((TextView) findViewById(unitTextId)).setText(R.string.display_text_be_unit);
        }
        String valueStr = DecimalUtils.format(weightInUnit, 1, false);
        TextView textField = (TextView) findViewById(textId);
        textField.setText(valueStr);
        findViewById(rowId).setVisibility(weightInUnit < 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the second category path, loaded asynchronously through FoodCategoryResolver. Ids of
     * zero or below hide the row at once. An empty path or a load failure also hides it, and
     * results that arrive after the fragment is detached or the activity is finishing are ignored.
     */
    private void setCategory2Row(final int rowId, final int textId, final long categoryId2) {
        final AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final View ingRow = findViewById(rowId);
        if (categoryId2 <= 0) {
            ingRow.setVisibility(View.GONE);
            return;
        }
        final TextView ingTextView = (TextView) findViewById(textId);
        IDataAccessCallback uiCallback = new IDataAccessCallback() {
            @Override
            public void onSuccess(Object result) {
                applyResult((String) result);
            }

            @Override
            public void onCancelled() {
                // do nothing
            }

            @Override
            public void onFailure(IDataAccessError error) {
                applyText(null);
                activity.handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            public void applyResult(String result) {
                applyText(result);
            }

            private void applyText(String result) {
                // The result can arrive after the user has left, so the views are not touched once
                // the fragment is detached or the activity is finishing.
                if (isDetached() || activity.isFinishing()) {
                    return;
                }
                if (Util.isNullOrEmpty(result)) {
                    ingRow.setVisibility(View.GONE);
                } else {
                    ingRow.setVisibility(View.VISIBLE);
                    ingTextView.setText(result);
                }
            }
        };
        FoodCategoryResolver.getInstance(activity, activity.getAppContext().getPreferences()).loadFoodPath(activity, uiCallback, categoryId2);
    }

    /**
     * Shows the first category path of the food. In world edition, the label is replaced with the
     * sport category string when a label id is passed. An unknown or failed path shows the
     * unknown-name string rather than hiding the row.
     */
    private void setCategoryRow(final int rowId, final int categoryResId, final int categoryTextResId, final long categoryId) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (categoryId <= 0) {
            findViewById(rowId).setVisibility(View.GONE);
            return;
        }
        CcnfEdition edition = activity.getAppContext().getEdition();
        if (CcnfEdition.WORLD.equals(edition) && categoryTextResId != 0) {
            TextView categoryLabelView = (TextView) findViewById(categoryTextResId);
            if (categoryLabelView != null) {
                categoryLabelView.setText(R.string.display_sport_text_category);
            }
        }
        final TextView categoryTextView = (TextView) findViewById(categoryResId);
        IDataAccessCallback uiCallback = new IDataAccessCallback() {
            @Override
            public void onSuccess(Object result) {
                applyResult((String) result);
            }

            @Override
            public void onCancelled() {
                // do nothing
            }

            @Override
            public void onFailure(IDataAccessError error) {
                applyName(null);
                activity.handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            public void applyResult(String newCategoryText) {
                applyName(newCategoryText);
            }

            private void applyName(String newCategoryText) {
                if (isDetached() || activity.isFinishing()) {
                    return;
                }
                // getString needs the fragment's context. If the lookup fails after the checks
                // above, the failure is logged instead of ending the callback with an exception.
                if (Util.isNullOrEmpty(newCategoryText)) {
                    try {
                        categoryTextView.setText(getString(R.string.display_unknown_food_name));
                    } catch (IllegalStateException e) {
                        Log.w(LOG_TAG, "Unable to set text", e);
                    } catch (NullPointerException e) {
                        Log.w(LOG_TAG, "Unable to set text", e);
                    }
                } else {
                    categoryTextView.setText(newCategoryText);
                }
            }
        };
        FoodCategoryResolver.getInstance(activity, activity.getAppContext().getPreferences()).loadFoodPath(activity, uiCallback, categoryId);
    }

    /**
     * Builds the label "<prefix> <amount> <unit>:" above the comment field. Weight and volume
     * amounts are shown in a unit picked for their size from the consumption units. Portions keep
     * their amount and use "x " followed by the item's text, giving for example "<prefix> 2 x
     * <portion>:".
     */
    private void setCommentPrefix(int textId, double amount, PortionSpinnerItem currentItem) {
        String amountStr;
        String unitStr;
        WeightUnit weightUnit = currentItem.getWeightUnit();
        VolumeUnit volumeUnit = currentItem.getVolumeUnit();
        if (weightUnit != null) {
            weightUnit = UnitConverter.pickWeightUnit(amount, weightUnit, WeightUnit.getWeightUnitsForConsumption(unitSystem));
            // The conversion reads the original unit from currentItem, because the local
            // weightUnit now holds the picked display unit.
            amount = UnitConverter.convertWeight(amount, currentItem.getWeightUnit(), weightUnit);
            amountStr = DecimalUtils.format(amount, 2, true);
            unitStr = weightUnit.toString();
        } else if (volumeUnit != null) {
            volumeUnit = UnitConverter.pickVolumeUnit(amount, volumeUnit, VolumeUnit.getVolumeUnitsForConsumption(unitSystem));
            amount = UnitConverter.convertVolume(amount, currentItem.getVolumeUnit(), volumeUnit);
            amountStr = DecimalUtils.format(amount, 2, true);
            unitStr = volumeUnit.toString();
        } else {
            amountStr = DecimalUtils.format(amount, 2, true);
            unitStr = "x " + currentItem;
        }
        String labelText = getString(R.string.edit_consumption_comment_prefix) + " " + amountStr + " " + unitStr + ":";
        ((TextView) findViewById(textId)).setText(labelText);
    }

    /**
     * Shows the flag of the source database. It is hidden for editable or deleted foods in full
     * edition, for recipe-derived foods, and when DbFlagProvider returns no resource (0) for the
     * id.
     */
    private void setFlagIcon(int resid, Food ingFood) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CcnfEdition edition = activity.getAppContext().getEdition();
        if (CcnfEdition.FULL.equals(edition) && (ingFood.isEditable() || ingFood.isDeleted())) {
            findViewById(resid).setVisibility(View.GONE);
            return;
        }
        if (ingFood.isVirtualFromRecipe()) {
            findViewById(resid).setVisibility(View.GONE);
            return;
        }
        int flagResId = DbFlagProvider.getInstance().getFlagResource(activity, activity.getAppContext(), ingFood.getId());
        if (flagResId == 0) {
            findViewById(resid).setVisibility(View.GONE);
        } else {
            findViewById(resid).setVisibility(View.VISIBLE);
            findViewById(resid).setBackgroundResource(flagResId);
        }
    }

    /**
     * Absent buttons are skipped, so layouts without them still work.
     */
    private void setButtonVisible(int resid, boolean visible) {
        ImageButton button = (ImageButton) findViewById(resid);
        if (button != null) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Energy arrives in kcal and is converted to the user's energy unit. Negative values are first
     * clamped to 0, so this row never hides, unlike the nutrient rows.
     */
    private void setEnergyValue(int textId, int unitTextId, double value) {
        double convertedValue = UnitConverter.convertEnergy(Math.max(value, 0.0d), EnergyUnit.KCAL, energyUnit);
        String valueStr = DecimalUtils.format(convertedValue, 1, false);
        TextView textField = (TextView) findViewById(textId);
        textField.setText(valueStr);
        TextView unitTextView = (TextView) findViewById(unitTextId);
        unitTextView.setText(energyUnit.toString());
    }

    /**
     * Starts with a grey star so a stale state never shows while the lookup runs. Recipe foods
     * check list favorites and other foods check food favorites, and a true answer turns the star
     * yellow. Ids of zero or below are answered as not favorite, posted to the main thread when
     * the call comes from another thread.
     */
    private void setFavoriteIcon(int resid, long foodId, boolean virtualRecipe, boolean hideButton) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ImageButton button = (ImageButton) findViewById(resid);
        if (button == null) {
            return;
        }
        button.setBackgroundResource(R.drawable.star_grey);
        button.setVisibility(hideButton ? View.GONE : View.VISIBLE);
        if (!hideButton) {
            IDataAccessCallback uiCallback = new IDataAccessCallback() {
                @Override
                public void onSuccess(Object result) {
                    applyFavorite((Boolean) result);
                }

                @Override
                public void onCancelled() {
                    // nop
                }

                @Override
                public void onFailure(IDataAccessError error) {
                    activity.handleDataAccessError(error);
                }

                public void applyFavorite(Boolean favoriteObject) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    // Any non-true answer, including null, keeps the grey star.
                    boolean favorite = Boolean.TRUE.equals(favoriteObject);
                    button.setBackgroundResource(favorite ? R.drawable.star_yellow : R.drawable.star_grey);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }
            };
            if (foodId > 0) {
                if (virtualRecipe) {
                    activity.getAppContext().getDataAccess().existsListFavorite(activity, uiCallback, foodId);
                } else {
                    activity.getAppContext().getDataAccess().existsFoodFavorite(activity, uiCallback, foodId);
                }
            } else {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    uiCallback.onSuccess(Boolean.FALSE);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> uiCallback.onSuccess(Boolean.FALSE));
                }
            }
        }
    }

    /**
     * Last link of the chain BodyWeightLoadCallback, PortionSpinnerCallback, PortionItemCallback: shows
     * the candidate's food with the portion item and body weight that the chain loaded.
     */
    static void updateConsumptionCandidate(final AddIngredientFragment fragment, final ConsumptionCandidate candidate,
        final Food food, final PortionSpinnerItem portionSpinnerItem, final boolean updateAmountFields,
        final boolean updateMealRow, final double bodyWeightKg) {
        // This method is static so the chain's callback classes can reach the private bindFood
        // through a fragment reference.
        fragment.bindFood(candidate, food, portionSpinnerItem, updateAmountFields, updateMealRow, bodyWeightKg);
    }

    /**
     * Fills every row for the food at the candidate's amount. It first sets the header rows (name,
     * favorite, flag, categories, meal and amount), then turns the amount into grams, milliliters
     * or a portion weight. It computes one DaySummary for that amount and writes each nutrient
     * row, percent column, property label and world-edition date line from it. Edition checks skip
     * the rows an edition does not show.
     */
    private void bindFood(ConsumptionCandidate ingCandidate, Food ingFood, PortionSpinnerItem currentItem, boolean updateAmountFields,
        boolean updateMealRow, double bodyWeightKg) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ICcnfAppContext appContext = activity.getAppContext();
        CcnfEdition edition = appContext.getEdition();
        final boolean fullEdition = CcnfEdition.FULL.equals(edition);
        final boolean purineEdition = CcnfEdition.PURINE.equals(edition);
        // Any one of the listed pro features counts as pro for this screen.
        final boolean proVersion = appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
        boolean foodModifiable = FoodPolicy.instance.isModifiable(ingFood, activity, appContext);
        AmountType amountType = ingFood.getAmountType();
        String name = ingFood.getName();
        setNameText(R.id.nameTextView, name);
        setFavoriteIcon(R.id.starIconButton, ingFood.getId(), ingFood.isVirtualFromRecipe(), false);
        setFlagIcon(R.id.flagIcon, ingFood);
        setCategoryRow(R.id.categoryRow, R.id.categoryTextView, R.id.categoryText, ingFood.getCategoryId());
        setCategory2Row(R.id.category2Row, R.id.category2TextView, ingFood.getCategoryId2());
        // The meal and amount rows are rewritten only on request, so a refresh caused by the
        // user's own typing does not overwrite what they are typing.
        if (updateMealRow) {
            setMealRow(R.id.mealRow, R.id.mealSpinner, ingCandidate);
        }
        if (updateAmountFields) {
            setAmountFields(R.id.amountEditText, R.id.amountUnitSpinner, ingCandidate, amountType);
        }
        initDateButton(R.id.dateButton);
        String ingComment = ingCandidate.getComment();
        setCommentText(R.id.noteTextView2, ingComment);
        double amount = ingCandidate.getAmount();
        WeightUnit weightUnit = currentItem.getWeightUnit();
        VolumeUnit volumeUnit = currentItem.getVolumeUnit();
        double newAmount;
        double commentAmount;
        PortionSpinnerItem commentItem;
        // Weight amounts are converted to grams for the summary. A zero amount is shown as 100 g
        // instead, in both the table and the comment label, so amount 0 gives the summary and
        // label for 100 g. A positive amount keeps its own unit in the label.
        if (weightUnit != null) {
            weightUnit = WeightUnit.GRAM;
            newAmount = UnitConverter.convertWeight(amount, currentItem.getWeightUnit(), weightUnit);
            if (newAmount <= 0) {
                newAmount = 100;
                commentAmount = 100;
                commentItem = new PortionSpinnerItem(weightUnit);
            } else {
                commentAmount = ingCandidate.getAmount();
                commentItem = new PortionSpinnerItem(currentItem.getWeightUnit());
            }
        } else if (volumeUnit == null) {
            Portion portion = currentItem.getPortion();
            double fixedAmount = amount;
            if (amount <= 0) {
                fixedAmount = 1;
            }
            newAmount = fixedAmount * portion.getWeightOrVolume();
            commentAmount = fixedAmount;
            commentItem = new PortionSpinnerItem(portion, amountType, unitSystem);
        } else {
            volumeUnit = VolumeUnit.MILLILITER;
            newAmount = UnitConverter.convertVolume(amount, currentItem.getVolumeUnit(), volumeUnit);
            if (newAmount <= 0) {
                newAmount = 100;
                commentAmount = 100;
                commentItem = new PortionSpinnerItem(volumeUnit);
            } else {
                commentAmount = ingCandidate.getAmount();
                commentItem = new PortionSpinnerItem(currentItem.getVolumeUnit());
            }
        }
        // The plus-food row, comment label, edit button, note and brand all depend only on the
        // food and the amount computed above, not on the nutrient values.
        updatePlusFoodRow(R.id.plusFoodRow, ingFood, fullEdition);
        setCommentPrefix(R.id.commentTextView, commentAmount, commentItem);
        setButtonVisible(R.id.editIconButton, foodModifiable);
        String ingValueNote = ingFood.getComment();
        setNoteRow(R.id.noteRow, R.id.noteTextView, ingValueNote);
        String ingValueBrand = ingFood.getBrand();
        setBrandRow(R.id.brandRow, R.id.brandTextView, ingValueBrand);
        CcnfPreferences prefs = activity.getAppContext().getPreferences();
        WwPointsSystem pointSystem = prefs.getWwPointsSystem(activity);
        boolean carbsIncludeFiber = prefs.isCarbsIncludeFiber(activity);
        boolean purinesShown = prefs.isPurine(activity);
        // One summary holds every value for this amount. The points system and the fiber
        // preference are passed in so the points and carb values match the user's settings.
        DaySummary result = DaySummaryCalculator.createDaySummary(ingFood, newAmount, pointSystem, carbsIncludeFiber);
        setEnergyValue(R.id.energyEditText, R.id.energyTextView, result.getValue(DaySummaryValueIndices.INDEX_ENERGY));
        setWaterValue(R.id.waterRow, R.id.waterEditText, R.id.waterUnitSpinner, result.getValue(DaySummaryValueIndices.INDEX_WATER),
            VolumeUnit.MILLILITER);
        // In purine edition, the label and value switch between purine and uric acid. Only
        // non-negative purine values are converted, so a missing value stays negative and still
        // hides its row.
        if (purineEdition) {
            int purineLabel = purinesShown ? R.string.display_text_purine : R.string.display_text_uricacid;
            TextView purineLabelField = (TextView) findViewById(R.id.purineLabel);
            if (purineLabelField != null) {
                purineLabelField.setText(purineLabel);
            }
            double purineValue = (!purinesShown && !(result.getValue(DaySummaryValueIndices.INDEX_PURINE) < 0)) ?
                PurineConverter.purineToUricAcid(result.getValue(DaySummaryValueIndices.INDEX_PURINE)) :
                result.getValue(DaySummaryValueIndices.INDEX_PURINE);
            setWeightValue(R.id.purineRow, R.id.purineEditText, R.id.purineUnitSpinner,
                purineValue, FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit());
        }
        double carbs = result.getValue(DaySummaryValueIndices.INDEX_CARB);
        double fiber = result.getValue(DaySummaryValueIndices.INDEX_FIBER);
        double carbsAndFiber;
        // With fiber included, the carb row shows whichever of carbs and fiber exists, or their
        // sum when both do. For example, carbs 20 and fiber 3 give 23; carbs 20 with fiber missing
        // (negative) give 20; carbs missing with fiber 3 give 3.
        if (carbsIncludeFiber) {
            if (fiber < 0) {
                // only carbs available, show them
                carbsAndFiber = carbs;
            } else {
                if (carbs < 0) {
                    // only fiber available, show fiber in carbs part
                    carbsAndFiber = fiber;
                } else {
                    // both available, show sum
                    carbsAndFiber = carbs + fiber;
                }
            }
        } else {
            carbsAndFiber = carbs;
        }
        // The Skaldeman row exists only outside purine edition. Pro users get the ratio, and
        // others get the pro-only text.
        if (!purineEdition) {
            if (proVersion) {
                double skaldemanValue = MacroRatios.foodFatRatio(ingFood);
                setSkaldemanValue(R.id.skaldemanRow, R.id.skaldemanEditText, skaldemanValue);
            } else {
                showProOnly(R.id.skaldemanEditText);
            }
        }
        setWeightValue(R.id.carbRow, R.id.carbEditText, R.id.carbUnitSpinner, carbsAndFiber, FoodValueIndices.INDEX_CARB.getDefaultWeightUnit());
        // The carb unit value is computed from carbs alone, not from carbsAndFiber. The preference
        // picks base 10 or base 12.
        boolean ke = prefs.isCarbUnitBase10(activity);
        double weightInUnit;
        if (ke) {
            weightInUnit = CarbUnitConverter.carbsToCarbUnitsBase10(carbs);
        } else {
            weightInUnit = CarbUnitConverter.carbsToCarbUnitsBase12(carbs);
        }
        setCarbUnitDisplay(ke, R.id.beRow, R.id.beLabel, R.id.beEditText, R.id.beUnitTextView, weightInUnit);
        setWeightValue(R.id.alcoholRow, R.id.alcoholEditText, R.id.alcoholUnitSpinner,
            result.getValue(DaySummaryValueIndices.INDEX_ALCOHOL), FoodValueIndices.INDEX_ALCOHOL.getDefaultWeightUnit());
        setWeightValue(R.id.fiberRow, R.id.fiberEditText, R.id.fiberUnitSpinner, fiber, FoodValueIndices.INDEX_FIBER.getDefaultWeightUnit());
        if (!purineEdition) {
            setWeightValue(R.id.starchRow, R.id.starchEditText, R.id.starchUnitSpinner, result.getValue(DaySummaryValueIndices.INDEX_STARCH),
                FoodValueIndices.INDEX_STARCH.getDefaultWeightUnit());
        }
        // The unit chosen for sugar is kept and reused for fructose below, so the two sugar rows
        // share a unit.
        WeightUnit sugarWeightUnit = setWeightValue(R.id.sugarRow, R.id.sugarEditText, R.id.sugarUnitSpinner,
            result.getValue(DaySummaryValueIndices.INDEX_SUGAR), FoodValueIndices.INDEX_SUGAR.getDefaultWeightUnit());
        setWeightValue(R.id.proteinRow, R.id.proteinEditText, R.id.proteinUnitSpinner,
            result.getValue(DaySummaryValueIndices.INDEX_PROTEIN), FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit());
        setWeightValueInUnit(R.id.fructoseRow, R.id.fructoseEditText, R.id.fructoseUnitSpinner,
            result.getValue(DaySummaryValueIndices.INDEX_FRUCTOSE), FoodValueIndices.INDEX_FRUCTOSE.getDefaultWeightUnit(), sugarWeightUnit);
        if (!purineEdition) {
            setWeightValue(R.id.cholesterolRow, R.id.cholesterolEditText, R.id.cholesterolUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_CHOLESTEROL), FoodValueIndices.INDEX_CHOLESTEROL.getDefaultWeightUnit());
        }
        setWeightValue(R.id.totalFatRow, R.id.fatEditText, R.id.fatUnitSpinner, result.getValue(DaySummaryValueIndices.INDEX_FAT),
            FoodValueIndices.INDEX_FAT.getDefaultWeightUnit());
        setWeightValue(R.id.sfaRow, R.id.sfaEditText, R.id.sfaUnitSpinner, result.getValue(DaySummaryValueIndices.INDEX_SFA),
            FoodValueIndices.INDEX_SFA.getDefaultWeightUnit());
        setWeightValue(R.id.mufaRow, R.id.mufaEditText, R.id.mufaUnitSpinner, result.getValue(DaySummaryValueIndices.INDEX_MUFA),
            FoodValueIndices.INDEX_MUFA.getDefaultWeightUnit());
        setWeightValue(R.id.pufaRow, R.id.unsatFatEditText, R.id.unsatFatUnitSpinner, result.getValue(DaySummaryValueIndices.INDEX_PUFA),
            FoodValueIndices.INDEX_PUFA.getDefaultWeightUnit());
        setNatriumValue(R.id.natriumRow, R.id.natriumLabel, R.id.natriumEditText, R.id.natriumUnitSpinner,
            result.getValue(DaySummaryValueIndices.INDEX_NATRIUM), FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit());
        if (!purineEdition) {
            setWeightValue(R.id.potassiumRow, R.id.potassiumEditText, R.id.potassiumUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_POTASSIUM), FoodValueIndices.INDEX_POTASSIUM.getDefaultWeightUnit());
            setWeightValue(R.id.magnesiumRow, R.id.magnesiumEditText, R.id.magnesiumUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_MAGNESIUM), FoodValueIndices.INDEX_MAGNESIUM.getDefaultWeightUnit());
            setWeightValue(R.id.calciumRow, R.id.calciumEditText, R.id.calciumUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_CALCIUM), FoodValueIndices.INDEX_CALCIUM.getDefaultWeightUnit());
            setWeightValue(R.id.ironRow, R.id.ironEditText, R.id.ironUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_IRON), FoodValueIndices.INDEX_IRON.getDefaultWeightUnit());
            setWeightValue(R.id.iodineRow, R.id.iodineEditText, R.id.iodineUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_IODINE), FoodValueIndices.INDEX_IODINE.getDefaultWeightUnit());
            setWeightValue(R.id.zincRow, R.id.zincEditText, R.id.zincUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_ZINC), FoodValueIndices.INDEX_ZINC.getDefaultWeightUnit());
            setWeightValue(R.id.vitaminARow, R.id.vitaminAEditText, R.id.vitaminAUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_A), FoodValueIndices.INDEX_VITAMIN_A.getDefaultWeightUnit());
            setWeightValue(R.id.vitaminERow, R.id.vitaminEEditText, R.id.vitaminEUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_E), FoodValueIndices.INDEX_VITAMIN_E.getDefaultWeightUnit());
        }
        // Oxalic acid follows its own feature preference, and when that is off the row is hidden,
        // matching onCreateView. Points appear only in full edition.
        if (fullEdition) {
            if (prefs.isOxalicAcidFeatureEnabled(activity)) {
                // special rows only available in full edition
                setWeightValue(R.id.oxalicAcidRow, R.id.oxalicAcidEditText, R.id.oxalicAcidUnitSpinner,
                    result.getValue(DaySummaryValueIndices.INDEX_OXALIC_ACID), FoodValueIndices.INDEX_OXALIC_ACID.getDefaultWeightUnit());
            } else {
                findViewById(R.id.oxalicAcidRow).setVisibility(View.GONE);
            }
            setWwPointsValue(R.id.wwPointsRow, R.id.wwpointsEditText, result.getWwPoints());
        }
        if (!purineEdition) {
            setWeightValue(R.id.vitaminB1Row, R.id.vitaminB1EditText, R.id.vitaminB1UnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B1), FoodValueIndices.INDEX_VITAMIN_B1.getDefaultWeightUnit());
            setWeightValue(R.id.vitaminB2Row, R.id.vitaminB2EditText, R.id.vitaminB2UnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B2), FoodValueIndices.INDEX_VITAMIN_B2.getDefaultWeightUnit());
            setWeightValue(R.id.vitaminB6Row, R.id.vitaminB6EditText, R.id.vitaminB6UnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B6), FoodValueIndices.INDEX_VITAMIN_B6.getDefaultWeightUnit());
        }
        setWeightValue(R.id.folicAcidRow, R.id.folicAcidEditText, R.id.folicAcidUnitSpinner,
            result.getValue(DaySummaryValueIndices.INDEX_FOLIC_ACID), FoodValueIndices.INDEX_FOLIC_ACID.getDefaultWeightUnit());
        setWeightValue(R.id.vitaminCRow, R.id.vitaminCEditText, R.id.vitaminCUnitSpinner,
            result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_C), FoodValueIndices.INDEX_VITAMIN_C.getDefaultWeightUnit());
        if (!purineEdition) {
            setWeightValue(R.id.vitaminB3Row, R.id.vitaminB3EditText, R.id.vitaminB3UnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B3), FoodValueIndices.INDEX_VITAMIN_B3.getDefaultWeightUnit());
            setWeightValue(R.id.vitaminKRow, R.id.vitaminKEditText, R.id.vitaminKUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_K), FoodValueIndices.INDEX_VITAMIN_K.getDefaultWeightUnit());
            setWeightValue(R.id.vitaminB12Row, R.id.vitaminB12EditText, R.id.vitaminB12UnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B12), FoodValueIndices.INDEX_VITAMIN_B12.getDefaultWeightUnit());
            setWeightValue(R.id.vitaminDRow, R.id.vitaminDEditText, R.id.vitaminDUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_D), FoodValueIndices.INDEX_VITAMIN_D.getDefaultWeightUnit());
            setWeightValue(R.id.vitaminB5Row, R.id.vitaminB5EditText, R.id.vitaminB5UnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B5), FoodValueIndices.INDEX_VITAMIN_B5.getDefaultWeightUnit());
            setWeightValue(R.id.chlorineRow, R.id.chlorineEditText, R.id.chlorineUnitSpinner, result.getValue(DaySummaryValueIndices.INDEX_CHLORINE),
                FoodValueIndices.INDEX_CHLORINE.getDefaultWeightUnit());
            setWeightValue(R.id.phosphorRow, R.id.phosphorEditText, R.id.phosphorUnitSpinner,
                result.getValue(DaySummaryValueIndices.INDEX_PHOSPHOR), FoodValueIndices.INDEX_PHOSPHOR.getDefaultWeightUnit());
        }
        View fragmentView = getFragmentView();
        if (fragmentView != null) {
            // The properties table shows one label for each property the food has. Purine edition
            // skips it, and the table's own visibility is decided further down.
            View veganTableLayout = fragmentView.findViewById(R.id.propertiesTable);
            if (veganTableLayout != null && !purineEdition) {

                TextView vegetarianTextView = (TextView) fragmentView.findViewById(R.id.vegetarianTextView);
                if (vegetarianTextView != null) {
                    vegetarianTextView.setVisibility(ingFood.isVegetarian() ? View.VISIBLE : View.GONE);
                }
                TextView veganTextView = (TextView) fragmentView.findViewById(R.id.veganTextView);
                if (veganTextView != null) {
                    veganTextView.setVisibility(ingFood.isVegan() ? View.VISIBLE : View.GONE);
                }
                TextView lactosefreeTextView = (TextView) fragmentView.findViewById(R.id.lactosefreeTextView);
                if (lactosefreeTextView != null) {
                    lactosefreeTextView.setVisibility(ingFood.isLactoseFree() ? View.VISIBLE : View.GONE);
                }
                TextView glutenfreeTextView = (TextView) fragmentView.findViewById(R.id.glutenfreeTextView);
                if (glutenfreeTextView != null) {
                    glutenfreeTextView.setVisibility(ingFood.isGlutenFree() ? View.VISIBLE : View.GONE);
                }
                TextView natureTextView = (TextView) fragmentView.findViewById(R.id.naturalProductTextView);
                if (natureTextView != null) {
                    natureTextView.setVisibility(ingFood.isNaturalProduct() ? View.VISIBLE : View.GONE);
                }
            }
            // One calculator serves every percent below. It is built from the body weight loaded
            // earlier in the chain.
            DailyValueCalculator valueCalculator = new DailyValueCalculator(activity, bodyWeightKg, 0d, true, prefs);
            // For each call, percentValid says whether the edition shows this percent, and
            // always100 replaces it with the pro-only text. In purine edition without pro, most
            // macro percents show that text. Edition-specific percents pass !purineEdition or
            // purineEdition as their validity.
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_ENERGY, result.getValue(DaySummaryValueIndices.INDEX_ENERGY),
                R.id.energyPercentTextView, true, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_PURINE, result.getValue(DaySummaryValueIndices.INDEX_PURINE),
                R.id.purinePercentTextView, purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_PROTEIN, result.getValue(DaySummaryValueIndices.INDEX_PROTEIN),
                R.id.proteinPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_CARB, result.getValue(DaySummaryValueIndices.INDEX_CARB),
                R.id.carbPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_SUGAR, result.getValue(DaySummaryValueIndices.INDEX_SUGAR),
                R.id.sugarPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_FAT, result.getValue(DaySummaryValueIndices.INDEX_FAT),
                R.id.fatPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_SFA, result.getValue(DaySummaryValueIndices.INDEX_SFA),
                R.id.sfaPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_MUFA, result.getValue(DaySummaryValueIndices.INDEX_MUFA),
                R.id.mufaPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_PUFA, result.getValue(DaySummaryValueIndices.INDEX_PUFA),
                R.id.unsatFatPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_CHOLESTEROL, result.getValue(DaySummaryValueIndices.INDEX_CHOLESTEROL),
                R.id.cholesterolPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_FIBER, result.getValue(DaySummaryValueIndices.INDEX_FIBER),
                R.id.fiberPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_NATRIUM, result.getValue(DaySummaryValueIndices.INDEX_NATRIUM),
                R.id.natriumPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_WATER, result.getValue(DaySummaryValueIndices.INDEX_WATER),
                R.id.waterPercentTextView, true, purineEdition && !proVersion);
            if (fullEdition) {
                // special rows only available in full edition
                setValuePercent(valueCalculator, FoodValueIndices.INDEX_OXALIC_ACID, result.getValue(DaySummaryValueIndices.INDEX_OXALIC_ACID),
                    R.id.oxalicAcidPercentTextView, true, false);
                setPointsPercent(valueCalculator, result.getWwPoints(), pointSystem, R.id.wwPointsPercentTextView);
            }
            // The carb unit percent is measured against the energy target, using the same value
            // and base shown in the carb unit row.
            setEnergyTargetPercent(valueCalculator, weightInUnit, ke, R.id.bePercentTextView, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_ALCOHOL, result.getValue(DaySummaryValueIndices.INDEX_ALCOHOL),
                R.id.alcoholPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_POTASSIUM, result.getValue(DaySummaryValueIndices.INDEX_POTASSIUM),
                R.id.potassiumPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_CALCIUM, result.getValue(DaySummaryValueIndices.INDEX_CALCIUM),
                R.id.calciumPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_MAGNESIUM, result.getValue(DaySummaryValueIndices.INDEX_MAGNESIUM),
                R.id.magnesiumPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_PHOSPHOR, result.getValue(DaySummaryValueIndices.INDEX_PHOSPHOR),
                R.id.phosphorPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_CHLORINE, result.getValue(DaySummaryValueIndices.INDEX_CHLORINE),
                R.id.chlorinePercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_IRON, result.getValue(DaySummaryValueIndices.INDEX_IRON),
                R.id.ironPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_ZINC, result.getValue(DaySummaryValueIndices.INDEX_ZINC),
                R.id.zincPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_IODINE, result.getValue(DaySummaryValueIndices.INDEX_IODINE),
                R.id.iodinePercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_A, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_A),
                R.id.vitaminAPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_D, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_D),
                R.id.vitaminDPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_E, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_E),
                R.id.vitaminEPercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_FOLIC_ACID, result.getValue(DaySummaryValueIndices.INDEX_FOLIC_ACID),
                R.id.folicAcidPercentTextView, true, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_B1, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B1),
                R.id.vitaminB1PercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_B2, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B2),
                R.id.vitaminB2PercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_B3, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B3),
                R.id.vitaminB3PercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_B5, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B5),
                R.id.vitaminB5PercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_B6, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B6),
                R.id.vitaminB6PercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_B12, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_B12),
                R.id.vitaminB12PercentTextView, !purineEdition, false);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_C, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_C),
                R.id.vitaminCPercentTextView, true, purineEdition && !proVersion);
            setValuePercent(valueCalculator, FoodValueIndices.INDEX_VITAMIN_K, result.getValue(DaySummaryValueIndices.INDEX_VITAMIN_K),
                R.id.vitaminKPercentTextView, !purineEdition, false);
            // get dates
            boolean servermode = isWorldEdition();
            // The date line exists only in world edition. It shows the creation date, then the
            // change date when known, and a pending-verification note on a new line for foods not
            // yet reviewed. Without a creation date it is hidden.
            TextView foodDatesView = (TextView) fragmentView.findViewById(R.id.foodDatesWorldView);
            if (foodDatesView != null) {
                if (!servermode) {
                    foodDatesView.setVisibility(View.GONE);
                } else {
                    DateNoMilliseconds creationDate = ingFood.getCreationDate();
                    if (creationDate == null) {
                        foodDatesView.setVisibility(View.GONE);
                    } else {
                        StringBuilder dateStringBuilder = new StringBuilder(55);
                        dateStringBuilder.append(getString(R.string.display_dates_server_create));
                        dateStringBuilder.append(' ');
                        dateStringBuilder
                            .append(DateFormatUtil.formatDateVerbose(activity, dateFormat, creationDate.toDate(), false));
                        DateNoMilliseconds changeDate = ingFood.getChangeDate();
                        if (changeDate != null) {
                            dateStringBuilder.append(getString(R.string.display_dates_server_change));
                            dateStringBuilder.append(' ');
                            dateStringBuilder
                                .append(DateFormatUtil.formatDateVerbose(activity, dateFormat, changeDate.toDate(), false));
                        }
                        if (!ingFood.isReviewed()) {
                            dateStringBuilder.append('\n');
                            dateStringBuilder.append(getString(R.string.display_verification_pending));
                        }
                        foodDatesView.setText(dateStringBuilder.toString());
                        foodDatesView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Rows were shown or hidden above, so trailing rows are hidden again to match the new
            // visibility.
            TableLayout nutritionTable = (TableLayout) findViewById(R.id.nutritionTable);
            NutritionLabelArranger.getInstance().hideTrailingRows(nutritionTable);
            if (veganTableLayout != null) {
                // The properties table and its first divider appear only when at least one
                // property is set outside purine edition. The second divider also needs the note
                // row, which setNoteRow made visible or hidden earlier in this method.
                boolean showProperties = !purineEdition && (ingFood.isVegetarian() || ingFood.isVegan() || ingFood.isLactoseFree() ||
                        ingFood.isGlutenFree() || ingFood.isNaturalProduct());
                View noteRow = findViewById(R.id.noteRow);
                boolean showNote = noteRow != null && noteRow.getVisibility() == View.VISIBLE;
                if (showProperties) {
                    veganTableLayout.setVisibility(View.VISIBLE);
                } else {
                    veganTableLayout.setVisibility(View.GONE);
                }
                View dr16 = fragmentView.findViewById(R.id.dividerRow16);
                if (dr16 != null) {
                    dr16.setVisibility(showProperties ? View.VISIBLE : View.GONE);
                }
                View dr17 = fragmentView.findViewById(R.id.dividerRow17);
                if (dr17 != null) {
                    dr17.setVisibility((showProperties && showNote) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Fills the meal spinner from the configured meals, in their configured order. It is called
     * from onCreateView and must run before setMealRow, which looks up positions in mealAdapter.
     */
    protected void setupMealSpinner() {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View fragmentView = getFragmentView();
        if (fragmentView != null) {
            MealConfig mealConfig = activity.getAppContext().getPreferences().getMealConfig(activity);
            List<Meal> meals = mealConfig.getMeals();
            Meal[] mealValues = new Meal[meals.size()];
            meals.toArray(mealValues);
            mealAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, mealValues);
            mealAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner mealSpinner = (Spinner) fragmentView.findViewById(R.id.mealSpinner);
            if (mealSpinner != null) {
                mealSpinner.setAdapter(mealAdapter);
            }
        }
    }

    /**
     * Returns false when no activity is attached.
     */
    protected boolean isWorldEdition() {
        AbstractCalneNiaActivity activity = getIngredientActivity();
        return activity != null &&
                CcnfEdition.WORLD.equals(((ICcnfAppContext) activity.getAppContext()).getEdition());
    }

    /**
     * Copies the user's current input into the candidate: the amount, the selected unit or
     * portion, and the meal. A bad amount does not stop the other fields from being copied; its
     * exception is rethrown at the end. A missing spinner selection throws at once, and with meals
     * turned off the meal is set to null.
     */
    @Override
    public void onCandidateSelected(ConsumptionCandidate ingCandidate) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (ingCandidate == null) {
            throw new IllegalArgumentException("ingCandidate was null");
        }
        View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }
        IllegalArgumentException deferredException = null;
        try {
            double amount = readAmount(R.id.amountEditText, R.string.display_text_amount);
            ingCandidate.setAmount(amount);
        } catch (IllegalArgumentException e) {
            // keep it, thrown after the remaining values have been transferred
            deferredException = e;
        }
        final Spinner amountSpinner = (Spinner) findViewById(R.id.amountUnitSpinner);
        if (amountSpinner != null) {
            PortionSpinnerItem selectedItem = (PortionSpinnerItem) amountSpinner.getSelectedItem();
            if (selectedItem == null) {
                throw new IllegalArgumentException("no spinner item selected for unit or portion");
            }
            ingCandidate.setPortionSpinnerItem(selectedItem);
        }
        CcnfPreferences prefs = activity.getAppContext().getPreferences();
        MealConfig config = prefs.getMealConfig(activity);
        Meal meal = null;
        // the meal is only taken over if the meal feature is active
        if (!MealPresets.OFF.equals(config.getPreset())) {
            // A layout without a meal spinner leaves the meal null even when meals are on.
            final Spinner mealSpinner = (Spinner) findViewById(R.id.mealSpinner);
            if (mealSpinner != null) {
                meal = (Meal) mealSpinner.getSelectedItem();
            }
        }
        ingCandidate.setMeal(meal);
        if (deferredException != null) {
            throw deferredException;
        }
    }

    /**
     * Returns the banner unit id for the food category, or null once the activity is gone.
     */
    @Override
    protected String getAdMobUnitId() {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity.getAppContext().getAdMobBannerUnitIdForCategory(activity, AdMobBannerCategories.FOOD);
    }

    @Override
    protected HouseAdConfig getImageViewForHouseAdConfig() {
        return new InHouseAdConfig(getIngredientActivity());
    }

    /**
     * Protected so a subclass can supply another layout. onCreateView inflates whatever this
     * returns.
     */
    protected int getLayoutId() {
        return R.layout.add_ingredient_fragment;
    }

    /**
     * Refreshes the displayed values of the current food; reloads the portion items first if requested.
     */
    @Override
    public void onValueChanged(boolean amountMayHaveChanged, boolean unitMayHaveChanged, boolean updateMealRow) {
        // Returns early without a usable view, candidate or food. If units may have changed, the
        // portion list is reloaded first and the chain continues from its callback; otherwise the
        // chain starts at once on the main thread. amountMayHaveChanged and updateMealRow are
        // passed to BodyWeightLoadCallback.
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing() || getFragmentView() == null) {
            return;
        }
        final ConsumptionCandidate ingCandidate = activity.getConsumptionCandidate();
        Food ingFood = activity.getFood2();
        if (ingCandidate == null) {
            return;
        }
        if (ingFood == null) {
            return;
        }
        final IDataAccessCallback uiCallback = new BodyWeightLoadCallback(this, ingCandidate, ingFood, amountMayHaveChanged,
            updateMealRow, activity);
        if (unitMayHaveChanged) {
            loadPortionItems(ingFood.getId(), ingFood.isVirtualFromRecipe(), ingFood.getAmountType(), uiCallback);
        } else {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                uiCallback.onSuccess(null);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> uiCallback.onSuccess(null));
            }
        }
    }

    /**
     * The text is cleared and then appended rather than set. An empty or null brand hides the row.
     */
    protected void setBrandRow(int rowId, int brandTextId, String brand) {
        TextView brandTextView = (TextView) findViewById(brandTextId);
        brandTextView.setText("");
        View brandRow = findViewById(rowId);
        if (Util.isNullOrEmpty(brand)) {
            brandRow.setVisibility(View.GONE);
        } else {
            brandRow.setVisibility(View.VISIBLE);
            brandTextView.append(brand);
        }
    }

    /**
     * Reads the display preferences into fields, inflates the layout and arranges the nutrition
     * table for the edition. It shows the source and date lines only in world edition, builds the
     * meal spinner, wires the amount field to the activity, and adds the options menu. It returns
     * null when the activity is gone.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        devLog(LOG_TAG, "onCreateView");
        // The first color is fully transparent; the second is opaque dark red, used behind
        // highlighted notes.
        transparentColor = Color.argb(0, 0, 0, 0);
        highlightColor = Color.argb(0xff, 0x99, 0x00, 0x00);
        CcnfPreferences prefs = activity.getAppContext().getPreferences();
        energyUnit = prefs.getEnergyUnit(activity);
        unitSystem = prefs.getUnitSystem(activity);
        dateFormat = new ShortDateWithDayOfWeekFormat(activity);
        plusFoodVisible = prefs.getPlusFoodVisibility(activity);
        final View result = inflater.inflate(getLayoutId(), container, false);
        setFragmentView(result);
        TableLayout nutritionTableLayout = (TableLayout) result.findViewById(R.id.nutritionTable);
        if (nutritionTableLayout != null) {
            // The table is arranged, filtered for the edition and trimmed before any value is
            // written. bindFood trims it again after changing row visibility.
            NutritionLabelArranger.getInstance().arrangeRows(nutritionTableLayout);
            ICcnfAppContext applicationContext = activity.getAppContext();
            NutritionLabelArranger.getInstance().applyEdition(applicationContext.getEdition(), nutritionTableLayout);
            NutritionLabelArranger.getInstance().hideTrailingRows(nutritionTableLayout);
            View oxalicAcidRowButton = result.findViewById(R.id.oxalicAcidRow);
            if (oxalicAcidRowButton != null) {
                // This initial visibility matches what bindFood does later for full edition, so
                // the row does not flash before the first redraw.
                oxalicAcidRowButton.setVisibility(prefs.isOxalicAcidFeatureEnabled(activity) ? View.VISIBLE : View.GONE);
            }
        }
        boolean worldEdition = isWorldEdition();
        TextView foodSourceView = (TextView) result.findViewById(R.id.foodSourceWorldView);
        if (foodSourceView != null) {
            if (!worldEdition) {
                foodSourceView.setVisibility(View.GONE);
            } else {
                foodSourceView.setVisibility(View.VISIBLE);
                foodSourceView.setTypeface(null, Typeface.ITALIC);
            }
        }
        TextView foodDatesView = (TextView) result.findViewById(R.id.foodDatesWorldView);
        if (foodDatesView != null) {
            if (!worldEdition) {
                foodDatesView.setVisibility(View.GONE);
            } else {
                foodDatesView.setVisibility(View.VISIBLE);
                foodDatesView.setTypeface(null, Typeface.ITALIC);
            }
        }
        if (!activity.isFinishing()) {
            setupMealSpinner();
            EditText amountEdit = (EditText) result.findViewById(R.id.amountEditText);
            if (amountEdit != null) {
                // The activity watches the text for changes and handles the keyboard action, whose
                // label is the save string.
                amountEdit.addTextChangedListener(activity);
                amountEdit.setImeActionLabel(getString(R.string.edit_button_save), KeyEvent.KEYCODE_ENTER);
                amountEdit.setOnEditorActionListener(activity);
            }
        }
        // The menu provider is tied to the view lifecycle, so it is removed with the view and
        // added again with the next one.
        activity.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.ingredient, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return onOptionsItemSelected2(menuItem);
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                onPrepareOptionsMenu2(menu);
                // onPrepareOptionsMenu2 sets item visibility before the default handling runs.
                MenuProvider.super.onPrepareMenu(menu);
            }
        }, getViewLifecycleOwner());
        return result;
    }

    @Override
    public void onDestroyView() {
        // The adapters are dropped with the view, because they belong to its spinners. They are
        // rebuilt for the next view.
        mealAdapter = null;
        portionAdapter = null;
        final AbstractCalneNiaActivity activity = getIngredientActivity();
        if (activity != null) {
            ICcnfAppContext applicationContext = (ICcnfAppContext) activity.getAppContext();
            // The preference listener is unregistered here as well as in onStop.
            applicationContext.getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
        }
        super.onDestroyView();
    }

    /**
     * Only selections on the amount unit spinner matter; any other spinner that uses this listener
     * is ignored.
     */
    @Override
    public void onItemSelected(final AdapterView parent, View view, int position, long id) {
        final AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }
        Spinner amountSpinner = (Spinner) fragmentView.findViewById(R.id.amountUnitSpinner);
        // check if the selection event was for the unit spinner; ignore other spinners
        if (amountSpinner != null && amountSpinner.equals(parent)) {
            onAmountUnitChanged(activity);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        // nop
    }

    /**
     * Handles the ingredient menu. Most entries delegate to the activity and log an
     * IllegalArgumentException instead of letting it escape. Sync runs a server sync for the food,
     * or for lists when the food comes from a recipe, and then reloads the food. Offline sync
     * downloads the food and shows it. Unknown items return false.
     */
    public boolean onOptionsItemSelected2(MenuItem item) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.addToListButton) {
            try {
                activity.openBrowseForIngredient();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Exception while adding entry to list", e);
            }
            return true;
        } else if (itemId == R.id.detailsButton) {
            try {
                activity.openFoodDetails();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Exception while displaying details", e);
            }
            return true;
        } else if (itemId == R.id.prefsButton) {
            try {
                activity.openPrefs();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Exception while displaying preferences", e);
            }
            return true;
        } else if (itemId == R.id.feedbackButton) {
            try {
                sendFeedback();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Exception while providing feedback", e);
            }
            return true;
        } else if (itemId == R.id.barcodeButton) {
            try {
                activity.pressedBarcodeButton();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Exception while scanning barcode", e);
            }
            return true;
        } else if (itemId == R.id.syncButton) {
            final ICcnfAppContext applicationContext = activity.getAppContext();
            final ConsumptionCandidate ingCandidate = activity.getConsumptionCandidate();
            ServerSyncConfig syncConfig = new ServerSyncConfig();
            // A recipe-derived candidate has no food of its own on the server, so the lists are
            // synced instead of one food id.
            if (ingCandidate.isVirtualFoodFromRecipe()) {
                syncConfig.syncLists = true;
            } else {
                syncConfig.foodId = ingCandidate.getFoodId();
            }
            final AddIngredientFragment fragment = this;
            // After the sync, the food is loaded again so the screen shows the server's version.
            IServerSyncCallback syncCallback = result -> fragment.loadCandidateFood(activity, ingCandidate, applicationContext, result);
            applicationContext.getServerSyncManager().performServerSync(CalneNiaStaticApplication.getInstance(activity.getApplication(),
                    activity).getApplicationDelegate(), activity, applicationContext, syncCallback, syncConfig);
            return true;
        } else if (itemId == R.id.offlineSyncButton) {
            IDataAccessCallback downloadCallback = new IDataAccessCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleFood((Pair) result);
                }

                @Override
                public void onCancelled() {
                    // nop
                }

                @Override
                public void onFailure(IDataAccessError error) {
                    activity.handleDataAccessError(error);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Results arrive on a background thread, so handleFood posts all UI work to
                    // the main looper itself.
                    return false;
                }

                // A missing pair, or a missing food in its first element, shows the error
                // snackbar. Otherwise the new food is set on the activity and the screen is fully
                // refreshed, including portions, and the menu and enabled state are updated.
                public void handleFood(Pair resultPair) {
                    if (resultPair == null) {
                        showError();
                        return;
                    }
                    Food syncedFood = (Food) resultPair.getFirst();
                    if (syncedFood == null) {
                        showError();
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> {
                        activity.setFood(syncedFood);
                        onValueChanged(true, true, false);
                        AddIngredientFragment.this.updateEnableState();
                    });
                }

                private void showError() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar snackbar = Snackbar.with(activity).type(SnackbarType.MULTI_LINE).
                                text(R.string.offline_server_sync_error).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    .animation(true);
                            SnackbarManager.show(snackbar, activity);
                        }
                    });
                }
            };
            new OfflineFoodDownloader().downloadFood(activity, downloadCallback, activity.getConsumptionCandidate().getFoodId());
            return true;
        }
        return false;
    }

    /**
     * Sets the menu for the current state, and nearly every item hides while the navigation drawer
     * is open. Sync needs world edition and a food; details needs a food that is not deleted;
     * feedback needs a read-only food. Barcode needs a predefined food in world edition, or full
     * edition with the platinum feature. Delete, add-to-list and list mode are always hidden here.
     */
    public void onPrepareOptionsMenu2(Menu menu) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CcnfEdition ingEdition = activity.getAppContext().getEdition();
        boolean fullEd = CcnfEdition.FULL.equals(ingEdition);
        boolean worldEd = CcnfEdition.WORLD.equals(ingEdition);
        boolean freePro = fullEd && activity.getAppContext().isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
        Food ingFood = activity.getFood2();
        // A food counts as present when the candidate's id is positive, even before the food
        // object has loaded.
        boolean foodPresent = activity.getConsumptionCandidate().getFoodId() > 0;
        boolean isDeleted = ingFood != null && ingFood.isDeleted();
        boolean isReadOnly = FoodPolicy.instance.isReadOnly(ingFood, ingEdition);
        boolean drawerOpen = activity.isNavDrawerOpen();
        final MenuItem syncItem = menu.findItem(R.id.syncButton);

        if (syncItem != null) {
            syncItem.setVisible(!drawerOpen && worldEd && foodPresent);
        }
        final MenuItem deleteItem = menu.findItem(R.id.deleteButton);
        if (deleteItem != null) {
            deleteItem.setVisible(false);
        }
        MenuItem addtolistItem = menu.findItem(R.id.addToListButton);
        if (addtolistItem != null) {
            addtolistItem.setVisible(false);
        }
        MenuItem detailsItem = menu.findItem(R.id.detailsButton);
        if (detailsItem != null) {
            detailsItem.setVisible(!drawerOpen && foodPresent && !isDeleted);
        }
        MenuItem prefsItem = menu.findItem(R.id.prefsButton);
        if (prefsItem != null) {
            prefsItem.setVisible(!drawerOpen);
        }
        MenuItem listmodeItem = menu.findItem(R.id.listModeButton);
        if (listmodeItem != null) {
            listmodeItem.setVisible(false);
        }
        MenuItem feedbackItem = menu.findItem(R.id.feedbackButton);
        if (feedbackItem != null) {
            feedbackItem.setVisible(!drawerOpen && isReadOnly);
        }
        MenuItem barcodeItem = menu.findItem(R.id.barcodeButton);
        if (barcodeItem != null) {
            barcodeItem.setVisible(!drawerOpen && FoodPolicy.instance.isPredefined(ingFood, ingEdition) && (worldEd || freePro));
        }

        final MenuItem offlineSyncItem = menu.findItem(R.id.offlineSyncButton);
        if (offlineSyncItem != null) {
            // Offline sync starts hidden and is shown only if the online check answers true; a
            // failure or cancel keeps it hidden. It is never offered in world edition or for
            // recipe foods.
            offlineSyncItem.setVisible(false);
            if (!drawerOpen && !worldEd && foodPresent && !activity.getConsumptionCandidate().isVirtualFoodFromRecipe()) {
                IDataAccessCallback uiCallback = new IDataAccessCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        setVisibleFromResult((Boolean) result);
                    }

                    @Override
                    public void onCancelled() {
                        // nop
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        // nop
                    }

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    public void setVisibleFromResult(Boolean hasOfflineSync) {
                        offlineSyncItem.setVisible(Boolean.TRUE.equals(hasOfflineSync));
                    }
                };
                onlineChecker.checkFoodOnline(activity, activity.getConsumptionCandidate().getFoodId(), uiCallback);
            }
        }
    }

    /**
     * Registers for activity events and preference changes while visible. onStop removes the same
     * listeners, so events are handled only between these two calls.
     */
    @Override
    public void onResume() {
        super.onResume();
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity != null) {
            activity.addValueChangedListener(this);
            activity.addEnableStateListener(this);
            activity.addRefreshListener(this);
            activity.addCandidateListener(this);
            activity.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(activity, this);
        }
    }

    /**
     * Only preferences that change how values are computed or shown trigger work. A null key,
     * which the platform sends when preferences are cleared, counts as a match. The cached energy
     * unit and unit system are refreshed first, because the reload below uses them; then
     * everything, including portions, is redrawn.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (key == null || "unitsystem2".equals(key) || "carbsIncludeFiber".equals(key) ||
                "energyunit".equals(key) || "basalMetabolicRateAlgorithm".equals(key) ||
                "carbUnitBase10".equals(key) || "waterFromLiquidsOnly".equals(key) ||
                "wwPointsSystem".equals(key) || "displayPurineValues".equals(key) ||
                "premiumFoodVisibility".equals(key)) {
            CcnfPreferences prefs = activity.getAppContext().getPreferences();
            energyUnit = prefs.getEnergyUnit(activity);
            unitSystem = prefs.getUnitSystem(activity);
            onValueChanged(true, true, false);
            updateEnableState();
        }
    }

    /**
     * Mirror of onResume: each listener added there is removed here.
     */
    @Override
    public void onStop() {
        final AddIngredientActivity2 activity = getIngredientActivity();
        if (activity != null) {
            activity.removeValueChangedListener(this);
            activity.removeEnableStateListener(this);
            activity.removeRefreshListener(this);
            activity.removeCandidateListener(this);
            activity.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener(activity, this);
        }
        super.onStop();
    }

    /**
     * Copies the amount into the candidate, and the selected unit as well unless skipUnitSelection
     * is true. onAmountUnitChanged passes true because it has already stored the new item. An
     * amount error is rethrown only after the unit has been copied.
     */
    @Override
    public void onCandidateToggled(ConsumptionCandidate ingCandidate, boolean skipUnitSelection) {
        Activity activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (ingCandidate == null) {
            throw new IllegalArgumentException("ingCandidate was null");
        }
        View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }
        IllegalArgumentException deferredException = null;
        try {
            double amount = readAmount(R.id.amountEditText, R.string.display_text_amount);
            ingCandidate.setAmount(amount);
        } catch (IllegalArgumentException e) {
            // keep it, thrown after the unit selection has been transferred
            deferredException = e;
        }
        if (!skipUnitSelection) {
            final Spinner amountSpinner = (Spinner) findViewById(R.id.amountUnitSpinner);
            if (amountSpinner != null) {
                PortionSpinnerItem selectedItem = (PortionSpinnerItem) amountSpinner.getSelectedItem();
                if (selectedItem == null) {
                    throw new IllegalArgumentException("no spinner item selected for unit or portion");
                }
                ingCandidate.setPortionSpinnerItem(selectedItem);
            }
        }
        if (deferredException != null) {
            throw deferredException;
        }
    }

    /**
     * Empty here and protected, so a subclass can set up a date button. bindFood calls it on every
     * redraw.
     */
    protected void initDateButton(int resid) {
        // nop
    }

    /**
     * Banner ads are supported only when interstitial ads are off. With no activity, no ads are
     * supported.
     */
    @Override
    protected boolean supportsAds() {
        AddIngredientActivity2 activity = getIngredientActivity();
        boolean result;
        if (activity == null || activity.isFinishing()) {
            result = false;
        } else {
            result = !activity.getAppContext().areInterstitialAdsEnabled(activity);
        }
        return result;
    }

    /**
     * Enables input only when the candidate has a food id above zero, and shows or hides the add
     * button to match. The options menu is invalidated so onPrepareOptionsMenu2 recomputes item
     * visibility for the new state.
     */
    @Override
    public void updateEnableState() {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }
        activity.invalidateOptionsMenu();
        boolean hasFood = activity.getConsumptionCandidate().getFoodId() > 0;
        fragmentView.findViewById(R.id.amountEditText).setEnabled(hasFood);
        final Spinner amountSpinner = (Spinner) fragmentView.findViewById(R.id.amountUnitSpinner);
        if (amountSpinner != null) {
            amountSpinner.setEnabled(hasFood);
        }
        FloatingActionButton fab = (FloatingActionButton) fragmentView.findViewById(R.id.fab_add_ingredient);
        if (fab != null) {
            if (hasFood) {
                fab.show();
            } else {
                fab.hide();
            }
        }
    }

    /**
     * Hides the row when meals are turned off. Otherwise it selects the candidate's meal. If the
     * candidate has none and a food is loaded, it selects a meal resolved from preferences and
     * from whether the food is liquid. A meal not found in mealAdapter leaves the selection
     * unchanged.
     */
    protected void setMealRow(int mealRowId, int mealSpinnerId, ConsumptionCandidate candidate) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View mealRow = findViewById(mealRowId);
        if (mealRow == null) {
            return;
        }
        CcnfPreferences prefs = activity.getAppContext().getPreferences();
        MealConfig config = prefs.getMealConfig(activity);
        if (MealPresets.OFF.equals(config.getPreset())) {
            mealRow.setVisibility(View.GONE);
        } else {
            mealRow.setVisibility(View.VISIBLE);
            Meal theMeal = candidate.getMeal();
            if (theMeal == null) {
                Food ingFood;
                if ((ingFood = activity.getFood2()) != null) {
                    // derive an initial meal from the food
                    FoodPolicy foodPolicy = FoodPolicy.instance;
                    boolean foodAsLiquid = foodPolicy.isLiquid(ingFood);
                    theMeal = MealResolver.resolveMeal(activity, prefs, foodAsLiquid);
                }
            }
            if (theMeal != null) {
                final int mealIndex = mealAdapter.getPosition(theMeal);
                if (mealIndex >= 0) {
                    final Spinner mealSpinner = (Spinner) findViewById(mealSpinnerId);
                    if (mealSpinner != null) {
                        // The selection is changed only when the position differs, so an unchanged
                        // meal causes no refresh.
                        if (mealIndex != mealSpinner.getSelectedItemPosition()) {
                            mealSpinner.setSelection(mealIndex);
                            new ViewRefreshTask().execute(new View[]{getFragmentView()});
                        }
                    }
                }
            }
        }
    }

    /**
     * Dropping the adapter means portions must be loaded again before setAmountFields can match a
     * unit.
     */
    @Override
    public void refresh() {
        portionAdapter = null;
    }

    /**
     * A null name is rejected with IllegalArgumentException.
     */
    protected void setNameText(int resid, String name) {
        if (name == null) {
            throw new IllegalArgumentException("name was null");
        }
        ((TextView) findViewById(resid)).setText(name);
    }

    /**
     * Clears the note and then appends it; an empty note hides the row. When the note is shown,
     * the highlight preference decides between white text on dark red and black text on
     * transparent. Both colors are always set, so the field never keeps a previous highlight.
     */
    protected void setNoteRow(int noteRowResId, int noteTextResId, String note) {
        AddIngredientActivity2 activity = getIngredientActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        TextView noteTextView = (TextView) findViewById(noteTextResId);
        noteTextView.setText("");
        View noteRow = findViewById(noteRowResId);
        if (Util.isNullOrEmpty(note)) {
            noteRow.setVisibility(View.GONE);
        } else {
            noteRow.setVisibility(View.VISIBLE);
            noteTextView.append(note);
            // highlight conditionally
            CcnfPreferences prefs = activity.getAppContext().getPreferences();
            if (prefs.isHighlightNotes(getActivity())) {
                noteTextView.setTextColor(Color.WHITE);
                noteTextView.setBackgroundColor(highlightColor);
            } else {
                noteTextView.setTextColor(Color.BLACK);
                noteTextView.setBackgroundColor(transparentColor);
            }
        }
    }

    /**
     * A null comment leaves the field empty. Platform line separators become spaces and the ends
     * are trimmed; for example "first" + separator + "second " becomes "first second".
     */
    protected void setCommentText(int commentTextResId, String comment) {
        Activity amActivity = getIngredientActivity();
        if (amActivity == null || amActivity.isFinishing()) {
            return;
        }
        TextView commentTextView = (TextView) findViewById(commentTextResId);
        if (commentTextView != null) {
            commentTextView.setText("");
            if (comment != null) {
                // strip line breaks from the comment
                commentTextView.append(comment.replace(LINE_SEPARATOR, " ").trim());
            }
        }
    }
}
