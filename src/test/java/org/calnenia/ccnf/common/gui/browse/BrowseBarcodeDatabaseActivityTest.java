package org.calnenia.ccnf.common.gui.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.ccnf.app.StartSupport;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.dataedit.AddFoodActivity3;
import org.calnenia.ccnf.common.gui.dataedit.EditFoodActivity2;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The barcode path of the started app. A scanned code that no food has offers a new food with that
 * code; giving an existing food the code from the list needs the Platinum licence and is not
 * offered. The food editor takes the code from the scanner and stores it with the food; scanned
 * again, the code finds the food. The camera scanner hands the code back through its result; a
 * scanned UPC-A code is taken as its EAN-13.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseBarcodeDatabaseActivityTest {

    /** The UPC-A code that the scanner reads and the EAN-13 that the app looks up and stores for it. */
    private static final String UPC_A = "036000291452";
    private static final String EAN = "0036000291452";

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();

    /** The stand-in scanner answers the scan that the activity started with the code. */
    private static void answerScan(final Activity activity) {
        final Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveBarcodeScanningActivity.class.getName(), scanIntent.getComponent().getClassName());
        final Activity scanner = Robolectric.buildActivity(LiveBarcodeScanningActivity.class,
                new Intent(scanIntent).putExtra("SCAN_RESULT", UPC_A)).setup().get();
        shadowOf(activity).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Scans from the food database screen and returns the names that the barcode screen lists. */
    private List<String> scan() {
        final BrowseDatabaseActivity browse = Robolectric.buildActivity(BrowseDatabaseActivity.class,
                new Intent(started.app, BrowseDatabaseActivity.class).putExtra("extraSupportsBarcodeScanner", true)).setup().get();
        shadowOf(browse).grantPermissions(Manifest.permission.CAMERA);
        for (final Fragment fragment : browse.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbstractBrowseDatabaseFragment) {
                ((AbstractBrowseDatabaseFragment<?>) fragment).performBarcodeScan();
            }
        }
        answerScan(browse);
        final Intent barcodeIntent = shadowOf(browse).getNextStartedActivity();
        assertEquals(BrowseBarcodeDatabaseActivity.class.getName(), barcodeIntent.getComponent().getClassName());
        assertEquals(EAN, barcodeIntent.getStringExtra("extraEan"));
        final BrowseBarcodeDatabaseActivity found = Robolectric.buildActivity(BrowseBarcodeDatabaseActivity.class, barcodeIntent)
                .setup().get();
        final List<String> names = new ArrayList<>();
        StartedApp.waitFor("barcode search", () -> {
            names.clear();
            found.viewModel.getItems().getValue().forEach(i -> names.add(i.getNameProvider().getName()));
            return found.viewModel.getItems().getValue().contains(found.viewModel.getAddFoodItem().getValue());
        });
        // the new-food entry opens the wizard with the code
        found.handleSpecialOnRowClick(found.viewModel.getAddFoodItem().getValue(), 0L, null, -1L, false);
        final Intent newFood = shadowOf(found).getNextStartedActivity();
        assertEquals(AddFoodActivity3.class.getName(), newFood.getComponent().getClassName());
        assertEquals(EAN, newFood.getStringExtra("extraEan"));
        assertFalse(found.viewModel.getItems().getValue().contains(found.viewModel.getAddAssignmentItem().getValue()));
        return names;
    }

    @Test
    public void codeScannedInTheFoodEditorFindsTheFood() {
        started.appContext.getPreferences().setUnitSystemCode(started.app, "ME");
        final Food food = new Food();
        food.setId(started.db.getNextFreeFoodId(), true);
        food.setName("Rye bread");
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, 220.0);
        food.setValue(FoodValueIndices.INDEX_FAT, 1.5);
        food.setValue(FoodValueIndices.INDEX_CARB, 40.0);
        food.setValue(FoodValueIndices.INDEX_PROTEIN, 7.0);
        food.setValue(FoodValueIndices.INDEX_NATRIUM, 0.5);
        StartedApp.<Boolean>call(cb -> started.appContext.getDataAccess().insertFood(null, cb, food, null, false));

        assertFalse(scan().contains("Rye bread"));

        final EditFoodActivity2 editor = Robolectric.buildActivity(EditFoodActivity2.class,
                new Intent(started.app, EditFoodActivity2.class).putExtra("extraFoodId", food.getId())).setup().get();
        shadowOf(editor).grantPermissions(Manifest.permission.CAMERA);
        StartedApp.waitFor("food loaded", () -> editor.findViewById(R.id.eanEditText) != null
                && editor.findViewById(R.id.energyEditText) != null);
        editor.scanBarcode();
        answerScan(editor);
        assertEquals(EAN, ((TextView) editor.findViewById(R.id.eanEditText)).getText().toString());
        // changes of foods in this edition are only saved with a connection
        StartSupport.online(started.app);
        editor.pressedSaveButton(null);
        StartedApp.waitFor("code stored", () -> started.db.getBarcodesForFood(food.getId()).contains(EAN));

        assertTrue(scan().contains("Rye bread"));
    }
}
