/*
 * Edits one stored consumption, identified by an ID that comes from the intent extras and survives
 * recreation through the saved instance state. dispatchCallback loads the record to prefill the
 * inherited candidate and macro container before the caller's callback runs. saveAndFinish reloads
 * the record, overwrites food, amount, comment and date from the form data, and writes it back.
 * pressedDeleteButton loads the consumption and its food to show a yes/no dialog, and a positive
 * answer, which arrives in onClick, deletes the record by ID. Each data access result arrives in a
 * callback, so every later step runs inside the previous step's onSuccess.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

import kotlin.Unit;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.dataedit.AddIngredientActivity2;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.Meal;

import app.dataload.UnitConverter;

public class EditExpressConsumptionActivity extends AddExpressConsumptionActivity {

    private static final String LINE_SEPARATOR = System.lineSeparator();
    
    /**
     * ID of the consumption being edited; -1 means none, which makes initValuesFromExtras finish
     * the screen and makes dispatchCallback skip loading.
     */
    private long consumptionId = -1;

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity#saveAndFinish(org.calnenia.ccnf.common.gui.dataedit.AddIngredientActivity2.DataToBeSaved)
     */
    @Override
    protected void saveAndFinish(final AddIngredientActivity2.DataToBeSaved dataToBeSaved) {
        // The stored record is loaded first so fields the form does not touch are kept; the update
        // starts only inside this onSuccess, so a failed load saves nothing.
        final IDataAccessCallback<Consumption> loadConsumptionCallback = new IDataAccessCallback<Consumption>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                // False lets onSuccess run off the UI thread; it only changes the record and
                // starts the update, and the inner callback that does UI work asks for the UI
                // thread itself.
                return false;
            }
            @Override
            public void onCancelled() {
                // not used
            }
            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }
            @Override
            public void onSuccess(final Consumption consumption) {
                // A missing record ends the save silently: no update, no result, and the screen
                // stays open.
                if (consumption == null) {
                    return;
                }
                consumption.setFoodId(dataToBeSaved.getFoodId());
                consumption.setAmount(dataToBeSaved.getAmount());
                consumption.setComment(dataToBeSaved.getComment());
                final DateNoMilliseconds consumptionOldDate = consumption.getDate();
                final DateNoMilliseconds consumptionDate;
                // Without a meal the chosen date is stored unchanged; with a meal, that meal's
                // adjustDateForMeal derives the stored date from currentDate.
                if (dataToBeSaved.getMeal() == null) {
                    consumptionDate = currentDate;
                } else {
                    consumptionDate = dataToBeSaved.getMeal().adjustDateForMeal(currentDate);
                }
                consumption.setDate(consumptionDate);
                // The change date is refreshed only when the day differs; retiming within the same
                // day gives a difference of 0 and leaves it unchanged, while moving the entry to
                // another day sets it to now.
                if (DateUtil.getDateDifferenceInDays(consumptionOldDate.toDate(), consumptionDate.toDate()) != 0) {
                    consumption.setChangeDate(new DateNoMilliseconds());
                }
                // The last add time and last meal date are recorded only when a meal was chosen.
                if (dataToBeSaved.getMeal() != null) {
                    final CcnfPreferences prefs = getAppContext().getPreferences();
                    prefs.setLastNewConsumptionOrTrainingAddDate(EditExpressConsumptionActivity.this, new Date());
                    prefs.setLastNewConsumptionOrTrainingMealDate(EditExpressConsumptionActivity.this, consumptionDate.toDate());
                }
                // Runs after the update is written and asks for the UI thread because it shows a
                // toast and finishes the activity.
                final IDataAccessCallback<Void> callback = new IDataAccessCallback<Void>() {
                    // Returns Unit so it fits the Kotlin function type hideKeyboardThen takes.
                    private Unit finishScreen() {
                        finish();
                        return null;
                    }
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }
                    @Override
                    public void onCancelled() {
                        // not used
                    }
                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }
                    @Override
                    public void onSuccess(final Void result) {
                        getAppContext().getDataAccess().updateWidgets(getApplication(), EditExpressConsumptionActivity.this,
                            getAppContext());
                        // The toast is skipped when the activity is already finishing, for example
                        // after the user has left the screen.
                        if (!isFinishing()) {
                            Toast.makeText(EditExpressConsumptionActivity.this, R.string.add_consumption_toast_save, Toast.LENGTH_SHORT)
                                .show();
                        }
                        final Intent intent = new Intent();
                        // RESULT_OK with an empty intent tells the caller the entry changed; it is
                        // set before finishing so it is delivered with the finish.
                        setResult(Activity.RESULT_OK, intent);
                        // The keyboard is hidden first, and finishScreen ends the activity
                        // afterwards.
                        EditExpressConsumptionActivity.this.hideKeyboardThen(() -> finishScreen());
                    }
                };
                getAppContext().getDataAccess().updateConsumption(EditExpressConsumptionActivity.this, callback, consumption);
            }
        };
        // Uses the ID set by initValuesFromExtras or onRestoreInstanceState.
        getAppContext().getDataAccess().getConsumption(this, loadConsumptionCallback, consumptionId);
    }

    /**
     * Read by the fragment to show the delete menu item only for a valid ID.
     */
    protected long getConsumptionId() {
        return consumptionId;
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.edit_express_consumption_activity;
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity#getTitleResourceId()
     */
    @Override
    protected int getTitleResourceId() {
        return R.string.edit_consumption_title;
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity#initValuesFromExtras()
     */
    @Override
    protected void initValuesFromExtras() {
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // Missing extras or a missing key leave the ID at -1.
        if (extras != null) {
            consumptionId = extras.getLong("extraConsumptionId", -1);
        }
        // A negative ID cannot be loaded or saved, so the screen closes at once.
        if (consumptionId < 0) {
            Log.e("EditExpressConsumptionActivity", "Invalid consumption ID from extras: " + consumptionId);
            finish();
        }
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity#onClick(long, DialogInterface, int)
     */
    @Override
    public void onClick(final long callerKey, final DialogInterface dialogInterface, final int whichButton) {
        // 1080L is the caller key that pressedDeleteButton puts into the dialog's arguments; only
        // the positive button of that dialog deletes, and every other dialog or button goes to the
        // superclass.
        if ((1080L == callerKey) && (DialogInterface.BUTTON_POSITIVE == whichButton)) {
            final IDataAccessCallback<Void> callback = new IDataAccessCallback<Void>() {
                private Unit finishScreen() {
                    finish();
                    return null;
                }
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }
                @Override
                public void onCancelled() {
                    // not used
                }
                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error);
                }
                @Override
                public void onSuccess(final Void result) {
                    getAppContext().getDataAccess().updateWidgets(getApplication(), EditExpressConsumptionActivity.this,
                        getAppContext());
                    if (!isFinishing()) {
                        Toast.makeText(EditExpressConsumptionActivity.this, R.string.edit_consumption_toast_delete, Toast.LENGTH_SHORT)
                            .show();
                    }
                    // Same result and finish sequence as after a save, so the caller refreshes
                    // after a deletion too.
                    final Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    EditExpressConsumptionActivity.this.hideKeyboardThen(() -> finishScreen());
                }
            };
            // Deletes by ID without reloading the record; the earlier load in pressedDeleteButton
            // served only to build the dialog text.
            getAppContext().getDataAccess().deleteConsumption(EditExpressConsumptionActivity.this, callback, consumptionId);
        } else {
            super.onClick(callerKey, dialogInterface, whichButton);
        }
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState){
        devLog("EditExpressConsumptionActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Errors while restoring the superclass state are logged and swallowed so the consumption
        // ID below is still restored.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e("EditExpressConsumptionActivity", "super.onRestoreInstanceState(...) failed", e);
        }
        // Only a non-negative saved ID replaces the current one, so a bundle without the key keeps
        // the ID read from the extras.
        final long instanceConsumptionId = savedInstanceState.getLong("consumptionId", -1);
        if (instanceConsumptionId >= 0) {
            consumptionId = instanceConsumptionId;
        }
    }

    /**
     * @see org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stored under the key that onRestoreInstanceState reads back.
        outState.putLong("consumptionId", consumptionId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Chains two loads, the consumption for its food ID and then the food for its name, and ends
     * by showing a confirmation dialog; nothing is deleted here, only in onClick after the user
     * confirms.
     */
    public void pressedDeleteButton() {
        final IDataAccessCallback<Consumption> loadConsumptionCallback = new IDataAccessCallback<Consumption>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
            @Override
            public void onCancelled() {
                // not used
            }
            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }
            @Override
            public void onSuccess(final Consumption consumption) {
                if (consumption == null) {
                    return;
                }
                final IDataAccessCallback<Food> callback = new IDataAccessCallback<Food>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        // The dialog fragment is shown from this callback, so it asks for the UI
                        // thread.
                        return true;
                    }
                    @Override
                    public void onCancelled() {
                        // not used
                    }
                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }
                    @Override
                    public void onSuccess(final Food food) {
                        // Without the food no dialog appears and nothing is deleted.
                        if (food == null) {
                            return;
                        }
                        final String title = getString(R.string.display_button_delete);
                        final String lineSeparator = getLineSeparator();
                        // The message is the delete question, a line break, and then the food name
                        // on its own line.
                        final String text = getString(R.string.edit_consumption_text_delete)  + lineSeparator + food.getName();
                        final Bundle args = new Bundle();
                        // The dialog reports this key back to onClick, which uses it to recognise
                        // the delete confirmation.
                        args.putLong("callerKey", 1080L);
                        args.putString("titleString", title);
                        args.putString("messageString", text);
                        final AlertYesNoDialogFragment fragment = new AlertYesNoDialogFragment();
                        fragment.setArguments(args);
                        // Showing a fragment can throw, for example once the activity state is
                        // saved; the error is logged, and the user then sees no dialog and nothing
                        // is deleted.
                        try {
                            fragment.show(getSupportFragmentManager(), Long.toString(1080L));
                        } catch (RuntimeException e) {
                            Log.e("EditExpressConsumptionActivity", "Display of dialog failed", e);
                        }
                    }
                };
                getAppContext().getDataAccess().getFood(EditExpressConsumptionActivity.this, callback, consumption.getFoodId(), true);
            }
        };
        getAppContext().getDataAccess().getConsumption(this, loadConsumptionCallback, consumptionId);
    }

    /**
     * Prefills the form from the stored record before handing over to the caller's callback;
     * cancellation and failure of the load are forwarded to that callback, and a successful load
     * or a missing ID ends in callback.onSuccess(null).
     */
    @Override
    protected void dispatchCallback(final IDataAccessCallback callback) {
        if (consumptionId >= 0) {
            final CcnfPreferences preferences = getAppContext().getPreferences();
            final IDataAccessCallback<Consumption> loadConsumptionCallback = new IDataAccessCallback<Consumption>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return false;
                }
                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }
                @Override
                public void onFailure(final IDataAccessError error) {
                    callback.onFailure(error);
                }
                @Override
                public void onSuccess(final Consumption consumption) {
                    if (consumption != null) {
                        // The meal is found from the stored time through the meal configuration;
                        // when no meal matches, the candidate keeps its current meal.
                        final Meal matchingMeal = preferences.getMealConfig(EditExpressConsumptionActivity.this)
                            .getMatchingMeal(consumption.getDate().toDate());
                        if (matchingMeal != null) {
                            getConsumptionCandidate().setMeal(matchingMeal);
                        }
                        final long foodId = consumption.getFoodId();
                        getConsumptionCandidate().setFoodId(foodId);
                        getConsumptionCandidate().setIsVirtualFoodFromRecipe(false);
                        getConsumptionCandidate().setComment(consumption.getComment());
                        final ICcnfAppContext appContext = getAppContext();
                        // The food ID decides where the stored amount goes: the energy IDs fill
                        // the candidate amount, each macro ID fills its own macro field, and any
                        // other ID leaves amount and macros untouched.
                        if ((foodId == appContext.getFakeExpressEnergyFoodId()) || (foodId == appContext.getFakeExpressLegacyEnergyFoodId())) {
                            // energy amount was stored as kcal, convert to the current preference and use as amount
                            final double convertedEnergy = UnitConverter.convertEnergy(consumption.getAmount(), EnergyUnit.KCAL, preferences.getEnergyUnit(EditExpressConsumptionActivity.this));
                            getConsumptionCandidate().setAmount(convertedEnergy);
                        } else if (foodId == appContext.getFakeExpressFatFoodId()) {
                            getMacroContainer().fat = consumption.getAmount();
                        } else if (foodId == appContext.getFakeExpressCarbsFoodId()) {
                            getMacroContainer().carbs = consumption.getAmount();
                        } else if (foodId == appContext.getFakeExpressProteinFoodId()) {
                            getMacroContainer().protein = consumption.getAmount();
                        } else if (foodId == appContext.getFakeExpressPurineFoodId()) {
                            getMacroContainer().purine = consumption.getAmount();
                        }
                    }
                    // This onSuccess may run off the UI thread because the load asked for no UI
                    // thread, so a callback that wants the UI thread is posted to the main looper;
                    // on the main thread it is called directly.
                    if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                    } else {
                        callback.onSuccess(null);
                    }
                }
            };
            getAppContext().getDataAccess().getConsumption(this, loadConsumptionCallback, consumptionId);
        } else {
            // Without an ID there is nothing to prefill, so the callback continues at once.
            callback.onSuccess(null);
        }
    }

    /**
     * Exposes the platform line separator to the delete dialog text.
     */
    static String getLineSeparator() {
        return LINE_SEPARATOR;
    }

}
