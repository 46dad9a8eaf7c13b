/*
 * An Android screen where the user builds a recipe from ingredients, then saves it as a new food,
 * with an optional portion. The recipe, portion and custom unit names live here, while registered
 * RecipeEditCallbacks listeners hold the on-screen input. commitChanges pulls that input into the
 * recipe and portion before saving or saving state, and notifyRecipeChanged pushes changes back
 * out to the listeners. Child activities return categories and ingredients through
 * onActivityResult, which wraps them in actions passed to runAction. Dialog answers are routed by
 * caller key, and saving combines the ingredients into one Food, inserts it, then asks about more
 * portions before finishing.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.dialog.DialogCallbacks;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.datadisplay.BrowseCategoriesActivity;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.app.io.data.AmountUnit;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.NutrientIndex;
import org.calnenia.ccnf.app.io.data.Portion;
import org.calnenia.ccnf.app.io.data.PortionUnit;
import org.calnenia.ccnf.app.io.database.Database;
import org.calnenia.ccnf.app.logic.recipe.RecipeCombiner;
import org.holoeverywhere.widget.Toast;

public class AddRecipeActivity2 extends AbstractDbAccessingActivity implements DialogCallbacks {

    /**
     * The caller keys tell apart which dialog answered, and the request codes tell apart which
     * child activity returned. Each group is matched by equality, so its values must stay
     * distinct.
     */
    private static final long CALLER_KEY_ACTIVITY_FINISH = 13338L;
    private static final long CALLER_KEY_EDIT_MOREPORTIONS = 18697L;
    private static final long CALLER_KEY_EDIT_UNIT = 9417L;
    private static final int REQUEST_CODE_EDIT_CATEGORY = 20189;
    private static final int REQUEST_CODE_ADD_INGREDIENT = 20016;
    private static final int REQUEST_CODE_EDIT_INGREDIENT = 20180;

    /**
     * Created lazily by getRecipe and replaced by onRestoreInstanceState; use getRecipe rather
     * than the field, since the field may be null.
     */
    private Recipe recipe;
    /**
     * Created lazily by getPortion; commitChanges replaces it with a fresh default before each
     * listener writes portion input.
     */
    private Portion portion;
    private final RecipeCombiner combiner = new RecipeCombiner();
    /**
     * Custom unit names the user typed in. The field always holds an ArrayList, which is what
     * makes the cast in onSaveInstanceState succeed.
     */
    private final List customUnits = new ArrayList();

    /**
     * Listeners registered by addChangeListener; they are notified in insertion order and dropped
     * in onDestroy.
     */
    private final List listeners = new ArrayList();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.add_recipe_activity);
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.add_recipe_title);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so this notification also redraws listeners
        // from a restored recipe.
        this.notifyRecipeChanged();
    }

    @Override
    public void onBackPressed() {
        // Without a database, the back key behaves normally.
        final Database database = this.getDatabase();
        if (database == null) {
            super.onBackPressed();
            return;
        }
        // check if there is any ingredient and ask to discard recipe
        final List ingredients = this.getRecipe().getIngredients();
        // Confirmation is asked only when ingredients exist; the answer comes back to
        // onDialogButtonClicked under CALLER_KEY_ACTIVITY_FINISH.
        if ((ingredients != null) && (!ingredients.isEmpty())) {
            final Bundle dialogArgs = new Bundle();
            dialogArgs.putLong("callerKey", CALLER_KEY_ACTIVITY_FINISH);
            dialogArgs.putString("titleString", this.getString(R.string.add_recipe_title_discard));
            dialogArgs.putString("messageString", this.getString(R.string.add_recipe_text_discard));
            final AlertYesNoDialogFragment dialog = new AlertYesNoDialogFragment();
            dialog.setArguments(dialogArgs);
            // use try/catch to prevent crashes
            try {
                dialog.show(this.getSupportFragmentManager());
            } catch (IllegalStateException e) {
                Log.e("AddRecipeActivity2", "onBackPressed()", e);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // let the listeners write their pending input first
        try {
            // A failed commit must not block saving state, so the recipe is stored with whatever
            // the listeners managed to write.
            this.commitChanges();
        } catch (IllegalStateException e) {
            // ignore
        }

        outState.putSerializable("recipe", this.getRecipe());
        outState.putSerializable("portion", this.getPortion());
        // putSerializable needs a Serializable type, and the raw List field is cast to the
        // ArrayList it always holds.
        outState.putSerializable("customUnitList", (ArrayList)this.customUnits);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Clearing first makes the restored list replace the current units instead of adding
        // duplicates.
        this.customUnits.clear();
        if (savedInstanceState != null) {
            final Serializable recipeSerializable = savedInstanceState.getSerializable("recipe");
            // The instanceof checks also skip null or missing entries, which leaves the current
            // fields untouched.
            if (recipeSerializable instanceof Recipe) {
                this.recipe = (Recipe)recipeSerializable;
            }
            final Serializable portionSerializable = savedInstanceState.getSerializable("portion");
            if (portionSerializable instanceof Portion) {
                this.portion = (Portion)portionSerializable;
            }
            final List customUnitsInList = (List)savedInstanceState.getSerializable("customUnitList");
            if (customUnitsInList != null) {
                this.customUnits.addAll(customUnitsInList);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing the listeners keeps them from being called or held after the screen is
        // destroyed.
        this.listeners.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.recipe, menu);
        final MenuItem saveButton = menu.findItem(R.id.saveButton);
        if (saveButton != null) {
            final List ingredients = this.getRecipe().getIngredients();
            // Saving is offered only once the recipe has at least one ingredient.
            saveButton.setVisible((ingredients != null) && (!ingredients.isEmpty()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Opens the main screen without finishing this one.
            this.startActivity(new Intent(this, MainActivity.class));
            break;
        case R.id.addButton:
            this.openIngredientPicker();
            break;
        case R.id.saveButton:
            final Database database = this.getDatabase();
            if (database != null) {
                final Recipe recipe = this.getRecipe();
                try {
                    // commitChanges signals bad input with an IllegalStateException; its message
                    // is shown and the save stops before anything is written.
                    this.commitChanges();
                } catch (IllegalStateException e) {
                    if (!this.isFinishing()) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // check amount
                double amount = recipe.getAmount();
                // The amount must be positive: it is passed to the combiner and later divided by
                // the portion amount.
                if (amount <= 0) {
                    if (!this.isFinishing()) {
                        Toast.makeText(this, 
                                this.getString(R.string.add_recipe_amount) + " " + this.getString(R.string.edit_error_double),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                final List ingredients = recipe.getIngredients();
                // With no ingredients, the save does nothing and the screen stays open.
                if ((ingredients != null) && (!ingredients.isEmpty())) {
                    final AmountUnit basis = recipe.getAmountUnit();
                    // The combiner builds a single Food from all the ingredients, given the recipe
                    // amount and its unit. Name, category and unit are then copied from the
                    // recipe.
                    final Food recipeFood = this.combiner.combine(ingredients, amount, basis);
                    recipeFood.setName(recipe.getName());
                    recipeFood.setCategoryId(recipe.getCategoryId());
                    recipeFood.setAmountUnit(basis);
                    // energy must not be negative
                    if (recipeFood.getValue(NutrientIndex.INDEX_ENERGY) < 0) {
                        recipeFood.setValue(NutrientIndex.INDEX_ENERGY, 0);
                    }

                    // store recipeFood in database
                    final long foodId = database.createFoodId();
                    recipeFood.setId(foodId);
                    this.getRecipe().setFoodId(foodId);
                    this.getPortion().setFoodId(foodId);
                    database.insertFood(recipeFood);

                    // check for a defined portion
                    boolean definedPortionCreated = false;
                    final Portion addPortion = this.getPortion();
                    // A portion is stored only when it has the new food id, a positive amount and
                    // weight, and either a defined unit or a non-empty unit name.
                    if ((addPortion.getFoodId() > 0) && (addPortion.getAmount() > 0) && (addPortion.getWeight() > 0)) {
                        definedPortionCreated = true;
                    }
                    if (definedPortionCreated) {
                        final PortionUnit unit = addPortion.getUnit();
                        final String unitName = addPortion.getUnitName();
                        definedPortionCreated =
                            (!PortionUnit.UNDEFINED.equals(unit)) || ((unitName != null) && (unitName.length() > 0));
                    }
                    if (definedPortionCreated) {
                        // store the portion relative to the recipe amount
                        final double recipeAmount = this.getPortion().getAmount();
                        this.getPortion().setWeight(amount / recipeAmount);
                        this.getPortion().setAmount(1);
                        database.insertPortion(this.getPortion());
                    }

                    // ask if the user wants to add another portion
                    final Bundle dialogArgs = new Bundle();
                    dialogArgs.putLong("callerKey", CALLER_KEY_EDIT_MOREPORTIONS);
                    dialogArgs.putString("titleString", this.getString(R.string.add_question_moreportions_title));
                    // The question text depends on whether a portion was just stored.
                    if (definedPortionCreated) {
                        dialogArgs.putString("messageString", this.getString(R.string.add_question_moreportions_text2));
                    } else {
                        dialogArgs.putString("messageString", this.getString(R.string.add_question_moreportions_text1));
                    }
                    final AlertYesNoDialogFragment dialog = new AlertYesNoDialogFragment();
                    dialog.setArguments(dialogArgs);
                    try {
                        // The food is already in the database at this point, so if the dialog
                        // cannot be shown the screen closes rather than staying open for a second
                        // save.
                        dialog.show(this.getSupportFragmentManager());
                    } catch (IllegalStateException e) {
                        Log.e("AddRecipeActivity2", "pressedSaveButton()", e);
                        // close the activity
                        this.finish();
                    }
                }
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Never returns null; a new recipe starts with an empty name and grams as its unit.
     */
    public final Recipe getRecipe() {
        if (this.recipe == null) {
            this.recipe = new Recipe();
            this.recipe.setName("");
            this.recipe.setAmountUnit(AmountUnit.GRAMS);
        }
        return this.recipe;
    }

    /**
     * Guarantees a non-null ingredient list that is stored on the recipe, so callers can change it
     * in place.
     */
    public final List getIngredients() {
        final Recipe recipe = this.getRecipe();
        List ingredients = recipe.getIngredients();
        if (ingredients == null) {
            ingredients = new ArrayList();
            recipe.setIngredients(ingredients);
        }
        return ingredients;
    }

    /**
     * The default portion has the UNDEFINED unit and a localized unit name, so its name is never
     * empty.
     */
    public final Portion getPortion() {
        if (this.portion == null) {
            this.portion = new Portion();
            this.portion.setUnit(PortionUnit.UNDEFINED);
            this.portion.setUnitName(this.getString(R.string.predefined_portion_undefined));
        }
        return this.portion;
    }

    /**
     * Discards the current portion and returns a new default one.
     */
    public final Portion resetPortion() {
        this.portion = null;
        return this.getPortion();
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect what is saved in
     * instance state.
     */
    public final List getCustomUnits() {
        return this.customUnits;
    }

    public final void openCategoryPicker() {
        final Intent intent = new Intent(this, BrowseCategoriesActivity.class);
        this.startActivityForResult(intent, REQUEST_CODE_EDIT_CATEGORY);
    }

    /**
     * The entered text comes back to onDialogResult under CALLER_KEY_EDIT_UNIT.
     */
    public final void showNewPortionUnitDialog() {
        final Bundle dialogArgs = new Bundle();
        dialogArgs.putLong("callerKey", CALLER_KEY_EDIT_UNIT);
        dialogArgs.putString("titleString", this.getString(R.string.edit_portion_customunit_title));
        dialogArgs.putString("messageString", this.getString(R.string.edit_portion_customunit_message));
        final EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setArguments(dialogArgs);
        // use try/catch to prevent crashes
        try {
            dialog.show(this.getSupportFragmentManager());
        } catch (IllegalStateException e) {
            Log.e("AddRecipeActivity2", "pressedNewPortionUnitButton()", e);
        }
    }

    public final void openIngredientPicker() {
        final Intent intent = new Intent(this, AddIngredientActivity.class);
        this.startActivityForResult(intent, REQUEST_CODE_ADD_INGREDIENT);
    }

    @Override
    public final void onDialogButtonClicked(final long callerKey, final DialogInterface dialog, final int button) {
        // Calling super.onBackPressed directly skips this class's override, so the discard
        // question is not asked again.
        if (callerKey == CALLER_KEY_ACTIVITY_FINISH) {
            if (DialogInterface.BUTTON_POSITIVE == button) {
                super.onBackPressed();
            }
        }
        else if (callerKey == CALLER_KEY_EDIT_MOREPORTIONS) {
            if (DialogInterface.BUTTON_POSITIVE == button) {
                // open edit food screen to add another portion
                final Intent editFood = new Intent(this, EditFoodActivity2.class);
                editFood.putExtra("extraFoodId", this.getRecipe().getFoodId());
                editFood.putExtra("extraIndex", 1);
                this.startActivity(editFood);
            }
            // finish the activity in any case
            this.finish();
        }
    }

    @Override
    public final void onDialogResult(final long callerKey, final int button, final Object obj) {
        if (callerKey == CALLER_KEY_EDIT_UNIT) {
            if (DialogInterface.BUTTON_POSITIVE == button) {
                if (obj instanceof String) {
                    // The text is trimmed, for example " cup " becomes "cup". Empty or already
                    // known names are ignored; otherwise the name becomes the portion's unit, is
                    // added to the list, and listeners are told to refresh their unit choices.
                    final String unit = ((String)obj).trim();
                    final List customUnits = this.getCustomUnits();
                    if (!customUnits.contains(unit) && (unit.length() > 0)) {
                        final Portion addPortion = this.getPortion();
                        addPortion.setUnit(PortionUnit.UNDEFINED);
                        addPortion.setUnitName(unit);
                        customUnits.add(unit);
                        final List listeners = this.listeners;
                        for (int i = 0, n = listeners.size(); i < n; i++) {
                            final RecipeEditCallbacks listener = (RecipeEditCallbacks)listeners.get(i);
                            listener.onCustomUnitsChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // check for result code and action request
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_CODE_EDIT_CATEGORY) && (resultCode == RESULT_OK)) {
            // Missing extras default to -1, and only positive ids are accepted.
            final long categoryId = data.getLongExtra("extraCategoryId", -1);
            if (categoryId > 0) {
                // Changes from child screens are handed to runAction as action objects instead of
                // editing the recipe directly here.
                this.runAction(new AddCategoryAction(this, categoryId));
            }
        }
        else if ((requestCode == REQUEST_CODE_ADD_INGREDIENT) && (resultCode == RESULT_OK)) {
            final long foodId = data.getLongExtra("extraFoodId", -1);
            final double amount = data.getDoubleExtra("extraIngredientAmount", -1);
            // Both a positive food id and a positive amount are needed to add an ingredient.
            if ((foodId > 0) && (amount > 0)) {
                this.runAction(new AddIngredientAction(this, foodId, amount));
            }
        }
        else if ((requestCode == REQUEST_CODE_EDIT_INGREDIENT) && (resultCode == RESULT_OK)) {
            final long foodId = data.getLongExtra("extraFoodId", -1);
            final double amount = data.getDoubleExtra("extraIngredientAmount", -1);
            final int index = data.getIntExtra("extraIndex", -1);
            final boolean delete = data.getBooleanExtra("extraDelete", false);
            final List ingredients = this.getIngredients();
            // The returned index is checked against the current list. A delete request wins over
            // an update, and an update also needs a positive food id and amount.
            if ((index >= 0) && (index < ingredients.size())) {
                if (delete) {
                    this.runAction(new RemoveIngredientAction(this, ingredients, index));
                }
                else {
                    if ((foodId > 0) && (amount > 0)) {
                        this.runAction(new UpdateIngredientAction(this, foodId, ingredients, index, amount));
                    }
                }
            }
        }
    }

    @Override
    public final void onDatabaseChanged() {
        final Database database = this.getDatabase();
        if (database != null) {
            // The database is initialized again before listeners are told to redraw from the
            // recipe.
            database.initialize(this);
        }
        this.notifyRecipeChanged();
    }

    /**
     * Null is rejected and duplicates are ignored, so each listener is notified once per event.
     */
    public final void addChangeListener(final RecipeEditCallbacks listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        final List listeners = this.listeners;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Uses an index loop over the list in registration order.
     */
    final void notifyRecipeChanged() {
        final List listeners = this.listeners;
        for (int i = 0, n = listeners.size(); i < n; i++) {
            final RecipeEditCallbacks listener = (RecipeEditCallbacks)listeners.get(i);
            listener.onRecipeChanged();
        }
    }

    /**
     * Each listener first writes its input into the recipe. The portion is then reset before that
     * listener's saveToPortion, so only the last listener's portion input survives. An
     * IllegalStateException from any listener stops the loop and reaches the caller.
     */
    private void commitChanges() {
        final List listeners = this.listeners;
        for (int i = 0, n = listeners.size(); i < n; i++) {
            final RecipeEditCallbacks listener = (RecipeEditCallbacks)listeners.get(i);
            listener.saveToRecipe(this.getRecipe());
            this.resetPortion();
            listener.saveToPortion();
        }
    }

}
