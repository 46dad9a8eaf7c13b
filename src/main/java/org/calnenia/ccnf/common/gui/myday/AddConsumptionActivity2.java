/*
 * Records one consumption of a food for the chosen date and meal. It reads the food id, date, meal
 * and amount from intent extras, and lets the user pick another date, which must pass a
 * pro-feature check and an asynchronous empty-day check. On save it builds a Consumption, may
 * update the last-entry dates in preferences, inserts it asynchronously and finishes with a
 * refresh flag. When copying the last amount is enabled and no amount is set, it first fetches the
 * food's most recent consumption and queues a work package that converts that amount into a
 * fitting unit. A scanned barcode from the extras is assigned to the food on save, or offered
 * through a yes/no dialog on back press, and currentDate survives recreation through instance
 * state.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import app.myday.DaySummaryCalculator;
import app.nutrition.FoodPolicy;

import activity.MealResolver;

import kotlin.Unit;

import dialog.DialogClickListener;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.browse.BrowseListActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.dataedit.AddIngredientActivity2;
import org.calnenia.ccnf.common.gui.dataedit.ConsumptionCandidate;
import org.calnenia.ccnf.common.gui.dataedit.PortionSpinnerItem;
import org.calnenia.ccnf.common.gui.util.IWorkPackageWaitingForData;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

import app.dataload.UnitConverter;

/**
 * Extends the ingredient entry screen; the date picker reports back through onDateSet, and yes/no
 * dialogs answer through onClick, told apart by their callerKey.
 */
public class AddConsumptionActivity2 extends AddIngredientActivity2 implements DatePickerDialog.OnDateSetListener,
    DialogClickListener {

    private static final String LOG_TAG = "AddConsumptionActivity2";

    /** Caller key of the dialog asking whether to assign the scanned barcode to the food. */
    private static final long ALERT_DIALOG_KEY_INSERT_FOOD_BARCODE = 1077L;

    /** Tag key of the date picker dialog. */
    private static final long ALERT_DIALOG_KEY_DATE_PICKER_NEW_ITEM = 1078L;

    /**
     * Created in onCreate and disabled before a back press is re-dispatched, so the dispatcher
     * falls through to the default behavior instead of running this handler again.
     */
    private OnBackPressedCallback backCallback;

    /**
     * Date the consumption is recorded on. It starts as now and is replaced from extraDisplayDate,
     * by a date picked and accepted in onDateSet, and on state restore.
     */
    protected DateNoMilliseconds currentDate = new DateNoMilliseconds();

    @Override
    protected void saveAndFinish(final DataToBeSaved dataToBeSaved) {
        final DateNoMilliseconds dateToUse;
        final Meal meal = dataToBeSaved.getMeal();
        // Without a meal the raw currentDate is used; with one, the meal adjusts it, and that
        // adjusted date is also what the preferences receive below.
        if (meal == null) {
            dateToUse = currentDate;
        } else {
            dateToUse = meal.adjustDateForMeal(currentDate);
        }
        // The fourth argument is a fresh timestamp of when the entry was made, separate from the
        // consumption date.
        final Consumption consumption = new Consumption(dataToBeSaved.getAmount(), dataToBeSaved
            .getFoodId(), dateToUse, new DateNoMilliseconds());
        // Virtual foods built from a recipe are flagged as not coming from a plain food.
        consumption.setIsFromFood(!dataToBeSaved.isVirtualFoodFromRecipe());
        consumption.setComment(dataToBeSaved.getComment());
        // The last-entry preferences are only touched when a meal is set.
        if (dataToBeSaved.getMeal() != null) {
            final CcnfPreferences preferences = getAppContext().getPreferences();
            final Food food = getFood2();
            final boolean shouldUpdateLastNewConsumptionOrTrainingValues;
            boolean foodIsLiquid = false;
            // A food that has not loaded yet counts as not liquid, so the dates are updated.
            if ((null != food) && FoodPolicy.instance.isLiquid(food)) {
                foodIsLiquid = true;
            }
            if (!foodIsLiquid) {
                shouldUpdateLastNewConsumptionOrTrainingValues = true;
            } else {
                final MealConfig mealConfig = preferences.getMealConfig(this);
                final int liquidsMealNumber = mealConfig.getLiquidsPreferMealNumber();
                // An out-of-range preferred liquids meal number means there is no liquids meal.
                // With 4 meals, -1 or 4 takes this branch and updates the dates; 2 compares the
                // chosen meal with meal 2.
                if ((liquidsMealNumber < 0) || (liquidsMealNumber >= mealConfig.getMeals().size())) {
                    shouldUpdateLastNewConsumptionOrTrainingValues = true;
                } else {
                    final Meal liquidsMeal = mealConfig.getMeals().get(liquidsMealNumber);
                    // A liquid saved into exactly the preferred liquids meal leaves the last-entry
                    // dates unchanged; saved into any other meal, it updates them.
                    shouldUpdateLastNewConsumptionOrTrainingValues = !dataToBeSaved.getMeal().equals(liquidsMeal);
                }
            }
            if (shouldUpdateLastNewConsumptionOrTrainingValues) {
                // Stores both the wall-clock time of adding and the meal-adjusted consumption
                // date.
                preferences.setLastNewConsumptionOrTrainingAddDate(this, new Date());
                preferences.setLastNewConsumptionOrTrainingMealDate(this, dateToUse.toDate());
            }
        }
        getAppContext().getDataAccess().insertConsumption(this, new IDataAccessCallback() {
            @Override
            public void onSuccess(final Object result) {
                // The insert result is cast to Long and taken as the new row id.
                onSaved((Long) result);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Requests onSuccess on the UI thread, so the toast, setResult and finish in
                // onSaved run on the main thread.
                return true;
            }

            // Widgets are refreshed even when the activity is already finishing; only the toast,
            // the result and the finish are skipped in that case.
            public void onSaved(final Long insertedId) {
                getAppContext().getDataAccess().updateWidgets(getApplication(),
                    AddConsumptionActivity2.this, getAppContext());
                if (!isFinishing()) {
                    Toast.makeText(AddConsumptionActivity2.this,
                        org.calnenia.ccnf.common.R.string.add_consumption_toast_save,
                        Toast.LENGTH_SHORT).show();
                    final Intent result = new Intent();
                    // listRefreshRequired comes from the base class and tells the caller whether
                    // its list must reload.
                    result.putExtra("extraListRefreshRequired", listRefreshRequired);
                    setResult(RESULT_OK, result);
                    // The keyboard is hidden first, and finish runs in the continuation passed to
                    // hideKeyboardThen.
                    hideKeyboardThen(() -> finishActivity());
                }
            }

            // Adapts finish to the Kotlin continuation type, which expects a Unit result; null is
            // returned.
            private Unit finishActivity() {
                finish();
                return null;
            }

        }, consumption);

        // Assigns the barcode automatically, without the dialog used on back press. This needs a
        // non-empty extraEan and either the WORLD edition or the FULL edition with the platinum
        // pro feature.
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // assign a scanned barcode to the food, if the edition supports it
            final String code = extras.getString("extraEan");
            final boolean isWorldEdition = CcnfEdition.WORLD.equals(getAppContext().getEdition());
            final boolean isFullProPlatinum = CcnfEdition.FULL.equals(getAppContext().getEdition()) &&
                getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
            if ((code != null) && !code.isEmpty() && (isWorldEdition || isFullProPlatinum)) {
                BarcodeAssignment assignment = new BarcodeAssignment(code, dataToBeSaved.getFoodId());
                // Nothing here waits for this insert or reacts to its result.
                getAppContext().getDataAccess().insertBarcode(this,
                    new DefaultDataAccessCallbackWithoutErrorCheck<>(), assignment,
                    false);

            }
        }

    }

    /**
     * Work package that applies the amount of the most recent consumption to the consumption candidate.
     */
    protected static class ConsumptionAmountWorkPackage implements IWorkPackageWaitingForData {

        /**
         * Weak reference, so a pending package does not keep the activity alive. Once it is
         * cleared, dataAvailable does nothing, not even call the callback.
         */
        private final WeakReference activityRef;

        /**
         * Amount of the most recent consumption, read below as grams or milliliters.
         */
        private final double amount;

        ConsumptionAmountWorkPackage(final AddConsumptionActivity2 activity, final double amount) {
            super();
            activityRef = new WeakReference(activity);
            this.amount = amount;
        }

        @Override
        public void dataAvailable(final IDataAccessCallback callback) {
            final AddConsumptionActivity2 activity = (AddConsumptionActivity2) activityRef.get();
            // A gone or finishing activity gets neither the amount nor the callback.
            if (activity != null && !activity.isFinishing()) {
                // Without a loaded food no unit can be chosen, so the candidate stays as it is,
                // but the callback still fires.
                if (activity.getFood2() != null) {
                    // adopt unit
                    final UnitSystem system = activity.getAppContext().getPreferences()
                        .getUnitSystem(activity);
                    // Gram-based foods get a weight unit picked from those allowed in the user's
                    // unit system; every other amount type is treated as a volume in milliliters.
                    // The amount is converted into the picked unit so value and spinner unit stay
                    // consistent: if pickWeightUnit returns GRAM, 150 stays 150.
                    if (AmountType.GRAMS.equals(activity.getFood2().getAmountType())) {
                        WeightUnit weightUnit = UnitConverter.pickWeightUnit(amount, WeightUnit.GRAM,
                            WeightUnit.getWeightUnitsForConsumption(system));
                        final double translatedAmount = UnitConverter.convertWeight(amount,
                            WeightUnit.GRAM, weightUnit);
                        activity.getConsumptionCandidate().setAmount(translatedAmount);
                        activity.getConsumptionCandidate().setPortionSpinnerItem(
                            new PortionSpinnerItem(weightUnit));
                    } else {
                        VolumeUnit volumeUnit = UnitConverter.pickVolumeUnit(amount,
                            VolumeUnit.MILLILITER,
                            VolumeUnit.getVolumeUnitsForConsumption(system));
                        final double translatedAmount = UnitConverter.convertVolume(amount,
                            VolumeUnit.MILLILITER, volumeUnit);
                        activity.getConsumptionCandidate().setAmount(translatedAmount);
                        activity.getConsumptionCandidate().setPortionSpinnerItem(
                            new PortionSpinnerItem(volumeUnit));
                    }
                }
                // Posts onSuccess to the main looper when the callback wants the UI thread and
                // this code runs elsewhere; otherwise it calls onSuccess directly on the current
                // thread.
                if (callback.callOnSuccessFromUiThread()
                    && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                } else {
                    callback.onSuccess(null);
                }
            }
        }

        @Override
        public boolean callDataAvailableFromUiThread() {
            // no need to be called from the UI thread
            return false;
        }
    }

    /**
     * @return Returns the {@link #currentDate}.
     */
    protected DateNoMilliseconds getCurrentDate() {
        return currentDate;
    }

    /**
     * If this consumption candidate describes the virtual food of a recipe, it launches the {@link BrowseListActivity}
     * with the proper parameters so the user can browse the recipe's ingredients, and finishes this activity. If not,
     * this method does nothing.
     */
    public void browseVirtualFoodFromRecipe() {
        // Ordinary foods return at once.
        final ConsumptionCandidate candidate = getConsumptionCandidate();
        if (!candidate.isVirtualFoodFromRecipe()) {
            // this does not describe "Recipe Portion" --> nothing to do
            return;
        }
        final IDataAccessCallback callback = new IDataAccessCallback() {


            @Override
            public void onSuccess(final Object result) {
                // The loaded virtual food, which may be null, is cast and handed to onFoodChosen.
                onFoodChosen((Food) result);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            // A null food still opens the browse list, only without search text and without
            // updating the loaded food.
            public void onFoodChosen(final Food food) {
                if (food != null) {
                    setFood(food);
                }
                final Intent intent = new Intent(AddConsumptionActivity2.this,
                    BrowseListActivity.class);
                // Turns off the optional features of the browse list and opens it in plain BROWSE
                // mode on the category given by the candidate's food id.
                intent.putExtra("extraSupportsExpressInput", false);
                intent.putExtra("extraSupportsFavoriteItems", false);
                intent.putExtra("extraSupportsBarcodeScanner", false);
                intent.putExtra("extraSupportsRecentlyUsedItems", false);
                intent.putExtra("extraSupportsUserDefinedItems", false);
                intent.putExtra("extraSupportsGotoParent", false);
                intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
                intent.putExtra("extraCategoryId", candidate.getFoodId());
                // Forwards the current date, and the meal when one is set.
                intent.putExtra("extraDisplayDate", getCurrentDate().getTime());
                if (null != getConsumptionCandidate().getMeal()) {
                    intent.putExtra("extraMeal", getConsumptionCandidate().getMeal());
                }
                if (null != food) {
                    intent.putExtra("extraSearchText", food.getName());
                }
                startActivity(intent);
                // Reports RESULT_CANCELED because nothing was saved here, but still passes the
                // refresh flag.
                final Intent result = new Intent();
                result.putExtra("extraListRefreshRequired", listRefreshRequired);
                setResult(RESULT_CANCELED, result);

                AddConsumptionActivity2.this.finish();
            }

        };

        // Loads the virtual food asynchronously through the callback, unless one is already
        // loaded.
        if (null == getFood2()) {
            // start a new food-from-recipe data access
            getAppContext().getDataAccess().getVirtualFoodFromRecipe(this,
                getAppContext(), callback, candidate.getFoodId(), false);
        } else {
            // In this branch the callback runs synchronously on the current thread.
            callback.onSuccess(getFood2());
        }
    }

    @Override
    public long getDateForNextActivity() {
        // Hands later activities the currently chosen date in milliseconds.
        return currentDate.getTime();
    }

    @Override
    protected int getLayoutId() {
        return org.calnenia.ccnf.common.R.layout.add_consumption_activity;
    }

    @Override
    protected int getTitleResourceId() {
        return org.calnenia.ccnf.common.R.string.add_consumption_title;
    }

    @Override
    protected void initValuesFromExtras() {
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // Only a positive extraFoodId changes the candidate. It sets the food id and recipe
            // flag, clears the portion unit and the loaded food so the new food is loaded fresh,
            // and resolves a meal if none is set.
            final long foodId = extras.getLong("extraFoodId", -1);
            if (foodId > 0) {
                getConsumptionCandidate().setFoodId(foodId);
                getConsumptionCandidate().setIsVirtualFoodFromRecipe(
                    extras.getBoolean("extraIsVirtualFoodFromRecipe", false));
                getConsumptionCandidate().setPortionSpinnerItem(null);
                setFood(null);
                // A meal already on the candidate is kept; otherwise one is resolved from
                // preferences, based on whether the food is liquid.
                if (null == getConsumptionCandidate().getMeal()) {
                    final boolean isLiquid = extras
                        .getBoolean("extraIsLiquid", false);
                    final Meal meal = MealResolver.resolveMeal(this, getAppContext().getPreferences(), isLiquid);
                    getConsumptionCandidate().setMeal(meal);
                }
            }
        }
        // A negative food id finishes the activity. A zero id passes this check, but
        // pressedSaveButton refuses to save it.
        if (getConsumptionCandidate().getFoodId() < 0) {
            Log.e(LOG_TAG, "Invalid food ID from extras: " + getConsumptionCandidate().getFoodId());
            finish();
        }
    }

    @Override
    protected String amountConfirmationTitle() {
        return getString(org.calnenia.ccnf.common.R.string.add_consumption_amount_confirmation_title);
    }

    @Override
    public void onClick(long callerKey, DialogInterface dialog, int which) {
        if (callerKey == ALERT_DIALOG_KEY_INSERT_FOOD_BARCODE) {
            // Only the positive button assigns the barcode. Either answer then continues the back
            // navigation.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                final Bundle extras = getIntent().getExtras();
                if (null != extras) {
                    final String code = extras.getString("extraEan");
                    if ((code != null) && !code.isEmpty()) {
                        final ConsumptionCandidate candidate = getConsumptionCandidate();
                        BarcodeAssignment assignment = new BarcodeAssignment(code, candidate.getFoodId());
                        getAppContext().getDataAccess().insertBarcode(this,
                            new DefaultDataAccessCallbackWithoutErrorCheck<>(), assignment, false);

                    }
                }
            }
            // unregister callback, finish activity
            backCallback.setEnabled(false);
            // Re-dispatches the back press now that the handler is disabled, so the default
            // behavior runs instead of the dialog.
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        super.onClick(callerKey, dialog, which);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog(LOG_TAG, "onCreate");
        // Each creation starts from now; a missing or zero extraDisplayDate keeps it.
        currentDate = new DateNoMilliseconds();
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            final long dateMillis = extras.getLong("extraDisplayDate", 0);
            if (dateMillis > 0) {
                currentDate.setTime(dateMillis);
            }
            final Meal meal = (Meal) extras.getSerializable("extraMeal");
            if (null != meal) {
                getConsumptionCandidate().setMeal(meal);
            }
            // A positive extraIngredientAmount preselects the amount and unit: 250 with
            // extraIsLiquid true becomes 250 MILLILITER, otherwise 250 GRAM. Because the amount is
            // then positive, dispatchCallback does not copy the last amount.
            final double amount = extras.getDouble("extraIngredientAmount", -1);
            if (amount > 0) {
                final PortionSpinnerItem portionSpinnerItem;
                if (extras.getBoolean("extraIsLiquid", false)) {
                    portionSpinnerItem = new PortionSpinnerItem(VolumeUnit.MILLILITER);
                } else {
                    portionSpinnerItem = new PortionSpinnerItem(WeightUnit.GRAM);
                }
                getConsumptionCandidate().setPortionSpinnerItem(portionSpinnerItem);
                getConsumptionCandidate().setAmount(amount);
            }
        }

        // Enabled from the start, so every back press comes here until it is disabled.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final Bundle extras = getIntent().getExtras();
                if (null != extras) {
                    // offer to assign a scanned barcode to the food, if the edition supports it
                    final String code = extras.getString("extraEan");
                    final boolean isWorldEdition = CcnfEdition.WORLD.equals(getAppContext().getEdition());
                    final boolean isFullProPlatinum = CcnfEdition.FULL.equals(getAppContext().getEdition()) &&
                        getAppContext().isProVersion(AddConsumptionActivity2.this,
                            FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
                    // Same edition check as on save. When it passes, the dialog is shown and this
                    // back press is consumed, and onClick continues the navigation after the
                    // answer.
                    if ((code != null) && !code.isEmpty() && (isWorldEdition || isFullProPlatinum)) {
                        final Food food = getFood2();
                        // The name is empty if the food has not loaded yet.
                        final String foodName = food == null ? "" : food.getName();
                        final String text = String.format(getString(org.calnenia.ccnf.common.R.string
                                .add_consumption_insert_barcode_text),
                            code, foodName);
                        final Bundle args = new Bundle();
                        // The callerKey lets onClick recognize this dialog's answer.
                        args.putLong("callerKey", ALERT_DIALOG_KEY_INSERT_FOOD_BARCODE);
                        args.putString("titleString",
                            getString(org.calnenia.ccnf.common.R.string.add_consumption_insert_barcode_title));
                        args.putString("messageString", text);
                        final AlertYesNoDialogFragment d = new AlertYesNoDialogFragment();
                        d.setArguments(args);
                        try {
                            d.show(getSupportFragmentManager(), Long
                                .toString(ALERT_DIALOG_KEY_INSERT_FOOD_BARCODE));
                        } catch (RuntimeException e) {
                            Log.e(LOG_TAG, "Display of dialog failed", e);
                        }
                        return;
                    }

                }
                try {
                    // default backpressed behavior
                    // unregister callback and dispatchBackPressed
                    setEnabled(false);
                    // Once this callback is disabled, the dispatcher runs the default back
                    // handling.
                    getOnBackPressedDispatcher().onBackPressed();
                } catch (IllegalStateException e) {
                    // dispatching failed, close the activity directly
                    finish();
                }
            }
        };

        // register back pressed handler
        getOnBackPressedDispatcher().addCallback(this, backCallback);

    }

    @Override
    public void onDateSet(final DatePickerDialog datePickerDialog, final int year, final int monthOfYear,
                          final int dayOfMonth) {


        // isProFull decides which dates are selectable and is also passed on to the empty-day
        // check.
        final boolean isProFull = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
        // The calendar starts from now, so the time of day comes from the current moment and only
        // year, month and day are replaced. Calendar.MONTH is zero-based, and monthOfYear is
        // passed straight into it.
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // selected keeps the time of day for storing, while date drops it for the checks.
        final DateNoMilliseconds selected = new DateNoMilliseconds(cal.getTime());
        final DateNoTime date = new DateNoTime(cal.getTime());
        final boolean valid = DaySummaryCalculator.isDateSelectable(date, isProFull);
        if (!valid) {
            // A date that only a pro user could pick shows the pro warning; any other invalid date
            // shows a toast.
            if (!isProFull && DaySummaryCalculator.isDateSelectable(date, true)) {
                // pro version required
                displayProVersionWarningSnackbar();
            } else {
                if (!isFinishing()) {
                    Toast.makeText(this, org.calnenia.ccnf.common.R.string.list_consumptions_invalid_date,
                        Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        // currentDate changes only when this check reports the day as empty.
        DaySummaryCalculator.checkDayEmpty(this, new IDataAccessCallback() {
            public void onChecked(final Boolean dayEmpty) {
                // A null result is turned into an unknown error and handled through onFailure.
                if (dayEmpty == null) {
                    // error occurred, don't update currentDate
                    onFailure(new UnknownDataAccessError());
                } else if (dayEmpty) {
                    if (!isFinishing()) {
                        // day may be used, update currentDate
                        currentDate = selected;
                        // Triggers the base class's value and enable-state updates for the new
                        // date.
                        fireValueChanged(false, false, false);
                        fireEnableStateChanged();
                    }
                } else {
                    // day may not be edited, keep currentDate and show a hint
                    if (!isFinishing()) {
                        Toast.makeText(AddConsumptionActivity2.this,
                            org.calnenia.ccnf.common.R.string.list_consumptions_noneditable_day,
                            Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onSuccess(final Object result) {
                onChecked((Boolean) result);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
                // After an error the same updates run, with currentDate unchanged.
                fireValueChanged(false, false, false);
                fireEnableStateChanged();
            }

            @Override
            public void onCancelled() {
                // ignore
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }
        }, date, getAppContext().getEdition(), isProFull);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        try {
            // If the base class fails to restore because of bad parcels or invalid state, the
            // error is logged and skipped, so this class's own date can still be restored.
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            // only log the problem and continue with the own state
            Log.e(LOG_TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        currentDate = new DateNoMilliseconds();
        // Zero means no date was stored, so currentDate stays at now.
        final long currentDateMillis = savedInstanceState.getLong("currentDate", 0);
        if (currentDateMillis != 0) {
            currentDate.setTime(currentDateMillis);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Same key as the one read in onRestoreInstanceState.
        outState.putLong("currentDate", currentDate.getTime());
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the date picker starting at currentDate; the chosen date is handled by onDateSet.
     */
    public void pressedDateButton(final View v) {
        cancelSnackbar();
        final DatePickerDialogFragment d = new DatePickerDialogFragment();
        final Bundle args = new Bundle();
        args.putLong("currentDate", currentDate.getTime());
        d.setArguments(args);
        try {
            d.show(getSupportFragmentManager(), Long.toString(ALERT_DIALOG_KEY_DATE_PICKER_NEW_ITEM));
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Display of dialog failed", e);
        }
    }

    @Override
    public void pressedSaveButton(final View v) {
        // Food ids of zero or below never reach the base save.
        if (getConsumptionCandidate().getFoodId() > 0) {
            // if an invalid candidate is detected here, we prevent according action
            super.pressedSaveButton(v);
        }
    }

    @Override
    protected void dispatchCallback(final IDataAccessCallback callback) {
        // no amount yet and copying is enabled: try to copy the most recent amount
        if (!(getConsumptionCandidate().getAmount() > 0)
            && getAppContext().getPreferences().isCopyLastConsumptionAmount(this)) {
            // wrap the callback
            final IDataAccessCallback c = new IDataAccessCallback() {

                @Override
                public void onSuccess(final Object result) {
                    onConsumption((Consumption) result);
                }

                // Failure and cancellation are forwarded unchanged to the original callback.
                @Override
                public void onFailure(final IDataAccessError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Returning false lets the result arrive on any thread; onConsumption itself
                    // moves the original callback to the main thread when it needs that.
                    return false;
                }

                public void onConsumption(final Consumption consumption) {
                    // With no earlier consumption, no package is queued and the amount stays
                    // empty.
                    if (consumption != null) {
                        // found most recent consumption --> create work package for consumer state
                        final IWorkPackageWaitingForData wp = new ConsumptionAmountWorkPackage(
                            AddConsumptionActivity2.this, consumption.getAmount());
                        // The package is queued rather than applied at once; its dataAvailable
                        // applies the amount later and needs the loaded food to pick a unit.
                        addWorkPackageWaitingForData(wp);
                    }
                    // ALWAYS call the original callback. In UI thread if necessary.
                    if (callback.callOnSuccessFromUiThread()
                        && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                        // The original callback receives null, not the consumption, whether it
                        // runs posted or directly.
                        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                    } else {
                        callback.onSuccess(null);
                    }
                }

            };
            // now get the data
            getAppContext().getDataAccess().getMostRecentConsumption(this, c,
                getConsumptionCandidate().getFoodId());
        } else {
            // all other cases: simply call the original callback
            super.dispatchCallback(callback);
        }
    }

}
