/*
 * Each test builds its data through the Diary fixture's database, opens My Day and drives it
 * through the activity's own handlers, then polls with Diary.waitFor until the database or the
 * screen's texts show the result. Dialogs are looked up in the fragment manager under the caller
 * key written as a string, and confirm clicks their positive button. Results are checked by
 * reading a day's consumptions back from the fixture.
 */
package org.calnenia.ccnf.common.gui.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.myday.DayEntry;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.main.MainActivity;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.JobActivityRate;
import org.calnenia.ccnf.common.io.data.Moods;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My Day, opened from the dashboard: the day's entries with the sums of their meal, the day's note
 * and mood, deleting a selected entry and copying an entry to another day.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDayActivityTest {

    /**
     * JUnit creates a new test instance for each test method, so each test builds its own Diary.
     */
    private final Diary diary = new Diary();

    /**
     * Starts the dashboard, presses its list button with a null view and takes the My Day activity
     * it started. It returns only once "Rye bread" shows among the screen's texts, so callers
     * store a consumption of that food first, as every test here does.
     */
    private MyDayActivity openFromDashboard() {
        final MainActivity main = Diary.open(MainActivity.class, new Intent(diary.started.app, MainActivity.class));
        main.pressedListConsumptionsButton(null);
        final MyDayActivity myDay = Diary.next(main, MyDayActivity.class);
        Diary.waitFor("the day's entries", () -> Diary.texts(myDay).contains("Rye bread"));
        return myDay;
    }

    /**
     * The tag is the caller key as a string, the same tag the tests wait for. The dialog must
     * already be shown: findFragmentByTag returns null otherwise, and the cast call then throws.
     */
    private static void confirm(final MyDayActivity myDay, final long callerKey) {
        final DialogFragment dialog = (DialogFragment) myDay.getSupportFragmentManager()
                .findFragmentByTag(Long.toString(callerKey));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsTheDayWithSumsNoteAndMood() {
        // Diary.food returns the new food's id, which the consumptions below refer to.
        final long bread = diary.food("Rye bread", 250.0);
        diary.started.db.insertConsumption(new Consumption(120.0, bread, Diary.today(8), Diary.today(8)));
        // The two entries of 120 g and 80 g make the 200 g summed under the meal.
        diary.started.db.insertConsumption(new Consumption(80.0, bread, Diary.today(8), Diary.today(8)));
        // A JobActivity for today carries the day's note and mood shown on the screen.
        final JobActivity day = new JobActivity(JobActivityRate.NONE.getId(), new DateNoTime());
        day.setComment("Long walk");
        day.setMoodId(Moods.GOOD.getId());
        diary.started.db.insertJobActivity(day);

        final MyDayActivity myDay = openFromDashboard();
        final List<String> texts = Diary.texts(myDay);
        // two rows of the food under the meal with its sum, 200 g of 250 kcal per 100 g
        assertEquals(2, texts.stream().filter("Rye bread"::equals).count());
        // The sum follows the meal name in the text order: 200 g at 2.5 kcal per gram gives 500
        // kcal. Both entries use Diary.today(8) as their times, and the test expects them under
        // Breakfast.
        assertEquals("500 kcal", texts.get(texts.indexOf("Breakfast") + 1));
        assertTrue(texts.toString(), texts.contains("Long walk"));
        // The spinner position must equal the enum ordinal, so the mood spinner lists the moods in
        // the order Moods declares them.
        assertEquals(Moods.GOOD.ordinal(), ((Spinner) myDay.findViewById(R.id.moodSpinner)).getSelectedItemPosition());
        // the note is a Pro feature: without a licence the edit dialog does not open
        myDay.pressedEditNoteButton(null);
        // This condition holds at once and only gives Diary.waitFor a turn before the check.
        Diary.waitFor("idle", () -> true);
        // A null fragment under the edit-note key means no dialog was shown.
        assertEquals(null, myDay.getSupportFragmentManager().findFragmentByTag(Long.toString(MyDayActivity.DLG_CALLER_KEY_EDIT_NOTE)));
    }

    @Test
    public void deletesTheSelectedEntry() {
        final long bread = diary.food("Rye bread", 250.0);
        diary.started.db.insertConsumption(new Consumption(120.0, bread, Diary.today(8), Diary.today(8)));
        final MyDayActivity myDay = openFromDashboard();

        // Clicking the row's text selects the entry that the delete button then acts on.
        Diary.click(myDay, "Rye bread");
        myDay.pressedDeleteButton();
        // The delete only happens after the question dialog is confirmed, so the test waits for
        // that dialog first.
        Diary.waitFor("question", () -> myDay.getSupportFragmentManager()
                .findFragmentByTag(Long.toString(MyDayActivity.DLG_CALLER_KEY_DELETE_ENTRY)) != null);
        confirm(myDay, MyDayActivity.DLG_CALLER_KEY_DELETE_ENTRY);
        // The database is checked before the screen, so a stale list cannot hide a failed delete.
        Diary.waitFor("entry deleted", () -> diary.consumptions(new DateNoTime()).isEmpty());
        Diary.waitFor("list refreshed", () -> !Diary.texts(myDay).contains("Rye bread"));
    }

    @Test
    public void copiesEntriesToTheDayBefore() {
        final long bread = diary.food("Rye bread", 250.0);
        diary.started.db.insertConsumption(new Consumption(120.0, bread, Diary.today(8), Diary.today(8)));
        final MyDayActivity myDay = openFromDashboard();
        // The position passed to showCopyDialog is the entry's index in the displayed list plus
        // one. For example, an entry at index 0 is passed as 1. If no entry holds the bread, get()
        // throws NoSuchElementException.
        final int row = myDay.getDisplayedEntries().indexOf(myDay.getDisplayedEntries().stream()
                .filter(e -> ((DayEntry) e).getConsumption() != null && ((DayEntry) e).getConsumption().getFoodId() == bread)
                .findFirst().get()) + 1;

        myDay.showCopyDialog(Arrays.asList(row));
        // the target day as the date picker of the dialog sets it
        final Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar.MONTH is zero-based, as the month argument of a DatePicker callback is. The
        // picker argument is null because only the date is used here.
        myDay.onDateSet(null, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // The confirmation dialog for the copy appears only after the date has been set.
        Diary.waitFor("dialog", () -> myDay.getSupportFragmentManager()
                .findFragmentByTag(Long.toString(MyDayActivity.DLG_CALLER_KEY_COPY_ENTRY_TO_OTHER_DATE)) != null);
        confirm(myDay, MyDayActivity.DLG_CALLER_KEY_COPY_ENTRY_TO_OTHER_DATE);

        final DateNoTime target = new DateNoTime(yesterday.getTime());
        Diary.waitFor("copy stored", () -> diary.consumptions(target).size() == 1);
        // The copy keeps the amount of 120 g.
        assertEquals(120.0, diary.consumptions(target).get(0).getAmount(), 0.0);
        // Today's entry is still there, so copying leaves the source unchanged.
        assertEquals(1, diary.consumptions(new DateNoTime()).size());
    }
}
