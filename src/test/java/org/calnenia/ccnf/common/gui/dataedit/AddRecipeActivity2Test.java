package org.calnenia.ccnf.common.gui.dataedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A recipe made in the started app: two foods are picked as ingredients with their amounts, the
 * recipe gets a name, its final weight and two servings, and is stored with its ingredients.
 */
@RunWith(RobolectricTestRunner.class)
public class AddRecipeActivity2Test {

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();
    private final ICcnfDataAccess access = started.appContext.getDataAccess();

    private Food ownFood(final String name, final double kcal) {
        final Food food = new Food();
        food.setId(started.db.getNextFreeFoodId(), true);
        food.setName(name);
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, kcal);
        StartedApp.<Boolean>call(cb -> access.insertFood(null, cb, food, null, false));
        return food;
    }

    private static EditText amountField(final AddIngredientActivity2 activity) {
        for (final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            final View view = fragment.getView();
            if (fragment instanceof AddIngredientFragment && view != null && view.findViewById(R.id.amountEditText) != null
                    && view.findViewById(R.id.amountEditText).isEnabled()) {
                return view.findViewById(R.id.amountEditText);
            }
        }
        return null;
    }

    /** The add button opens the food search for an ingredient; the chosen food's amount comes back. */
    private void addIngredient(final ActivityController<AddRecipeActivity2> controller, final Food food, final String grams) {
        final AddRecipeActivity2 recipe = controller.get();
        final int before = recipe.getRecipe().getItems().size();
        recipe.addIngredient();
        final Intent browse = shadowOf(recipe).getNextStartedActivity();
        assertEquals(BrowseDatabaseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(BrowseMode.INGREDIENT, browse.getSerializableExtra("extraBrowseMode"));

        final AddIngredientActivity2 ingredient = Robolectric.buildActivity(AddIngredientActivity2.class,
                new Intent(started.app, AddIngredientActivity2.class).putExtra("extraFoodId", food.getId())).setup().get();
        StartedApp.waitFor("amount field", () -> amountField(ingredient) != null);
        amountField(ingredient).setText(grams);
        ingredient.pressedSaveButton(null);
        // the screen closes once the keyboard had time to hide
        for (int i = 0; i < 50 && !ingredient.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
        }
        assertTrue(ingredient.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ingredient).getResultCode());

        // the recipe screen was in the background meanwhile and takes the ingredient when it comes back
        controller.pause();
        shadowOf(recipe).receiveResult(browse, Activity.RESULT_OK, shadowOf(ingredient).getResultIntent());
        controller.resume();
        StartedApp.waitFor("ingredient in recipe", () -> recipe.getRecipe().getItems().size() == before + 1);
    }

    @Test
    public void recipeWithIngredientsAndServingsIsStored() {
        // grams and millilitres, as chosen on the start wizard
        started.appContext.getPreferences().setUnitSystemCode(started.app, "ME");
        final Food oats = ownFood("Oat flakes", 370.0);
        final Food apple = ownFood("Apple", 52.0);

        final ActivityController<AddRecipeActivity2> controller = Robolectric.buildActivity(AddRecipeActivity2.class,
                new Intent(started.app, AddRecipeActivity2.class)).setup();
        final AddRecipeActivity2 recipe = controller.get();
        StartedApp.waitFor("new recipe", () -> recipe.getRecipe() != null && recipe.findViewById(R.id.nameEditText) != null);
        addIngredient(controller, oats, "80");
        addIngredient(controller, apple, "150");

        ((EditText) recipe.findViewById(R.id.nameEditText)).setText("Porridge");
        ((EditText) recipe.findViewById(R.id.receipeAmountEditText)).setText("400");
        ((RadioButton) recipe.findViewById(R.id.recipeRadioButton)).setChecked(true);
        ((EditText) recipe.findViewById(R.id.portionDividerEditText)).setText("2");
        recipe.pressedSaveButton(null);

        // saved: the question whether to enter the recipe in the diary names the new recipe
        StartedApp.waitFor("recipe saved", () -> recipe.getSupportFragmentManager().findFragmentByTag("1031") != null);
        final long recipeId = recipe.getSupportFragmentManager().findFragmentByTag("1031").requireArguments().getLong("itemIdLong");
        final RecipeData stored = StartedApp.<RecipeData>call(cb -> access.getRecipeData(null, cb, recipeId));
        assertEquals("Porridge", stored.getName());
        assertEquals(2, stored.getNumberOfPortions());
        assertEquals(2, stored.getIngredients().size());
        assertEquals(80.0, stored.getIngredients().stream().filter(i -> i.getFoodId() == oats.getId()).findFirst().get().getAmount(), 0.0);
        assertEquals(150.0, stored.getIngredients().stream().filter(i -> i.getFoodId() == apple.getId()).findFirst().get().getAmount(), 0.0);
    }
}
