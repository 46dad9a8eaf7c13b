/*
 * Edits one stored food portion passed in the launching intent, together with its food id, and
 * then inserts, updates or deletes it in the database. The editing views are not in this class.
 * Instead, PortionSaveListener objects registered by addFoodChangeListener are told when the food
 * is loaded or a custom unit is added. PortionDisplayListener objects registered by
 * addSaveListener are asked to write their values into the portion before a save and before state
 * is saved; they can veto by throwing IllegalStateException. Deleting and naming a new custom unit
 * go through dialog fragments, which report back to onYesNoResult and onEditTextResult under fixed
 * caller keys. The portion, food id and custom unit names survive recreation through the instance
 * state bundle.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.dialog.DialogResultListener;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.FoodPortion;
import org.calnenia.ccnf.app.io.data.PortionUnit;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.holoeverywhere.widget.Toast;

public class EditPortionActivity extends AbstractDbAccessingActivity implements DialogResultListener {
    
    /**
     * Platform line separator, placed between the delete prompt and the unit label.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Portion under edit. An id of 0 or less means it is not stored yet, so saving inserts it
     * rather than updating it.
     */
    private FoodPortion portion;
    private long foodId = -1L;
    /**
     * Food cache, filled lazily by loadFood and cleared by onFoodUpdated.
     */
    private Food food;
    /**
     * Custom unit names added in this session. getCustomUnits returns this list itself, so callers
     * see later additions.
     */
    private final List<String> customUnits;

    /**
     * Both listener lists hold no duplicates and are emptied in onDestroy.
     */
    private final List<PortionSaveListener> foodChangeListeners;
    private final List<PortionDisplayListener> saveListeners;

    public EditPortionActivity() {
        super();
        this.foodChangeListeners = new ArrayList<PortionSaveListener>();
        this.saveListeners = new ArrayList<PortionDisplayListener>();
        this.customUnits = new ArrayList<String>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_portion_activity);
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.edit_portion_title);
        actionBar.setHomeButtonEnabled(true);

        this.portion = null;
        this.foodId = -1L;
        this.food = null;
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            this.portion = (FoodPortion) extras.getSerializable("portion");
            this.foodId = extras.getLong("extraFoodId", -1L);
        }
        // The checks run in order, and a failing one closes the activity.
        if (this.portion == null) {
            Log.e("EditPortionActivity.initPortionFromExtras()", "Portion was null");
            finish();
        } else if (this.foodId < 0L) {
            Log.e("EditPortionActivity.initPortionFromExtras()", "Food ID was unset");
            finish();
        } else {
            notifyFoodLoaded();
        }
        // RESULT_OK with an empty intent is set up front, so leaving without saving still reports
        // OK, without a "portion" extra.
        setResult(RESULT_OK, new Intent());
    }

    @Override
    protected void onDestroy() {
        this.foodChangeListeners.clear();
        this.saveListeners.clear();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (this.portion == null) {
            Log.e("EditPortionActivity.onSaveInstanceState(...)", "Portion was null");
            // Without a portion, a fixed marker entry is stored in place of the serialized
            // portion.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        } else {
            try {
                // Pulls the listeners' current values into the portion before it is serialized. A
                // veto is ignored here and only reported on an explicit save.
                notifySaving();
            } catch (IllegalStateException e) {
                // reported to the user when the save button is pressed
            }
            outState.putSerializable("portion", this.portion);
        }
        outState.putLong("foodId", this.foodId);
        // The cast holds because the constructor creates the list as an ArrayList.
        outState.putSerializable("customUnitList", (ArrayList<String>) this.customUnits);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Fields are reset before the bundle is read, so missing entries leave the defaults, which
        // then close the activity below.
        this.portion = null; // default (not initialized)
        this.foodId = -1L;
        this.food = null;
        this.customUnits.clear();
        if (null != savedInstanceState) {
            this.portion = (FoodPortion) savedInstanceState.getSerializable("portion");
            this.foodId = savedInstanceState.getLong("foodId", -1L);
            @SuppressWarnings("unchecked")
            List<String> tempList = (List<String>) savedInstanceState.getSerializable("customUnitList");
            if (null != tempList) {
                this.customUnits.addAll(tempList);
            }
        }

        if (this.portion == null) {
            Log.e("EditPortionActivity.onRestoreInstanceState(...)",
                    "Portion is null");
            finish();
        } else if (this.foodId < 0L) {
            Log.e("EditPortionActivity.onRestoreInstanceState()", "Food ID is unset");
            finish();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.edit_portion, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

        case android.R.id.home:
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            break;

        case R.id.saveButton:
            if (this.portion == null) {
                Log.e("EditPortionActivity.pressedSaveButton()", "Portion was null");
                break;
            }
            final CcnfDatabase foodDb = getDatabase();
            if (foodDb != null) {
                try {
                    // Listeners copy their input into the portion. If one rejects it, its message
                    // is shown as a toast and the save stops with the screen still open.
                    notifySaving();
                } catch (IllegalStateException e) {
                    if (!isFinishing()) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                    }
                    break;
                }
                // Example: a new portion with id 0 is inserted, while one with id 12 is updated.
                if (this.portion.getId() <= 0L) {
                    foodDb.insertPortion(this.portion);
                } else {
                    foodDb.updatePortion(this.portion);
                }
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.edit_portion_toast_save, Toast.LENGTH_SHORT).show();
                }
                final Intent i = new Intent();
                i.putExtra("portion", this.portion);
                // A false delete flag tells the caller that the returned portion was saved rather
                // than removed.
                i.putExtra("extraDelete", false);
                setResult(RESULT_OK, i);
                finish();
            }
            break;

        case R.id.deleteButton:
            if (this.portion == null) {
                Log.e("EditPortionActivity.pressedDeleteButton()", "Portion was null");
                break;
            }

            StringBuilder message = new StringBuilder();

            message.append(getString(R.string.edit_portion_text_delete));
            message.append(lineSeparator);
            // The label is the custom name when the unit is UNDEFINED and a name is set; otherwise
            // it is the unit's toString().
            if (PortionUnit.UNDEFINED.equals(this.portion.getUnit()) && this.portion.getCustomUnitName() != null) {
                message.append(this.portion.getCustomUnitName());
            } else {
                message.append(this.portion.getUnit().toString());
            }

            Bundle b = new Bundle();
            // The caller key ties the dialog's answer to the check in onYesNoResult.
            b.putLong("callerKey", 24867L);
            b.putString("titleString", getString(R.string.display_button_delete));
            b.putString("messageString", message.toString());
            AlertYesNoDialogFragment alertFragment = new AlertYesNoDialogFragment();
            alertFragment.setArguments(b);
            try {
                // Showing can throw IllegalStateException, for example after state has been saved;
                // the error is logged and no dialog appears.
                alertFragment.show(getSupportFragmentManager());
            } catch (IllegalStateException e) {
                Log.e("EditPortionActivity", "pressedDeleteButton()", e);
            }
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public final void onYesNoResult(long callerKey, DialogInterface dialog, int yesNoId) {
        // Only a positive answer to the delete dialog acts; any other answer leaves everything as
        // it is.
        if ((24867L == callerKey) && (DialogInterface.BUTTON_POSITIVE == yesNoId)) {
            final CcnfDatabase foodDb = getDatabase();
            if (null != foodDb) 
            {
                foodDb.deletePortion(this.portion.getId());
                Intent i = new Intent();
                // The delete result carries only the flag and no portion.
                i.putExtra("extraDelete", true);
                setResult(RESULT_OK, i);
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.edit_portion_toast_delete, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }
    }
    
    
    @Override
    public final void onEditTextResult(long callerKey, int resultId, Object input) {
        // Reacts only to confirmed text from the new-unit dialog opened by showNewUnitDialog.
        if ((4723L == callerKey) && (DialogInterface.BUTTON_POSITIVE == resultId) && (input instanceof String)) {
            String name = ((String) input).trim();
            // Input is trimmed and ignored when empty or already listed; e.g. " cup " becomes
            // "cup", and a second "cup" changes nothing.
            if (!this.customUnits.contains(name) && name.length() > 0) {
                // An UNDEFINED unit with a custom name is the same pairing that the delete label
                // checks for.
                this.portion.setUnitType(PortionUnit.UNDEFINED);
                this.portion.setCustomUnitName(name);
                this.customUnits.add(name);
                // Food-change listeners are told through onFoodUpdated after a new unit has been
                // added.
                for (PortionSaveListener l : this.foodChangeListeners) {
                    l.onFoodUpdated();
                }
            }
        }
    }

    public final void addFoodChangeListener(PortionSaveListener l) {
        if (null == l) {
            // Null listeners are rejected, and adding the same listener twice has no effect.
            throw new IllegalArgumentException("listener was null");
        }
        if (!this.foodChangeListeners.contains(l)) {
            this.foodChangeListeners.add(l);
        }
    }

    private final void notifyFoodLoaded() {
        for (PortionSaveListener l : this.foodChangeListeners) {
            l.onFoodLoaded();
        }
    }

    public final void addSaveListener(PortionDisplayListener l) {
        if (null == l) {
            throw new IllegalArgumentException("listener was null");
        }
        if (!this.saveListeners.contains(l)) {
            this.saveListeners.add(l);
        }
    }

    private void notifySaving() {
        for (PortionDisplayListener l : this.saveListeners) {
            l.onPortionSave(this.portion);
        }
    }

    /**
     * The entered text comes back to onEditTextResult under caller key 4723.
     */
    public final void showNewUnitDialog() {
        Bundle b = new Bundle();
        b.putLong("callerKey", 4723L);
        b.putString("titleString", getString(R.string.edit_portion_customunit_title));
        b.putString("messageString", getString(R.string.edit_portion_customunit_message));
        EditTextDialogFragment editFragment = new EditTextDialogFragment();
        editFragment.setArguments(b);
        try {
            editFragment.show(getSupportFragmentManager());
        } catch (IllegalStateException e) {
            Log.e("EditPortionActivity", "pressedNewPortionUnitButton()", e);
        }
    }

    @Override
    public final void onFoodUpdated() {
        // Clearing the cache forces loadFood to read the database again before the listeners get
        // onFoodLoaded.
        this.food = null;
        loadFood();
        notifyFoodLoaded();
    }

    private void loadFood() {
        if (null == this.food) {
            final CcnfDatabase foodDb = getDatabase();
            if (null == foodDb) {
                // Without a database this throws, and the exception reaches getFood and
                // onFoodUpdated.
                throw new IllegalArgumentException("foodDb was null");
            }
            this.food = foodDb.getFood(this.foodId);
            if (null == this.food) {
                // The placeholder food has id 0 and the unknown-food name. It is cached, so it is
                // not queried again until onFoodUpdated runs.
                this.food = new Food();
                this.food.setName(getString(R.string.display_unknown_food_name));
                this.food.setId(0L);
            }
        }
    }

    public final FoodPortion getPortion() {
        return this.portion;
    }

    public final Food getFood() {
        // Loads the food lazily, so the first call may read the database or throw without one.
        loadFood();
        return this.food;
    }

    public final List<String> getCustomUnits() {
        return this.customUnits;
    }

}
