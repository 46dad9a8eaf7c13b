package org.calnenia.ccnf.common.gui.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.main.MainActivity;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Express entry of energy without a food, from the dashboard's express button, and its editor; energy
 * and macros together are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AddExpressConsumptionActivityTest {

    private final Diary diary = new Diary();

    private AddExpressConsumptionActivity openFromDashboard() {
        final MainActivity main = Diary.open(MainActivity.class, new Intent(diary.started.app, MainActivity.class));
        main.pressedExpressButton(null);
        return Diary.next(main, AddExpressConsumptionActivity.class);
    }

    private static void enter(final AddExpressConsumptionActivity screen, final int field, final String value) {
        ((EditText) screen.findViewById(field)).setText(value);
    }

    @Test
    public void storesAndEditsAnEnergyEntry() {
        final AddExpressConsumptionActivity express = openFromDashboard();
        enter(express, R.id.amountEditText, "300");
        express.pressedSaveButton(null);
        Diary.waitFor("stored", () -> diary.consumptions(new DateNoTime()).size() == 1);
        final Consumption entry = diary.consumptions(new DateNoTime()).get(0);
        assertEquals(diary.started.appContext.getFakeExpressEnergyFoodId(), entry.getFoodId());
        assertEquals(300.0, entry.getAmount(), 0.0);

        final EditExpressConsumptionActivity edit = Diary.open(EditExpressConsumptionActivity.class,
                new Intent(diary.started.app, EditExpressConsumptionActivity.class)
                        .putExtra("extraConsumptionId", entry.getId())
                        .putExtra("extraDisplayDate", entry.getDate().getTime()));
        Diary.waitFor("energy", () -> ((EditText) edit.findViewById(R.id.amountEditText)).length() > 0);
        enter(edit, R.id.amountEditText, "450");
        edit.pressedSaveButton(null);
        Diary.waitFor("updated", () -> diary.consumptions(new DateNoTime()).get(0).getAmount() == 450.0);
    }
}
