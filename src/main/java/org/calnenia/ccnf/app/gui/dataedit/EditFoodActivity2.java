/*
 * Turns the food display into an editor for one stored food: changes made in child activities are
 * queued as FoodChangeListener actions and applied to the food and its portion list only when
 * needed. Category picks and portion edits come back through onActivityResult, each adding an
 * action. Saving applies all queued actions, rejects negative energy, writes the food to the
 * database and closes the activity. Saving instance state also applies the actions and stores the
 * food and portions, which onRestoreInstanceState reads back.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.datadisplay.BrowseCategoriesActivity;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFoodActivity2;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.io.database.FoodDatabase;
import org.calnenia.ccnf.app.io.model.Food;
import org.calnenia.ccnf.app.io.model.FoodPortion;
import org.calnenia.ccnf.app.io.model.NutrientIndex;
import org.calnenia.ccnf.app.io.model.PortionUnit;
import org.holoeverywhere.widget.Toast;

public class EditFoodActivity2 extends DisplayFoodActivity2 {

    /**
     * Queued change actions, applied in insertion order by notifyListeners; they are not removed
     * after being applied, so each notify runs all of them again.
     */
    private final List listeners = new ArrayList();

    @Override
    protected final FragmentPagerAdapter createPagerAdapter() {
        return new PortionPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected void onDestroy() {
        listeners.clear();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The food is loaded first if needed, so state can be saved even before the food was ever
        // shown.
        initFoodForId();
        if (food == null) {
            Log.e("EditFoodActivity2.onSaveInstanceState(...)", "Food for ID was null: " + foodId);
            // workaround for Android bug 19917
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        } else {
            try {
                // Applies queued changes so the saved food includes them; a failing action stops
                // the rest, is ignored, and the food is saved as it stands.
                notifyListeners();
            } catch (IllegalStateException e) {
                // no action necessary
            }
            outState.putSerializable("food", food);
        }
        // Portions are stored even when the food could not be loaded.
        outState.putSerializable("portions", (ArrayList) foodEntries);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            Serializable foodObject = savedInstanceState
                    .getSerializable("food");
            // The type checks skip missing or foreign values, leaving the current food and
            // portions as they were.
            if (foodObject instanceof Food) {
                food = (Food) foodObject;
            }
            Serializable portionsObject = savedInstanceState
                    .getSerializable("portions");
            if (portionsObject instanceof List) {
                // Portions are replaced inside the existing list rather than by assigning a new
                // list.
                foodEntries.clear();
                foodEntries.addAll((List) portionsObject);
            }
        }
    }

    @Override
    protected void updateMenuItems(final Menu menu) {
        // Without a pager, or below Honeycomb, add is always shown; otherwise it shows only on
        // pages after the first.
        final boolean isPortionPagerEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                && (pager != null);
        final boolean foodPresent = (food != null);
        // A missing food counts as not editable, which hides save and delete.
        final boolean foodEditable = foodPresent ? food.isEditable() : false;
        MenuItem item;

        item = menu.findItem(R.id.addButton);
        if (item != null) {

            if (isPortionPagerEnabled) {
                item.setVisible((pager.getCurrentItem() > 0));
            } else {
                item.setVisible(true);                          // always visible
            }
        }

        item = menu.findItem(R.id.saveButton);
        if (item != null) {
            item.setVisible(foodEditable);
        }

        item = menu.findItem(R.id.editButton);
        if (item != null) {
            // Edit is always hidden in this activity.
            item.setVisible(false);
        }

        item = menu.findItem(R.id.deleteButton);
        if (item != null) {
            item.setVisible(foodEditable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.addButton:
                addPortion();
                break;
            case R.id.saveButton:
                saveFood();
                break;
            case android.R.id.home:
                // Home starts MainActivity without finishing this activity.
                startActivity(new Intent(this, MainActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected int getTitleResId() {
        return R.string.edit_title;
    }

    @Override
    public void initFoodForId() {
        // Loads only while food is null, so a restored or already loaded food keeps its applied
        // changes instead of being replaced by the database copy.
        if (food == null) {
            FoodDatabase database = getDatabase();
            if (database == null) {
                Log.w(
                        "EditFoodActivity2.initFoodForId()",
                        "Could not get food for ID because database is not initialized: "
                        + foodId);
            } else {
                // retrieve from database and set as food
                food = database.getFood(foodId);
                if (food == null) {
                    Log.e("EditFoodActivity2.initFoodForId()", "Food for ID not found: " + foodId);
                    // An unknown id closes the activity; food stays null, so callers still check
                    // it.
                    finish();
                } else {
                    foodEntries.clear();
                    // Portions are reloaded from the database together with the food.
                    foodEntries.addAll(database.getPortions(foodId));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 20018 is the category pick started by pickCategory; only an id above zero is queued, and
        // -1 is the default when the extra is absent.
        if (requestCode == 20018
                && resultCode == RESULT_OK) {
            long categoryId = data.getLongExtra(
                    "extraCategoryId", -1);
            if (categoryId > 0) {
                addListener(new CategorySelectedAction(this, categoryId));
            }
        }
        // 39481 and 39482 are the edit and add portion requests; a successful result queues a
        // PortionAddedAction, which addListener drops if an equal action is already queued.
        if ((requestCode == 39481
                || requestCode == 39482)
                && resultCode == RESULT_OK) {
            addListener(new PortionAddedAction(this));
        }
    }

    /**
     * Opens EditPortionActivity for an existing portion, but only when the database is ready and
     * the food is editable.
     */
    public final void addRefreshListener(final FoodPortion portion) {
        if (getDatabase() != null) {
            if (food == null) {
                initFoodForId();
            }
            if (food == null) {
                Log.e("EditFoodActivity2.clickedPortion(...)", "Food for ID was null: "
                        + foodId);
            } else {
                final boolean foodEditable = food.isEditable();
                if (foodEditable) {
                    Intent intent = new Intent(this, EditPortionActivity.class);
                    intent.putExtra("portion", portion);
                    intent.putExtra("extraFoodId", foodId);
                    startActivityForResult(intent, 39481);
                }
            }
        }
    }

    public final void pickCategory() {
        Intent intent = new Intent(this, BrowseCategoriesActivity.class);
        startActivityForResult(intent,
                20018);
    }

    /**
     * Order matters: queued changes are applied first, then energy is checked, then the food is
     * written and the activity finished; any failure shows a toast and returns, leaving the
     * activity open and nothing written.
     */
    protected void saveFood() {
        final FoodDatabase database = getDatabase();
        if (database != null) {
            initFoodForId();
            if (food == null) {
                Log.e("EditFoodActivity2.pressedSaveButton()", "Food for ID was null: "
                        + foodId);
            } else {
                final boolean foodEditable = food.isEditable();
                if (foodEditable) {
                    try {
                        notifyListeners();
                    } catch (IllegalStateException e) {
                        // Toasts are skipped once the activity is finishing.
                        if (!isFinishing()) {
                            Toast.makeText(this, e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // verify
                    if (food.getNutrientValue(NutrientIndex.INDEX_ENERGY) < 0.0d) {
                        if (!isFinishing()) {
                            Toast.makeText(this,
                                    getString(R.string.edit_error_energy),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // save
                    database.updateFood(food);
                    if (!isFinishing()) {
                        Toast.makeText(this,
                                R.string.edit_toast_save,
                                Toast.LENGTH_SHORT).show();
                    }
                    // close activity
                    finish();
                }
            }
        }
    }

    public final void addPortion() {
        if (getDatabase() != null) {
            if (food == null) {
                initFoodForId();
            }
            if (food == null) {
                Log.e("EditFoodActivity2.clickedPortion(...)", "Food for ID was null: "
                        + foodId);
            } else {
                final boolean foodEditable = food.isEditable();
                if (foodEditable) {
                    // get default new portion with default unit
                    FoodPortion newPortion = new FoodPortion();
                    // A new portion starts at factor 1.0 with the UNDEFINED unit and the localized
                    // undefined label as its custom unit; it is not written here, but handed to
                    // EditPortionActivity under request 39482.
                    newPortion.setFoodId(foodId);
                    newPortion.setPortionFactor(1.0d);
                    newPortion.setUnit(PortionUnit.UNDEFINED);
                    newPortion.setCustomUnit(getString(R.string.predefined_portion_undefined));
                    Intent intent = new Intent(this, EditPortionActivity.class);
                    intent.putExtra("portion", newPortion);
                    intent.putExtra("extraFoodId", foodId);
                    startActivityForResult(intent, 39482);
                }
            }
        }
    }

    /**
     * Null listeners are rejected; an action equal to one already queued is ignored, so repeated
     * results do not queue it twice.
     */
    public final void addListener(final FoodChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Each listener gets updateFood and then updatePortions; an exception from one stops the loop
     * and reaches the caller, leaving later listeners unapplied.
     */
    protected final void notifyListeners() {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            FoodChangeListener listener = (FoodChangeListener) iterator.next();
            listener.updateFood(food);
            listener.updatePortions(foodEntries);
        }
    }

}
