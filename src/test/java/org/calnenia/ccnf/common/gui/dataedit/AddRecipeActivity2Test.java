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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseListActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.datadisplay.DisplayFoodActivity2;
import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A recipe made in the started app: two foods are picked as ingredients, one in grams and one in
 * its portion, the recipe gets a name, its final weight and two servings, and is stored with its
 * ingredients in grams. Opened again from its food screen, it is edited and stored anew. The nav
 * drawer's "My foods" lists it, and a food list made the same way, and opens both.
 */
@RunWith(RobolectricTestRunner.class)
public class AddRecipeActivity2Test {

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();
    private final ICcnfDataAccess access = started.appContext.getDataAccess();
    private Food oats;
    private Food apple;

    @Before
    public void twoFoods() {
        // a spinner tells its listener of a selection as on a device: once, after layout, and not
        // again when the same item is selected anew (the recipe screen selects its unit from within
        // that listener)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // grams and millilitres, as chosen on the start wizard
        started.appContext.getPreferences().setUnitSystemCode(started.app, "ME");
        oats = ownFood("Oat flakes", 370.0);
        apple = ownFood("Apple", 52.0);
        piece(apple, 150.0);
    }

    @After
    public void spinnersAsBefore() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private Food ownFood(final String name, final double kcal) {
        final Food food = new Food();
        food.setId(started.db.getNextFreeFoodId(), true);
        food.setName(name);
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, kcal);
        StartedApp.<Boolean>call(cb -> access.insertFood(null, cb, food, null, false));
        return food;
    }

    private void piece(final Food food, final double grams) {
        final Portion piece = new Portion();
        piece.setFoodId(food.getId());
        piece.setPortionFactor(1.0);
        piece.setPredefinedPortionUnit(PredefinedPortionUnit.PIECE_REGULAR);
        piece.setWeightOrVolume(grams);
        StartedApp.<Long>call(cb -> access.insertPortion(null, cb, piece));
    }

    /** The recipe screen shows its items and, above them, the header with name, weight and servings. */
    private static boolean shows(final EditRecipeActivity activity, final int items) {
        final RecyclerView list = activity.findViewById(android.R.id.list);
        return activity.getRecipe() != null && activity.getRecipe().getItems().size() == items && list != null
                && list.getAdapter() != null && list.getAdapter().getItemCount() == items + 2
                && activity.findViewById(R.id.nameEditText) != null;
    }

    /** The add button opens the food search; the ingredient screen of the chosen food hands its amount back. */
    private void addIngredient(final ActivityController<AddRecipeActivity2> controller, final Food food, final String amount) {
        final AddRecipeActivity2 recipe = controller.get();
        final int before = recipe.getRecipe().getItems().size();
        recipe.addIngredient();
        final Intent browse = shadowOf(recipe).getNextStartedActivity();
        assertEquals(BrowseDatabaseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(BrowseMode.INGREDIENT, browse.getSerializableExtra("extraBrowseMode"));

        final AddIngredientActivity2 ingredient = Robolectric.buildActivity(AddIngredientActivity2.class,
                new Intent(started.app, AddIngredientActivity2.class).putExtra("extraFoodId", food.getId())).setup().get();
        // the food, its units and the one it starts with (its portion, where it has one) load in the
        // background: until then a save is ignored or refused
        StartedApp.waitFor("unit of " + food.getName(), () -> ingredient.getConsumptionCandidate().getPortionSpinnerItem() != null);
        ((EditText) ingredient.findViewById(R.id.amountEditText)).setText(amount);
        ingredient.pressedSaveButton(null);
        assertEquals(Activity.RESULT_OK, shadowOf(ingredient).getResultCode());
        // the screen closes once the keyboard had time to hide
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ingredient.isFinishing());

        // the recipe screen was in the background meanwhile and takes the ingredient when it comes back
        controller.pause();
        shadowOf(recipe).receiveResult(browse, Activity.RESULT_OK, shadowOf(ingredient).getResultIntent());
        controller.resume();
        StartedApp.waitFor("ingredient listed", () -> shows(recipe, before + 1));
    }

    private static double amountOf(final RecipeData recipe, final Food food) {
        return recipe.getIngredients().stream().filter(i -> i.getFoodId() == food.getId()).mapToDouble(IngredientData::getAmount)
                .sum();
    }

    /**
     * Makes a recipe or food list of 80 g oats and one apple (230 g) on the new recipe screen: the
     * recipe is 200 g when done, in two servings. Returns the screen, which then asks whether to
     * enter a saved recipe in the diary, or closes after a food list.
     */
    private AddRecipeActivity2 save(final String name, final boolean servings) {
        final ActivityController<AddRecipeActivity2> controller = Robolectric.buildActivity(AddRecipeActivity2.class,
                new Intent(started.app, AddRecipeActivity2.class)).setup();
        final AddRecipeActivity2 recipe = controller.get();
        StartedApp.waitFor("new recipe", () -> shows(recipe, 0));
        addIngredient(controller, oats, "80");
        // one apple, in the portion its screen starts with
        addIngredient(controller, apple, "1");

        ((EditText) recipe.findViewById(R.id.nameEditText)).setText(name);
        if (servings) {
            // the final weight goes beside the water choice, which starts on "Final weight"; the
            // amount above it is the ingredients' total, which the screen keeps
            ((EditText) recipe.findViewById(R.id.receipeWaterReductionEditText)).setText("200");
            ((RadioButton) recipe.findViewById(R.id.recipeRadioButton)).setChecked(true);
            ((EditText) recipe.findViewById(R.id.portionDividerEditText)).setText("2");
        } else {
            ((RadioButton) recipe.findViewById(R.id.listRadioButton)).setChecked(true);
        }
        recipe.pressedSaveButton(null);

        // a recipe is then offered for the diary; a food list closes its screen
        StartedApp.waitFor(name + " saved", () -> servings ? recipe.getSupportFragmentManager().findFragmentByTag("1031") != null
                : recipe.isFinishing());
        return recipe;
    }

    /** The id of the recipe that the screen saved, as its question to enter it in the diary names it. */
    private static long savedId(final AddRecipeActivity2 recipe) {
        return recipe.getSupportFragmentManager().findFragmentByTag("1031").requireArguments().getLong("itemIdLong");
    }

    private long savePorridge() {
        return savedId(save("Porridge", true));
    }

    /** The row of the list that shows the name, once it is laid out. */
    private static View row(final RecyclerView rows, final String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            final TextView label = rows.getChildAt(i).findViewById(R.id.label);
            if (label != null && name.contentEquals(label.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void recipeWithIngredientsAndServingsIsStored() {
        final long recipeId = savePorridge();
        final RecipeData stored = StartedApp.<RecipeData>call(cb -> access.getRecipeData(null, cb, recipeId));
        assertEquals("Porridge", stored.getName());
        assertEquals(2, stored.getNumberOfPortions());
        assertEquals(30.0, stored.getWaterReduction(), 0.0);
        assertEquals(2, stored.getIngredients().size());
        assertEquals(80.0, amountOf(stored, oats), 0.0);
        assertEquals(150.0, amountOf(stored, apple), 0.0);
    }

    /** A recipe of 230 g, all of it slightly acid, is slightly acid too, not acid because of its size. */
    @Test
    public void recipeOfSlightlyAcidFoodsIsSlightlyAcid() {
        for (final Food food : new Food[] {oats, apple}) {
            food.setAlkaliAcid(AlkaliAcid.LOW_ACID);
            StartedApp.<Void>call(cb -> access.updateFood(null, cb, food));
        }
        final long recipeId = savePorridge();
        final Food recipeFood = StartedApp.<Food>call(cb -> access.getVirtualFoodFromRecipe(started.app, started.appContext, cb, recipeId, false));
        assertEquals(AlkaliAcid.LOW_ACID, recipeFood.getAlkaliAcid());
    }

    /** A food list, opened again, shows no water field; stored anew, no water is taken off its ingredients' total. */
    @Test
    public void foodListIsStoredAnewWithoutWaterReduction() {
        final long listId = started.db.getNextFreeFoodId();
        save("Breakfast", false);
        final EditRecipeActivity edit = Robolectric.buildActivity(EditRecipeActivity.class,
                new Intent(started.app, EditRecipeActivity.class).putExtra("extraFoodId", listId)).setup().get();
        StartedApp.waitFor("stored list shown", () -> shows(edit, 2));
        edit.pressedSaveButton(null);
        StartedApp.waitFor("list saved", edit::isFinishing);
        final RecipeData stored = StartedApp.<RecipeData>call(cb -> access.getRecipeData(null, cb, listId));
        assertEquals("Breakfast", stored.getName());
        assertEquals(0.0, stored.getWaterReduction(), 0.0);
    }

    /** The recipe's food screen opens it for editing; 300 g apple instead of 150 g and four servings instead of two are stored. */
    @Test
    public void storedRecipeIsEdited() {
        final long recipeId = savePorridge();
        final DisplayFoodActivity2 display = Robolectric.buildActivity(DisplayFoodActivity2.class,
                new Intent(started.app, DisplayFoodActivity2.class).putExtra("extraFoodId", recipeId)
                        .putExtra("extraIsVirtualFoodFromRecipe", true)).setup().get();
        // the edit button does nothing until the screen has loaded the recipe's food
        StartedApp.waitFor("recipe opened for editing", () -> {
            display.pressedEditButton(null);
            return shadowOf(display).peekNextStartedActivity() != null;
        });
        final Intent open = shadowOf(display).getNextStartedActivity();
        assertEquals(EditRecipeActivity.class.getName(), open.getComponent().getClassName());

        final ActivityController<EditRecipeActivity> controller = Robolectric.buildActivity(EditRecipeActivity.class, open).setup();
        final EditRecipeActivity edit = controller.get();
        StartedApp.waitFor("stored recipe shown", () -> shows(edit, 2));

        // a click on the apple's row opens the ingredient editor with its 150 g
        final RecyclerView list = edit.findViewById(android.R.id.list);
        final Ingredient item = edit.getRecipe().getItems().stream().filter(i -> i.getFood().getId() == apple.getId()).findFirst().get();
        final int row = 1 + edit.getRecipe().getItems().indexOf(item);
        list.scrollToPosition(row);
        StartedApp.waitFor("apple's row", () -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        final Intent editApple = shadowOf(edit).getNextStartedActivity();
        assertEquals(EditIngredientActivity2.class.getName(), editApple.getComponent().getClassName());
        final EditIngredientActivity2 ingredient = Robolectric.buildActivity(EditIngredientActivity2.class, editApple).setup().get();
        final EditText amount = ingredient.findViewById(R.id.amountEditText);
        StartedApp.waitFor("apple's amount", () -> ingredient.getConsumptionCandidate().getPortionSpinnerItem() != null
                && ingredient.getIngredientAmount() < 0 && "150".equals(amount.getText().toString()));
        amount.setText("300");
        ingredient.pressedSaveButton(null);
        assertEquals(Activity.RESULT_OK, shadowOf(ingredient).getResultCode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ingredient.isFinishing());
        // the recipe screen, stopped under the ingredient screen, starts again and takes the result before it resumes
        controller.pause().stop().restart();
        shadowOf(edit).receiveResult(editApple, Activity.RESULT_OK, shadowOf(ingredient).getResultIntent());
        controller.resume();
        StartedApp.waitFor("apple's new amount", () -> item.getAmount() == 300.0);

        ((EditText) edit.findViewById(R.id.portionDividerEditText)).setText("4");
        edit.pressedSaveButton(null);
        StartedApp.waitFor("recipe saved", edit::isFinishing);

        final RecipeData stored = StartedApp.<RecipeData>call(cb -> access.getRecipeData(null, cb, recipeId));
        assertEquals(4, stored.getNumberOfPortions());
        assertEquals(80.0, amountOf(stored, oats), 0.0);
        assertEquals(300.0, amountOf(stored, apple), 0.0);
    }

    /** A serving of the 230 g recipe weighs 115 g; stored anew with four servings, it weighs 57.5 g. */
    @Test
    public void servingOfRecipeStoredAnewHasItsNewWeight() {
        final AddRecipeActivity2 screen = save("Porridge", true);
        final long recipeId = savedId(screen);
        assertEquals(115.0, StartedApp.<List<Portion>>call(cb -> access.getVirtualPortionsFromRecipe(screen, cb, recipeId, false))
                .get(0).getWeightOrVolume(), 0.001);
        final RecipeData stored = StartedApp.<RecipeData>call(cb -> access.getRecipeData(null, cb, recipeId));
        stored.setNumberOfPortions(4);
        StartedApp.<Void>call(cb -> access.updateRecipeData(screen, cb, stored, true));
        assertEquals(57.5, StartedApp.<List<Portion>>call(cb -> access.getVirtualPortionsFromRecipe(screen, cb, recipeId, false))
                .get(0).getWeightOrVolume(), 0.001);
    }

    /**
     * The nav drawer's "My foods" lists a saved recipe and a saved food list: the recipe's edit
     * button opens it in the recipe editor, where three servings are stored; the list's row opens
     * the list browser.
     */
    @Test
    public void myFoodsOpensSavedRecipeAndFoodList() {
        final AddRecipeActivity2 porridge = save("Porridge", true);
        final long recipeId = savedId(porridge);
        save("Breakfast", false);
        porridge.pressedNavDrawerUserDefinedButton(null);
        final BrowseDatabaseActivity myFoods = Robolectric.buildActivity(BrowseDatabaseActivity.class,
                shadowOf(porridge).getNextStartedActivity()).setup().get();
        final RecyclerView rows = myFoods.findViewById(android.R.id.list);
        StartedApp.waitFor("recipe and list listed", () -> row(rows, "Porridge") != null && row(rows, "Breakfast") != null);

        row(rows, "Porridge").findViewById(R.id.edit).performClick();
        final Intent open = shadowOf(myFoods).getNextStartedActivity();
        assertEquals(EditRecipeActivity.class.getName(), open.getComponent().getClassName());
        final EditRecipeActivity edit = Robolectric.buildActivity(EditRecipeActivity.class, open).setup().get();
        StartedApp.waitFor("stored recipe shown", () -> shows(edit, 2));
        ((EditText) edit.findViewById(R.id.portionDividerEditText)).setText("3");
        edit.pressedSaveButton(null);
        StartedApp.waitFor("recipe saved", edit::isFinishing);
        assertEquals(3, StartedApp.<RecipeData>call(cb -> access.getRecipeData(null, cb, recipeId)).getNumberOfPortions());

        row(rows, "Breakfast").performClick();
        assertEquals(BrowseListActivity.class.getName(), shadowOf(myFoods).getNextStartedActivity().getComponent().getClassName());
    }
}
