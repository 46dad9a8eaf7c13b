/*
 * Drives the sport and training screens of a started app under Robolectric and checks what they
 * store. Each test builds its own StartedApp, opens an activity with buildActivity(...).setup(),
 * fills fields through type(), presses save with a null view and waits for the activity to finish
 * before reading anything back. Reads and inserts go through StartedApp.call, which takes a lambda
 * that hands its callback to a data-access method and returns the value that callback is answered
 * with. recentTrainings narrows the diary entries of a date window down to trainings.
 * rowingMachine stores a MET-based sport directly, so the training tests need not go through the
 * sport form.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import app.dataload.TrainingEnergyCalculator;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.app.StartSupport;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.browse.BrowseSportsDatabaseActivity;
import org.calnenia.ccnf.common.gui.datadisplay.DisplaySportActivity;
import org.calnenia.ccnf.common.gui.main.MainActivity;
import org.calnenia.ccnf.common.gui.myday.Diary;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A user-defined sport is added, a training of it is logged with its burned energy and edited, and
 * an express training is logged by its energy alone; all through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainingScreensTest {

    /**
     * Collects the trainings among the consumptions and trainings in the window, keeping the order
     * the data access returns. Callers take get(0), which points at one training only as long as a
     * test has logged just one.
     */
    private static List<Training> recentTrainings(final ICcnfAppContext appContext) {
        final Application app = RuntimeEnvironment.getApplication();
        // a new training is moved to the time of the next meal, which may be tomorrow
        final long day = 24 * 3600_000L;
        // The upper bound of two days ahead leaves a margin beyond tomorrow, so a training moved
        // to the next meal still falls inside the window.
        final List<IIdProvider> all = StartedApp.call(cb -> appContext.getDataAccess().getAllConsumptionsAndTrainings(app, appContext, cb,
                new DateNoTime(System.currentTimeMillis() - day), new DateNoTime(System.currentTimeMillis() + 2 * day), 1.0, true, null));
        final List<Training> trainings = new ArrayList<>();
        for (final IIdProvider entry : all) {
            // Consumptions come in the same IIdProvider list and are dropped here.
            if (entry instanceof Training) {
                trainings.add((Training) entry);
            }
        }
        return trainings;
    }

    /**
     * Waits until the view can be found, because the cast and setText on a missing view would
     * throw a NullPointerException. The id must belong to an EditText, or the cast fails.
     */
    private static void type(final android.app.Activity activity, final int id, final String text) throws InterruptedException {
        StartSupport.waitFor(() -> activity.findViewById(id) != null);
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Stores a user-defined sport of 8 MET, "Rowing machine". */
    private static Sport rowingMachine(final ICcnfAppContext appContext, final AddTrainingActivity activity) {
        final Sport sport = new Sport();
        // The id is asked from the data access before the insert, so the new sport does not take
        // an id that is already stored.
        sport.setId(StartedApp.<Long>call(cb -> appContext.getDataAccess().getNextFreeSportId(activity, cb)), false);
        sport.setName("Rowing machine");
        sport.setDescription("");
        sport.setMet(8.0);
        // Only MET carries the energy of this sport; energy per hour gets -1.
        sport.setKcalPerHour(-1);
        // The Boolean answer of the insert is not checked; the tests learn of a failed insert only
        // through the name the log screen shows.
        StartedApp.<Boolean>call(cb -> appContext.getDataAccess().insertSport(activity, cb, sport));
        return sport;
    }

    /**
     * Saves a MET-based sport from the add-sport form, then opens it on the display screen by its
     * stored id.
     */
    @Test
    public void userSportIsAddedAndShown() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        final AddSportActivity addSport = Robolectric.buildActivity(AddSportActivity.class).setup().get();
        // The form is filled only after the screen holds its sport object and the main looper has
        // run its pending tasks, so typing goes into a form that has finished its setup.
        StartSupport.waitFor(() -> addSport.getSport2() != null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        type(addSport, R.id.nameEditText, "Rowing machine");
        ((RadioButton) addSport.findViewById(R.id.metRadioButton)).setChecked(true);
        type(addSport, R.id.metEditText, "8");
        addSport.pressedSaveButton(null);
        // Finishing is taken as the sign that the save went through; reading the sports before it
        // could miss the new one.
        StartSupport.waitFor(addSport::isFinishing);
        final List<Sport> userSports = StartedApp.call(cb -> appContext.getDataAccess().getAllUserDefinedSports(addSport, cb, false));
        // get(0) is taken to be the sport just saved.
        final Sport sport = userSports.get(0);
        assertEquals("Rowing machine", sport.getName());
        assertEquals(8.0, sport.getMet(), 0.0);

        final DisplaySportActivity display = Robolectric.buildActivity(DisplaySportActivity.class,
                new Intent().putExtra("extraSportId", sport.getId())).setup().get();
        // The name is polled until it matches, since setup() may return before the screen has
        // loaded the sport.
        StartSupport.waitFor(() -> "Rowing machine".equals(((EditText) display.findViewById(R.id.nameEditText)).getText().toString()));
    }

    @Test
    public void userSportByEnergyPerHourIsAddedAndListed() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        final AddSportActivity addSport = Robolectric.buildActivity(AddSportActivity.class).setup().get();
        StartSupport.waitFor(() -> addSport.getSport2() != null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        type(addSport, R.id.nameEditText, "Cycling trainer");
        // performClick, unlike setChecked in the test above, runs the button's click handling, so
        // the screen's own reaction to the switch of mode is exercised.
        addSport.findViewById(R.id.individualRadioButton).performClick();
        type(addSport, R.id.individualEditText, "240");
        // MET puts the energy per hour aside; back on energy per hour the form shows it again
        addSport.findViewById(R.id.metRadioButton).performClick();
        assertTrue(((RadioButton) addSport.findViewById(R.id.metRadioButton)).isChecked());
        addSport.findViewById(R.id.individualRadioButton).performClick();
        // The text is parsed as a double, so both "240" and "240.0" pass as 240.
        assertEquals(240.0, Double.parseDouble(StartSupport.waitForText(addSport, R.id.individualEditText)), 0.0);
        // Back on a form with an energy asks before it drops the sport
        addSport.getOnBackPressedDispatcher().onBackPressed();
        // The back press brings up the fragment tagged "1032" instead of closing the screen.
        // isFinishing staying false confirms that the sport was not dropped.
        StartSupport.waitFor(() -> addSport.getSupportFragmentManager().findFragmentByTag("1032") != null);
        assertFalse(addSport.isFinishing());
        // Save still works while that fragment is shown, and it stores the form's 240.
        addSport.pressedSaveButton(null);
        StartSupport.waitFor(addSport::isFinishing);
        final List<Sport> userSports = StartedApp.call(cb -> appContext.getDataAccess().getAllUserDefinedSports(addSport, cb, false));
        // The stored sport keeps its energy per hour rather than a MET value.
        assertEquals(240.0, userSports.get(0).getKcalPerHour(), 0.0);

        // the own sports (category -1, as the list's own entry opens them) show it with its energy per hour
        final BrowseSportsDatabaseActivity browse = Robolectric.buildActivity(BrowseSportsDatabaseActivity.class,
                new Intent().putExtra("extraCategoryId", -1L).putExtra("extraSupportsUserDefinedItems", true)).setup().get();
        // The list shows the stored 240.0 as "240 kcal/h"; the wait passes once the window shows
        // that text.
        StartSupport.waitFor(() -> StartSupport.showsText(browse.getWindow().getDecorView(), "240 kcal/h"));
    }

    @Test
    public void aTrainingIsLoggedWithItsEnergyAndEdited() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        final AddTrainingActivity add = Robolectric.buildActivity(AddTrainingActivity.class).setup().get();
        // a user-defined sport of 8 MET
        final Sport sport = rowingMachine(appContext, add);

        // 45 minutes of it at a body weight of 80 kg
        final BodyWeight weight = new BodyWeight();
        weight.setDate(new DateNoTime());
        weight.setWeightKg(80.0);
        StartedApp.<Long>call(cb -> appContext.getDataAccess().insertWeight(add, cb, weight));
        add.finish();
        final AddTrainingActivity log = Robolectric.buildActivity(AddTrainingActivity.class,
                new Intent().putExtra("extraSportId", sport.getId())).setup().get();
        // Waiting for the name confirms that the screen loaded the sport from extraSportId before
        // the duration is typed.
        assertEquals("Rowing machine", StartSupport.waitForText(log, R.id.nameTextView));
        type(log, R.id.durationEditText, "45");
        log.pressedSaveButton(null);
        StartSupport.waitFor(log::isFinishing);
        // The training is found through the date window, not by id, because the add screen hands
        // no id back to the test.
        final Training training = recentTrainings(appContext).get(0);
        assertEquals(sport.getId(), training.getSportId());
        assertEquals(45, training.getDuration());

        // the edit screen shows the energy burned, computed from MET, weight and duration
        final Intent editIntent = new Intent().putExtra("extraTrainingId", training.getId())
                .putExtra("extraSecondaryServerStatus", SecondaryServerStatus.NONE.getValue());
        final EditTrainingActivity edit = Robolectric.buildActivity(EditTrainingActivity.class, editIntent).setup().get();
        // The expected energy comes from the same calculator and the same preference the app uses,
        // so the test holds whether or not basic energy needs count apart. By the formula checked
        // in the predefined-sport test, 8 MET × 80 kg × 0.75 h gives 480 kcal, or 420 with one MET
        // less.
        final double kcal = TrainingEnergyCalculator.calculateSportKcal(sport, 45, 80.0,
                appContext.getPreferences().isConsiderBasicEnergyNeeds4Trainings(edit));
        // A zero shown on the screen and a zero computed here cannot pass together.
        assertTrue(kcal > 0);
        // The field shows the rounded whole number: Math.round gives a long, so 480.4 would become
        // "480".
        assertEquals(String.valueOf(Math.round(kcal)), StartSupport.waitForText(edit, R.id.energyEditText));
        type(edit, R.id.durationEditText, "60");
        // Saving the edit updates the stored training in place: one training remains, now of 60
        // minutes.
        edit.pressedSaveButton(null);
        StartSupport.waitFor(edit::isFinishing);
        final List<Training> after = recentTrainings(appContext);
        assertEquals(1, after.size());
        assertEquals(60, after.get(0).getDuration());
    }

    @Test
    public void anEnteredEnergyIsStoredWithTheTraining() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        final AddTrainingActivity add = Robolectric.buildActivity(AddTrainingActivity.class).setup().get();
        final Sport sport = rowingMachine(appContext, add);
        add.finish();
        final AddTrainingActivity log = Robolectric.buildActivity(AddTrainingActivity.class,
                new Intent().putExtra("extraSportId", sport.getId())).setup().get();
        assertEquals("Rowing machine", StartSupport.waitForText(log, R.id.nameTextView));
        type(log, R.id.durationEditText, "30");
        // the burned energy as the user's watch told it, instead of the one computed from MET
        type(log, R.id.energyEditText, "321");
        log.pressedSaveButton(null);
        StartSupport.waitFor(log::isFinishing);
        // The typed 321 comes back as 321.0 from getIndividualKcal, whatever MET would give for 30
        // minutes.
        assertEquals(321.0, recentTrainings(appContext).get(0).getIndividualKcal(), 0.0);
    }

    @Test
    public void aPredefinedSportFromItsCategoryIsLoggedByItsMet() throws Exception {
        final StartedApp started = new StartedApp();
        // the first start (the wizard gives 72.5 kg) copies the predefined database; the dashboard's Add training
        final MainActivity dashboard = Diary.open(MainActivity.class, StartSupport.firstStart(started.app, started.appContext.getPreferences()));
        dashboard.pressedAddTrainingButton(null);
        // Diary.next gives the browse screen that the dashboard's button started. The category and
        // then the sport are chosen by their shown text.
        final BrowseSportsDatabaseActivity browse = Diary.next(dashboard, BrowseSportsDatabaseActivity.class);
        Diary.waitFor("the category", () -> Diary.texts(browse).contains("Running and walking"));
        Diary.click(browse, "Running and walking");
        Diary.waitFor("the sport", () -> Diary.texts(browse).contains("Running"));
        Diary.click(browse, "Running");
        final AddTrainingActivity log = Diary.next(browse, AddTrainingActivity.class);
        // The log screen opened from the list carries the chosen predefined sport.
        assertEquals("Running", StartSupport.waitForText(log, R.id.nameTextView));
        type(log, R.id.durationEditText, "30");
        log.pressedSaveButton(null);
        StartSupport.waitFor(log::isFinishing);
        final Training training = recentTrainings(started.appContext).get(0);
        // The training refers to the predefined sport by its id, 56.
        assertEquals(56L, training.getSportId());

        // MET 8.0 × 72.5 kg × half an hour, one MET less where the basic needs count apart
        final EditTrainingActivity edit = Robolectric.buildActivity(EditTrainingActivity.class, new Intent().putExtra("extraTrainingId", training.getId())
                .putExtra("extraSecondaryServerStatus", SecondaryServerStatus.NONE.getValue())).setup().get();
        // Worked through: 8.0 × 72.5 × 0.5 = 290; with 7.0 it is 253.75, which Math.round turns
        // into 254.
        final double met = started.appContext.getPreferences().isConsiderBasicEnergyNeeds4Trainings(edit) ? 7.0 : 8.0;
        assertEquals(String.valueOf(Math.round(met * 72.5 * 0.5)), StartSupport.waitForText(edit, R.id.energyEditText));
    }

    @Test
    public void expressTrainingIsLoggedByItsEnergy() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        final AddExpressTrainingActivity add = Robolectric.buildActivity(AddExpressTrainingActivity.class).setup().get();
        // Any text in the name view is taken as the sign that the screen is ready; the returned
        // text is not used.
        StartSupport.waitForText(add, R.id.nameTextView);
        type(add, R.id.energyEditText, "300");
        add.pressedSaveButton(null);
        StartSupport.waitFor(add::isFinishing);
        final Training training = recentTrainings(appContext).get(0);
        // The express training is stored under the app context's fake express sport id, not under
        // a sport the user picked.
        assertEquals(appContext.getFakeExpressSportId(), training.getSportId());
        assertEquals(300.0, training.getIndividualKcal(), 0.0);
        // one minute per kcal
        assertEquals(300, training.getDuration());
    }
}
