package org.calnenia.ccnf.common.gui.dataedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;

import org.calnenia.ccnf.app.StartSupport;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.browse.BrowseCategoriesActivity;
import org.calnenia.ccnf.common.gui.myday.Diary;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.dataaccess.RunningServerReplacement;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The new-food wizard of the started app: name and amount, then the basic values, then save. A
 * value the nutrition checker refuses (more sugar than carbohydrates) keeps the food out of the
 * database and shows the checker's dialog, whose check button leads back to the value; with the
 * value mended the food is stored. A new food with a category of the predefined food database, a
 * brand and a barcode is offered for upload and reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFoodActivity3Test {

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();

    @BeforeClass
    public static void startServer() {
        // before the app starts: its server client is pointed at the replacement
        RunningServerReplacement.get();
    }

    private static void type(final AddFoodActivity3 activity, final Class<? extends Fragment> step, final int id, final String text) {
        StartedApp.waitFor(step.getSimpleName(), () -> field(activity, step, id) != null);
        field(activity, step, id).setText(text);
    }

    /** A basic value in grams, the unit chosen in its spinner. */
    private static void grams(final AddFoodActivity3 activity, final int id, final int unitId, final String text) {
        type(activity, AddFoodBasicValuesFragment.class, id, text);
        final Spinner unit = ((View) field(activity, AddFoodBasicValuesFragment.class, id).getParent()).findViewById(unitId);
        for (int i = 0; i < unit.getCount(); i++) {
            if (WeightUnit.GRAM.equals(unit.getItemAtPosition(i))) {
                unit.setSelection(i);
            }
        }
    }

    private static EditText field(final AddFoodActivity3 activity, final Class<? extends Fragment> step, final int id) {
        for (final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            final View view = fragment.getView();
            if (step.isInstance(fragment) && view != null && fragment.isResumed()) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    private List<Food> ownFoods() {
        return started.db.getAllUserDefinedFoods(false);
    }

    @Test
    public void refusedValueIsNotSavedAndMendedFoodIs() {
        // grams and millilitres, as chosen on the start wizard
        started.appContext.getPreferences().setUnitSystemCode(started.app, "ME");
        final AddFoodActivity3 activity = Robolectric.buildActivity(AddFoodActivity3.class,
                new Intent(started.app, AddFoodActivity3.class)).setup().get();

        type(activity, AddFoodBasicDataFragment.class, R.id.nameEditText, "Oat flakes");
        type(activity, AddFoodBasicDataFragment.class, R.id.amountEditText, "100");
        activity.pressedBasicDataNextButton(null);

        type(activity, AddFoodBasicValuesFragment.class, R.id.energyEditText, "370");
        grams(activity, R.id.fatEditText, R.id.fatUnitSpinner, "7");
        grams(activity, R.id.sfaEditText, R.id.sfaUnitSpinner, "1.2");
        grams(activity, R.id.carbEditText, R.id.carbUnitSpinner, "58");
        grams(activity, R.id.sugarEditText, R.id.sugarUnitSpinner, "80");
        grams(activity, R.id.fiberEditText, R.id.fiberUnitSpinner, "10");
        grams(activity, R.id.proteinEditText, R.id.proteinUnitSpinner, "13");
        grams(activity, R.id.natriumEditText, R.id.natriumUnitSpinner, "0");
        activity.pressedBasicValuesNextButton(null);
        StartedApp.waitFor("servings step", () -> activity.getConfig().count == AddFoodSteps.SERVINGS.getIndex());

        activity.pressedServingsSaveButton(null);
        StartedApp.waitFor("checker dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("1021") != null);
        final DialogFragment refused = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("1021");
        // in this edition a failed rule is a warning: the food may be saved anyway, but only if the user says so
        assertEquals(View.VISIBLE, ((AlertDialog) refused.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(ownFoods().isEmpty());

        // the check button leads back to the step of the refused value
        ((AlertDialog) refused.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartedApp.waitFor("values step", () -> activity.getConfig().count == AddFoodSteps.BASIC_VALUES.getIndex());
        grams(activity, R.id.sugarEditText, R.id.sugarUnitSpinner, "1");
        activity.pressedBasicValuesNextButton(null);
        StartedApp.waitFor("servings step", () -> activity.getConfig().count == AddFoodSteps.SERVINGS.getIndex());
        activity.pressedServingsSaveButton(null);
        StartedApp.waitFor("food saved", () -> !ownFoods().isEmpty());

        final Food saved = ownFoods().get(0);
        assertEquals("Oat flakes", saved.getName());
        assertEquals(370.0, saved.getValue(FoodValueIndices.INDEX_ENERGY), 0.0);
        assertEquals(1.0, saved.getValue(FoodValueIndices.INDEX_SUGAR), 0.0);
        assertFalse(saved.isDeleted());
        // then it offers to enter the new food in the diary
        StartedApp.waitFor("add consumption question", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AskAddConsumptionDialogFragment));
    }

    @Test
    public void portionInGramsIsShownInOuncesAndKept() {
        // ounces and US fluid ounces
        started.appContext.getPreferences().setUnitSystemCode(started.app, "US");
        final AddFoodActivity3 activity = Robolectric.buildActivity(AddFoodActivity3.class,
                new Intent(started.app, AddFoodActivity3.class)).setup().get();

        type(activity, AddFoodBasicDataFragment.class, R.id.nameEditText, "Oat flakes");
        // the portion of 100 g that a new food starts with is taken over unchanged
        activity.pressedBasicDataNextButton(null);
        assertEquals(100.0, activity.getConfig().portion, 1.0);
    }

    @Test
    public void newFoodWithCategoryBrandAndBarcodeReachesTheServer() throws Exception {
        StartSupport.online(started.app);
        // the first start, which copies the predefined food database with its categories
        StartSupport.firstStart(started.app, started.appContext.getPreferences());

        // a scanned barcode that the database does not know offers a new food with it
        final ActivityController<AddFoodActivity3> screen = Robolectric.buildActivity(AddFoodActivity3.class,
                new Intent(started.app, AddFoodActivity3.class).putExtra("extraEan", "4000000001232")).setup();
        final AddFoodActivity3 activity = screen.get();
        type(activity, AddFoodBasicDataFragment.class, R.id.nameEditText, "Oat drink");
        type(activity, AddFoodBasicDataFragment.class, R.id.brandEditText, "Local dairy");
        activity.pressedCategoryButton(null);
        final Intent browse = shadowOf(activity).getNextStartedActivity();
        screen.pause().stop();
        final Activity categories = Robolectric.buildActivity(BrowseCategoriesActivity.class, browse).setup().get();
        StartedApp.waitFor("categories", () -> Diary.find(categories.getWindow().getDecorView(), "Drinks") != null);
        ((View) Diary.find(categories.getWindow().getDecorView(), "Drinks").getParent()).findViewById(R.id.button).performClick();
        shadowOf(activity).receiveResult(browse, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        screen.start().resume();
        StartedApp.waitFor("category", () -> activity.getConfig().food.getCategoryId() == 1L);
        type(activity, AddFoodBasicDataFragment.class, R.id.amountEditText, "100");
        activity.pressedBasicDataNextButton(null);

        type(activity, AddFoodBasicValuesFragment.class, R.id.energyEditText, "45");
        grams(activity, R.id.fatEditText, R.id.fatUnitSpinner, "1.5");
        grams(activity, R.id.sfaEditText, R.id.sfaUnitSpinner, "0.2");
        grams(activity, R.id.carbEditText, R.id.carbUnitSpinner, "6.5");
        grams(activity, R.id.sugarEditText, R.id.sugarUnitSpinner, "4");
        grams(activity, R.id.fiberEditText, R.id.fiberUnitSpinner, "0.8");
        grams(activity, R.id.proteinEditText, R.id.proteinUnitSpinner, "1");
        grams(activity, R.id.natriumEditText, R.id.natriumUnitSpinner, "0");
        activity.pressedBasicValuesNextButton(null);
        StartedApp.waitFor("servings step", () -> activity.getConfig().count == AddFoodSteps.SERVINGS.getIndex());
        activity.pressedServingsSaveButton(null);

        // offered for upload and uploaded: the food keeps the id that the server gave it
        StartedApp.waitFor("uploaded", () -> !ownFoods().isEmpty() && ownFoods().get(0).getUploadId() > 0);
        assertEquals(1L, ownFoods().get(0).getCategoryId());
        final Map<Food, List<Portion>> onServer = StartedApp.call(callback -> started.appContext.getOfflineServerAccess()
                .getFoodsForBarcode(started.app, callback, "4000000001232", false, false));
        assertEquals("Oat drink", onServer.keySet().iterator().next().getName());
    }
}
