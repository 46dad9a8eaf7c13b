package org.calnenia.ccnf.common.gui.dataedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.List;

import org.calnenia.ccnf.app.StartSupport;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The food editor of the started app: a changed value is stored (only when online, in this
 * edition), and a new portion is added to the food.
 */
@RunWith(RobolectricTestRunner.class)
public class EditFoodActivity2Test {

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();
    private final ICcnfDataAccess access = started.appContext.getDataAccess();

    private static EditText valueField(final EditFoodActivity2 activity, final int id) {
        for (final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            final View view = fragment.getView();
            if (fragment instanceof EditValuesFragment && view != null && view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void editedValueAndNewPortionAreStored() {
        // grams and millilitres, as chosen on the start wizard
        started.appContext.getPreferences().setUnitSystemCode(started.app, "ME");
        final Food food = new Food();
        food.setId(started.db.getNextFreeFoodId(), true);
        food.setName("Rye bread");
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, 220.0);
        food.setValue(FoodValueIndices.INDEX_FAT, 1.5);
        food.setValue(FoodValueIndices.INDEX_CARB, 40.0);
        food.setValue(FoodValueIndices.INDEX_SUGAR, 2.0);
        food.setValue(FoodValueIndices.INDEX_PROTEIN, 7.0);
        food.setValue(FoodValueIndices.INDEX_NATRIUM, 0.5);
        StartedApp.<Boolean>call(cb -> access.insertFood(null, cb, food, null, false));

        final EditFoodActivity2 activity = Robolectric.buildActivity(EditFoodActivity2.class,
                new Intent(started.app, EditFoodActivity2.class).putExtra("extraFoodId", food.getId())).setup().get();
        StartedApp.waitFor("values shown", () -> valueField(activity, R.id.energyEditText) != null
                && valueField(activity, R.id.energyEditText).getText().toString().startsWith("220"));

        // the add button of the portions opens the portion editor for a new portion of this food
        activity.onRefresh();
        final Intent portionIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPortionActivity.class.getName(), portionIntent.getComponent().getClassName());
        final EditPortionActivity portionEditor = Robolectric.buildActivity(EditPortionActivity.class, portionIntent).setup().get();
        StartedApp.waitFor("portion editor", () -> portionEditor.findViewById(R.id.amountEditText) != null);
        ((EditText) portionEditor.findViewById(R.id.amountEditText)).setText("45");
        portionEditor.pressedSaveButton(null);
        StartedApp.waitFor("portion saved", () -> !started.db.getPortionsForFood(food.getId()).isEmpty());
        // the editor closes once the keyboard had time to hide
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(portionEditor.isFinishing());

        final List<Portion> portions = StartedApp.<List<Portion>>call(cb -> access.getPortionsForFood(null, cb, food.getId()));
        assertEquals(1, portions.size());
        assertEquals(45.0, portions.get(0).getWeightOrVolume(), 0.0);
        assertTrue(portions.get(0).getId() > 0);

        valueField(activity, R.id.energyEditText).setText("250");
        // offline the change is refused with a message
        activity.pressedSaveButton(null);
        StartedApp.waitFor("offline message", () -> activity.getSupportFragmentManager().findFragmentByTag("1135") != null);
        // changes of foods in this edition are only saved with a connection
        StartSupport.online(started.app);
        activity.pressedSaveButton(null);
        StartedApp.waitFor("value stored", () -> StartedApp.<Food>call(cb -> access.getFood(null, cb, food.getId(), false))
                .getValue(FoodValueIndices.INDEX_ENERGY) == 250.0);
    }
}
