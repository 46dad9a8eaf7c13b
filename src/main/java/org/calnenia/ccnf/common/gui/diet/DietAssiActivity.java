/*
 * Runs a diet assistant screen whose ViewPager2 shows one of three page sets: a three-step wizard
 * (settings, variants, tips), a single status page, or a single blocked page. On every resume it
 * loads today's diet assistant event asynchronously. It then picks the mode from the event's run
 * state and any individual daily targets, rebuilds the adapter and notifies the fragments'
 * data-change listeners. The entered start date, weights in kilograms, computed basic energy needs
 * and the variant list live in activity fields that fragments read through getters, and they are
 * saved to and restored from the instance-state bundle. The wizard's last step writes or updates a
 * diet assistant event, and confirming the cancel dialog writes an inactive one and closes the
 * screen.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import energy2.ReferenceCriteriaTable;
import app.dataload.DietAssistantEvents;
import app.dataload.UnitConverter;
import app.events.EventUtil;
import dialog.DialogClickListener;
import sections.SectionVisibility;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.gui.prefs.IndividualDailyTargetsPrefsActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.DietAssistantConfig;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyTargets;

/**
 * Main diet assistant activity.
 */
public class DietAssiActivity extends AbstractNavDrawerActivity implements DialogClickListener, IDietVariantsProvider, DatePickerDialog.OnDateSetListener {

    /**
     * Dispatches a data change to listeners, which fragments add through addDataChangeListener;
     * fireDataChangedEvent triggers it whenever the shared fields change.
     */
    private static final class DataChangeListenerManager extends AbstractListenerManager<IDataChangeListener> {

        @Override
        public void fireEvent(final IDataChangeListener listener, final Object... parameters) {

            // Any parameters passed with the event are ignored; each listener only gets the plain
            // dataChanged call.
            listener.dataChanged();
        }
    }

    /**
     * Which page set the pager shows. The int values are what onSaveInstanceState writes and
     * onRestoreInstanceState reads back, so they must stay stable. UNKNOWN tells
     * initViewPagerInternal to decide the mode from the loaded event and the individual targets.
     */
    private enum PagerMode {

        UNKNOWN(0),
        WIZARD(1),
        STATUS(2),
        BLOCKED(3);

        private final int value;

        PagerMode(final int value)
        {
            this.value = value;
        }

        /**
         * Linear search over the constants. Any unmatched value, for example 7 or a missing key
         * read as its default, yields UNKNOWN rather than null, so a restored mode is always
         * usable.
         */
        public static PagerMode getModeForValue(final int value) {

            for (PagerMode mode : PagerMode.values()) {
                if (value ==  mode.getValue()) {
                    return mode;
                }
            }
            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Cleared before every pager rebuild and in onDestroy, so listeners of fragments that were
     * discarded stop getting events.
     */
    private final AbstractListenerManager<IDataChangeListener> dataChangeListenerManager =
            new DataChangeListenerManager();
    /**
     * Filled through registerFragment and emptied by cleanAllFragments when the pager is rebuilt.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private ViewPager2 viewPager;
    private static final String TAG = "DietAssiActivity";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; a key changed in only
     * one place makes that value fall back to its default on restore.
     */
    private static final String KEY_PAGER_MODE = "pagerMode";
    private static final String KEY_PAGER_INDEX = "pagerIndex";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_START_WEIGHT_KG = "startWeightKg";
    private static final String KEY_TARGET_WEIGHT_KG = "targetWeightKg";
    private static final String KEY_CALC_BASIC_ENERGY_NEEDS = "calcBasicEnergyNeeds";
    private static final String KEY_VARIANTS = "variants";
    /**
     * Kept across resumes: initViewPager is called with this value, so a mode set explicitly (for
     * example WIZARD) survives until something changes it.
     */
    private PagerMode pagerMode = PagerMode.UNKNOWN;
    /**
     * Page to show after the next rebuild, read from the saved bundle; -1 or an index beyond the
     * new adapter's page count falls back to page 0.
     */
    private int nextPagerIndex = -1;
    /**
     * Start of the diet; shown in the settings page, changed by onDateSet and
     * pressedStatusEditButton, and used as the date of stored weights and events.
     */
    private DateNoTime startDate = new DateNoTime();
    /**
     * Both weights are in kilograms whatever unit system the user picked; -1.0 marks a value that
     * has not been entered or could not be read.
     */
    private double startWeightKg = -1.0;
    private double targetWeightKg = -1.0;
    /**
     * -1 when unknown, 0 while pressedSettingsNextButton validates input, otherwise whole kcal
     * rounded from the reference criteria table.
     */
    private int calculatedBasicEnergyNeeds = -1;
    /**
     * getVariants hands out this same list, so it is only ever changed in place (clear, add,
     * remove) and never reassigned.
     */
    private final List<DietVariant> variants = new ArrayList<>();

    /**
     * Each fragment is removed in its own transaction. An IllegalStateException from one of them,
     * such as a commit after the state was saved, is logged and the loop goes on, so the list is
     * emptied in every case.
     */
    private void cleanAllFragments()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        for (final Fragment fragment : fragments) {
            try {
                if (fragment instanceof IMenuProviderFragment) {
                    ((IMenuProviderFragment) fragment).removeMenuProvider();
                }
                fragmentManager.beginTransaction().remove(fragment).commit();
            } catch (final IllegalStateException exc) {
                Log.w(TAG, "Exception while closing fragment", exc);
            }
        }
        fragments.clear();
    }

    private void fireDataChangedEvent()
    {
        dataChangeListenerManager.fireEvent();
    }

    /**
     * Reads a non-negative number from the field. Null or empty text returns -1.0 as an "absent"
     * marker instead of throwing. Unparseable or negative input throws IllegalArgumentException
     * whose message is the given localized string.
     */
    private double getDoubleAndConvert(
            final LocalizedNumberDecimalEditText editText,
            @StringRes final int errorMessageString)
    {
        final Editable weightEditable = editText.getText();
        if (weightEditable == null) {
            return -1.0;
        }
        if (weightEditable.toString().isEmpty()) {
            return -1.0;
        }
        final double rawInputValue;
        try {
            rawInputValue = editText.getTextAsDouble();
        } catch (final NumberFormatException exc) {
            // The localized message is the exception message so that pressedSettingsNextButton can
            // show exc.getMessage() in its snackbar unchanged.
            throw new IllegalArgumentException(getString(errorMessageString), exc);
        }
        if (rawInputValue < 0) {
            throw new IllegalArgumentException(getString(errorMessageString));
        }

        return rawInputValue;
    }

    /**
     * Parses the field in srcUnit and returns the value converted to destiUnit through
     * UnitConverter. The -1.0 "absent" marker from getDoubleAndConvert fails the <= 0 test, so an
     * empty field, like zero or bad text, ends in IllegalArgumentException carrying the localized
     * message.
     */
    private double getWeightAndConvert(
            final LocalizedNumberDecimalEditText editText,
            final WeightUnit srcUnit,
            final WeightUnit destiUnit,
            @StringRes final int errorMessageString)
    {
        // A null field throws the same exception type, so callers that catch
        // IllegalArgumentException also handle a settings page whose views findViewById cannot
        // find.
        if (editText == null) {
            throw new IllegalArgumentException("editText was null");
        }
        if (destiUnit == null) {
            throw new IllegalArgumentException("destiUnit was null");
        }

        final double rawInputValue = getDoubleAndConvert(editText, errorMessageString);

        if (rawInputValue <= 0) {
            throw new IllegalArgumentException(getString(errorMessageString));
        }
        return UnitConverter.convertWeight(
                rawInputValue,
                srcUnit,
                destiUnit);
    }

    /**
     * Loads today's diet assistant event asynchronously and rebuilds the pager only when it
     * arrives, through the static initViewPagerInternal. The success path reaches the activity
     * through a WeakReference and does nothing once the activity is gone or finishing.
     */
    private void initViewPager(final PagerMode newPagerMode)
    {
        final WeakReference<DietAssiActivity> activityRef = new WeakReference<>(this);
        final IDataAccessCallback<EventDietAssistant> initCallback =
                new IDataAccessCallback<EventDietAssistant>() {
            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }
            @Override
            public void onCancelled() {
                // ignore
            }
            @Override
            public void onSuccess(final EventDietAssistant event) {
                final DietAssiActivity activity = activityRef.get();
                if ((activity != null) && (!activity.isFinishing())) {
                    try {
                        // A failed load only goes to handleDataAccessError and the pager keeps its
                        // current adapter.
                        initViewPagerInternal(activity, newPagerMode, event);
                    } catch (final IllegalStateException exc) {
                        // Fragment transactions can throw once the state is saved; the exception
                        // is logged instead of ending the activity.
                        Log.w(TAG, "Exception while initializing the pager", exc);
                    }
                }
            }
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }
        };
        DietAssistantEvents.loadAssistantEventForActivity(this, new DateNoTime(), initCallback);
    }

    /**
     * Old listeners and fragments are dropped before the new adapter exists, so only fragments of
     * the new page set can register again. An explicit mode other than UNKNOWN is used as given;
     * otherwise the mode is derived from the event and the individual targets.
     */
    private static void initViewPagerInternal(
            final DietAssiActivity activity,
            final PagerMode newPagerMode,
            final EventDietAssistant event)
    {
        activity.dataChangeListenerManager.clear();
        activity.cleanAllFragments();
        final CcnfPreferences preferences = activity.getAppContext().getPreferences();
        // Decision table: individual targets set and run state INACTIVE gives BLOCKED; targets set
        // and any other run state clears the targets and gives STATUS; no targets gives WIZARD for
        // INACTIVE and STATUS otherwise.
        if ((newPagerMode == null) || PagerMode.UNKNOWN.equals(newPagerMode)) {
            final IndividualDailyTargets individualTargets =
                    new IndividualDailyTargets(activity, preferences);
            if (individualTargets.hasIndividualTargets()) {
                if (DietAssistantRunStates.INACTIVE.equals(event.getRunState())) {
                    activity.pagerMode = PagerMode.BLOCKED;
                } else {
                    // A running assistant takes precedence over individual daily targets, so they
                    // are cleared and saved and the widgets are refreshed with the new state.
                    individualTargets.clearAndSave(activity, preferences);
                    activity.pagerMode = PagerMode.STATUS;
                    activity.getAppContext().getDataAccess().updateWidgets(
                            activity.getApplication(), activity, activity.getAppContext());
                }
            } else {
                activity.pagerMode =
                        DietAssistantRunStates.INACTIVE.equals(event.getRunState()) ?
                                PagerMode.WIZARD : PagerMode.STATUS;
            }
        } else {
            activity.pagerMode = newPagerMode;
        }
        final FragmentStateAdapter newAdapter;
        // pagerMode cannot be UNKNOWN here because the branch above always resolves it, so default
        // stands for STATUS.
        switch (activity.pagerMode) {
            case WIZARD:
                newAdapter = new SectionsStateAdapter(activity);
                break;
            case BLOCKED:
                newAdapter = new BlockedSectionStateAdapter(activity);
                break;
            default:
                newAdapter = new StatusSectionStateAdapter(activity);
                break;
        }
        activity.viewPager = activity.findViewById(R.id.pager);
        if (activity.viewPager != null) {
            // A limit of 8 is above the three wizard pages, so every page stays created and its
            // views stay findable by id; pressedSettingsNextButton and onSaveInstanceState rely on
            // that through findViewById.
            activity.viewPager.setOffscreenPageLimit(8);
            try {
                activity.viewPager.setAdapter(newAdapter);
            } catch (final IndexOutOfBoundsException exc) {
                // setting the adapter failed, so replace the pager by a new one
                final ViewPager2 newViewPager = new ViewPager2(activity);
                // The replacement keeps the id R.id.pager, so later findViewById calls and the
                // layout still find it.
                newViewPager.setId(R.id.pager);
                SectionVisibility.replace(activity.viewPager, newViewPager, -1, 0, 1.0f);
                activity.viewPager = newViewPager;
                activity.viewPager.setAdapter(newAdapter);
            }
            // Saving is off because the pages are rebuilt from the activity's own fields and
            // bundle keys; swiping is off so pages change only through buttons that call
            // setCurrentItem.
            activity.viewPager.setSaveEnabled(false);
            activity.viewPager.setUserInputEnabled(false);
        }
        // Notifies after the new adapter is in place so listeners see the fields as they are now.
        activity.fireDataChangedEvent();
        // Example: a saved index 2 from the wizard's tips page gives page 2 in WIZARD (three
        // pages) but page 0 in STATUS or BLOCKED (one page).
        final int pagerIndex =
                ((activity.nextPagerIndex >= 0) && (activity.nextPagerIndex < newAdapter.getItemCount())) ?
                        activity.nextPagerIndex : 0;
        activity.viewPager.setCurrentItem(pagerIndex, false);
        // Only a running diet, shown on the status page, is checked for having reached its goal.
        if (PagerMode.STATUS.equals(activity.pagerMode)) {
            DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(activity);
        }
    }

    /**
     * Keeps the weight log in line with the entered start weight through a chain of asynchronous
     * calls. First the entry on startDate is looked up. If it exists and may be changed here, it
     * is updated when it differs by 0.1 kg or more. If none exists, the closest weight before
     * startDate is fetched and a new entry is inserted when that differs by 0.1 kg or more.
     * Nothing waits for the result.
     */
    private void storeStartWeightInDb()
    {
        final IDataAccessCallback<BodyWeight> initCallback = new IDataAccessCallback<BodyWeight>() {
            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }
            @Override
            public void onCancelled() {
                // ignore
            }
            @Override
            public void onSuccess(final BodyWeight weightDbStart) {
                final boolean updateWeightFromDb;
                if (weightDbStart != null) {
                    final SecondaryServerStatus status = weightDbStart.getSecondaryServerStatus();
                    // An entry may be overwritten only when it has no secondary source, is marked
                    // as synced, or comes from the current secondary source.
                    if (SecondaryServerStatus.NONE.equals(status) ||
                            SecondaryServerStatus.GOOGLE_HEALTH_SYNCED.equals(status) ||
                            SecondaryServerSource.getCurrentSource(DietAssiActivity.this)
                            .equals(weightDbStart.getSecondaryServerSource()))
                    {
                        updateWeightFromDb = true;
                    } else {
                        // weight belongs to another secondary server source: leave it untouched
                        return;
                    }
                } else {
                    updateWeightFromDb = false;
                }
                // Shared by both paths: it gets either the entry on the start date itself or the
                // closest earlier weight, and updateWeightFromDb tells it whether to update or
                // insert.
                final IDataAccessCallback<BodyWeight> weightDbStartCallback =
                        new IDataAccessCallback<BodyWeight>() {
                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }
                    @Override
                    public void onCancelled() {
                        // ignore
                    }
                    @Override
                    public void onSuccess(final BodyWeight weight) {
                        final double weightDbKg;
                        if (weight == null) {
                            // With no earlier weight at all, -1 is compared, so any positive start
                            // weight is inserted.
                            weightDbKg = -1;
                        } else {
                            weightDbKg = weight.getWeightKg();
                        }
                        // Example: a start weight of 80.0 kg against a stored 80.05 kg gives 0.05
                        // and nothing is written; against 79.8 kg it gives 0.2 and the write goes
                        // ahead.
                        if (Math.abs(startWeightKg - weightDbKg) >= 0.1) {
                            if (updateWeightFromDb) {
                                // The entry found on the start date keeps its date and source
                                // data; only its weight is replaced before the update.
                                weightDbStart.setWeightKg(startWeightKg);
                                final IDataAccessCallback<Void> updateCallback =
                                        new IDataAccessCallback<Void>() {
                                    @Override
                                    public void onFailure(final IDataAccessError error) {
                                        handleDataAccessError(error);
                                    }
                                    @Override
                                    public void onCancelled() {
                                        // ignore
                                    }
                                    @Override
                                    public void onSuccess(final Void nothing) {
                                        // Widgets are refreshed only after the write succeeded, on
                                        // the UI thread as the next override requests.
                                        getAppContext().getDataAccess().updateWidgets(
                                                getApplication(),
                                                DietAssiActivity.this,
                                                DietAssiActivity.this.getAppContext());
                                    }
                                    @Override
                                    public boolean callOnSuccessFromUiThread() {
                                        return true;
                                    }
                                };
                                getAppContext().getDataAccess().updateWeight(
                                        DietAssiActivity.this, updateCallback, weightDbStart);
                            } else {
                                // Any earlier weight served only for comparison; the new entry is
                                // dated startDate with an empty comment.
                                final BodyWeight newWeight = new BodyWeight();
                                newWeight.setDate(startDate);
                                newWeight.setWeightKg(startWeightKg);
                                newWeight.setComment("");
                                final IDataAccessCallback<Long> insertCallback =
                                        new IDataAccessCallback<Long>() {
                                    @Override
                                    public void onFailure(final IDataAccessError error) {
                                        handleDataAccessError(error);
                                    }
                                    @Override
                                    public void onCancelled() {
                                        // ignore
                                    }
                                    @Override
                                    public void onSuccess(final Long data) {
                                        getAppContext().getDataAccess().updateWidgets(
                                                getApplication(),
                                                DietAssiActivity.this,
                                                DietAssiActivity.this.getAppContext());
                                    }
                                    @Override
                                    public boolean callOnSuccessFromUiThread() {
                                        return true;
                                    }
                                };
                                getAppContext().getDataAccess().insertWeight(
                                        DietAssiActivity.this, insertCallback, newWeight);
                            }
                        }
                    }
                };
                // Without an entry on the start date the comparison needs the closest earlier
                // weight; with one, that same entry is passed straight in.
                if (weightDbStart == null) {
                    getAppContext().getDataAccess().getClosestWeightBefore(
                            DietAssiActivity.this, weightDbStartCallback, startDate);
                } else {
                    weightDbStartCallback.onSuccess(weightDbStart);
                }
            }
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
        };
        getAppContext().getDataAccess().getWeightByDate(this, initCallback, startDate, false);
    }

    /**
     * Rechecks variants kept from an earlier pass against the new weights and basic energy needs,
     * clearing every selection. It walks backwards so that a removal does not shift the indices
     * still to be visited. A variant is removed when it falls below the absolute energy minimum,
     * matches the basic needs exactly, changes weight by under 0.05 kg a week, or would need zero
     * or a negative number of days.
     */
    private void updateExistingVariants()
    {
        final double weightDiffKg = targetWeightKg - startWeightKg;
        for (int variantIndex = variants.size() - 1; variantIndex >= 0; --variantIndex) {
            final DietVariant variant = variants.get(variantIndex);
            variant.setSelected(false);
            final int basicEnergyNeeds = variant.getBasicEnergyNeeds();

            // Variants between the absolute minimum and MINIMUM_BASIC_ENERGY_NEEDS stay but are
            // marked NEGATIVE; those below the absolute minimum are dropped.
            if (basicEnergyNeeds < DietAssiCalculator.ABSOLUTE_MINIMUM_ENERGY_NEEDS) {
                variants.remove(variantIndex);
                continue;
            }

            if (basicEnergyNeeds < DietAssiCalculator.MINIMUM_BASIC_ENERGY_NEEDS) {
                variant.setRecommendation(DietVariantRecommendation.NEGATIVE);
            } else {
                variant.setRecommendation(DietVariantRecommendation.NONE);
            }

            // Positive values are a daily surplus over the computed needs, negative values a
            // deficit.
            final int kcalDiff = basicEnergyNeeds - calculatedBasicEnergyNeeds;
            if (kcalDiff == 0) {
                variants.remove(variantIndex);
                continue;
            }
            variant.setKcalDiff(kcalDiff);

            // Example: a kcalDiff of -500 over seven days is -3500 kcal, which at 7000 kcal per
            // kilogram is a change of -0.5 kg per week.
            final double weightDiff = kcalDiff * 7.0 / DietAssiCalculator.KCAL_PER_KG_FAT; // 7000 kcal make 1 kg
            if (Math.abs(weightDiff) < 0.05) {
                variants.remove(variantIndex);
                continue;
            }
            variant.setWeightDiff(weightDiff);

            final double weightDiffPerDay = weightDiff / 7.0;
            if (weightDiffPerDay == 0) { // actually unreachable
                variants.remove(variantIndex);
                continue;
            }
            // Example: losing 5 kg at -0.5 kg a week is -5 / (-0.5 / 7) = 70, plus 0.8 gives 70
            // days. A surplus while the target lies below the start weight makes days negative, so
            // that variant is removed.
            final int days = (int) ((weightDiffKg / weightDiffPerDay) + 0.8); // rounds up from a fraction of 0.2
            if (days <= 0) {
                variants.remove(variantIndex);
                continue;
            }
            // Adding to DAY_OF_YEAR lets Calendar carry the target date over month and year ends.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate.toDate());
            calendar.add(Calendar.DAY_OF_YEAR, days);
            variant.setTargetDate(new DateNoTime(calendar.getTime()));
        }
    }

    /**
     * Fragments register here to be told when the shared fields change; the listeners are dropped
     * again on each pager rebuild.
     */
    public void addDataChangeListener(final IDataChangeListener dataChangeListener)
    {
        dataChangeListenerManager.addListener(dataChangeListener);
    }

    @Override
    protected String getAdMobUnitId() {
        // No banner unit is requested while the screen is closing.
        if (isFinishing()) {
            return null;
        }
        return getAppContext().getAdMobBannerUnitIdForCategory(
                this, AdMobBannerCategories.ANALYSIS);
    }

    /**
     * Kcal value from the last pressedSettingsNextButton; -1 after an edit from the status page
     * until the settings are confirmed again.
     */
    public int getCalculatedBasicEnergyNeeds() {
        return calculatedBasicEnergyNeeds;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    public DateNoTime getStartDate() {
        return startDate;
    }

    public double getStartWeightKg() {
        return startWeightKg;
    }

    public double getTargetWeightKg() {
        return targetWeightKg;
    }

    /**
     * Returns the live list, not a copy, so fragments see every change the activity makes to it.
     */
    public List<DietVariant> getVariants() {
        return variants;
    }

    /**
     * -1 when the layout has no pager.
     */
    int getViewPagerIndex() {
        return viewPager == null ? -1 : viewPager.getCurrentItem();
    }

    /**
     * Three routes: caller key 1051 with the positive button deactivates the assistant, keys
     * accepted by DietAssiSuccessCheckerUtil are handled next, and everything else goes to the
     * superclass.
     */
    @Override
    public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
        // 1051 is the caller key and dialog tag set in pressedStatusCancelButton, so only that
        // dialog's "yes" reaches the deactivation below.
        if ((callerKey == 1051L) && (DialogInterface.BUTTON_POSITIVE == which)) {
            new DietAssistantConfig().deactivate();
            final DateNoTime now = new DateNoTime();
            // The inactive event has zeroed target data and today's date as both date and target
            // date.
            final EventDietAssistant event = new EventDietAssistant();
            event.setType(EventTypes.DIET_ASSISTANT);
            event.setDate(now);
            event.setRunState(DietAssistantRunStates.INACTIVE);
            event.setTargetWeightKg(0.0);
            event.setTargetDate(now);
            event.setBasicEnergyNeeds(0);
            final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
            dataAccess.getLatestEvent(
                    DietAssiActivity.this,
                    new IDataAccessCallback<Event>() {
                        @Override
                        public void onFailure(final IDataAccessError error) {
                            handleDataAccessError(error);
                        }
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return false;
                        }
                        @Override
                        public void onCancelled() {
                            // ignore
                        }
                        @Override
                        public void onSuccess(final Event oldEvent) {
                            // With no earlier diet assistant event nothing is stored and no toast
                            // or finish follows.
                            if (oldEvent != null) {
                                final boolean needUpdate;
                                if (EventTypes.DIET_ASSISTANT.equals(oldEvent.getType()) &&
                                        (oldEvent instanceof EventDietAssistant)) {
                                    final DietAssistantRunStates oldRunstate =
                                            ((EventDietAssistant) oldEvent).getRunState();
                                    // An assistant that is already inactive is left as it is.
                                    if (DietAssistantRunStates.INACTIVE.equals(oldRunstate)) {
                                        return;
                                    }
                                    // A running event dated today is overwritten using its id, so
                                    // a deactivation on the day of a change does not add a second
                                    // event for that day; older or other events lead to an insert.
                                    needUpdate = DateUtil.isToday(oldEvent.getDate());
                                } else {
                                    needUpdate = false;
                                }
                                if (needUpdate) {
                                    final IDataAccessCallback<Void> updateCallback =
                                            new IDataAccessCallback<Void>() {
                                        @Override
                                        public void onFailure(final IDataAccessError error) {
                                            handleDataAccessError(error);
                                        }
                                        @Override
                                        public boolean callOnSuccessFromUiThread() {
                                            return true;
                                        }
                                        @Override
                                        public void onCancelled() {
                                            // ignore
                                        }
                                        @Override
                                        public void onSuccess(final Void nothing) {
                                            finishDeactivation();
                                        }
                                    };
                                    event.setId(oldEvent.getId());
                                    dataAccess.updateEvent(
                                            DietAssiActivity.this, updateCallback, event);
                                } else {
                                    final IDataAccessCallback<Long> insertCallback =
                                            new IDataAccessCallback<Long>() {
                                        @Override
                                        public void onSuccess(final Long eventId) {
                                            finishDeactivation();
                                        }
                                        @Override
                                        public void onFailure(final IDataAccessError error) {
                                            handleDataAccessError(error);
                                        }
                                        @Override
                                        public boolean callOnSuccessFromUiThread() {
                                            return true;
                                        }
                                        @Override
                                        public void onCancelled() {
                                            // ignore
                                        }
                                    };
                                    event.setId(0L);
                                    dataAccess.insertEvent(
                                            DietAssiActivity.this, insertCallback, event);
                                }
                            }
                        }
                        // Runs on the UI thread after the event was stored: refreshes widgets,
                        // shows a toast unless the screen is already closing, then closes it.
                        void finishDeactivation() {
                            final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
                            dataAccess.updateWidgets(
                                    getApplication(),
                                    DietAssiActivity.this,
                                    DietAssiActivity.this.getAppContext());
                            if (!isFinishing()) {
                                Toast.makeText(
                                        DietAssiActivity.this,
                                        R.string.diet_status_cancel_toast,
                                        Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        }
                    },
                    EventTypes.DIET_ASSISTANT);
        } else if (DietAssiSuccessCheckerUtil.onClick(this, callerKey, which, false)) {
            // After a success check the negative answer restarts the wizard with no variants, and
            // the positive answer closes the screen.
            if ((which == DialogInterface.BUTTON_NEGATIVE) && !isFinishing()) {
                // clear the data and restart with the wizard
                variants.clear();
                initViewPager(PagerMode.WIZARD);
            } else if ((which == DialogInterface.BUTTON_POSITIVE) && !isFinishing()) {
                finish();
            }
        } else {
            super.onClick(callerKey, dialog, which);
        }
    }

    /**
     * Sets up the layout, toolbar and drawer. It gives the pager a one-page status adapter as a
     * placeholder until the event load started in onResume installs the adapter for the chosen
     * mode.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog(TAG, "onCreate");
        setContentView(R.layout.diet_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.diet_title);
            setSupportActionBar(toolbar);
        }

        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        final FragmentStateAdapter dummyAdapter =
                new StatusSectionStateAdapter(this);
        viewPager = findViewById(R.id.pager);
        if (viewPager != null) {
            viewPager.setOffscreenPageLimit(8);
            try {
                // The same fallback as in initViewPagerInternal: if setAdapter throws
                // IndexOutOfBoundsException, a fresh pager with the same id takes the view's
                // place.
                viewPager.setAdapter(dummyAdapter);
            } catch (final IndexOutOfBoundsException exc) {
                // setting the adapter failed, so replace the pager by a new one
                final ViewPager2 newViewPager = new ViewPager2(this);
                newViewPager.setId(R.id.pager);
                SectionVisibility.replace(viewPager, newViewPager, -1, 0, 1.0f);
                viewPager = newViewPager;
                viewPager.setAdapter(dummyAdapter);
            }
            viewPager.setUserInputEnabled(false);
            viewPager.setSaveEnabled(false);
            viewPager.setCurrentItem(0, false);
        }
    }

    @Override
    public void onDateSet(
            final DatePickerDialog datePickerDialog,
            final int year,
            final int month,
            final int day) {

        // The calendar starts from the current moment, so only year, month and day come from the
        // picker.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        final DateNoTime newStartDate = new DateNoTime(calendar.getTime());
        // A start date after the current moment is refused with a snackbar and the previous
        // startDate is kept.
        if (newStartDate.after(new Date())) {
            SnackbarManager.show(
                    Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.diet_settings_date_start_error)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    this);
            return;
        }
        startDate = newStartDate;
        fireDataChangedEvent();
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped before the superclass tears down, so none is called on a fragment
        // of a destroyed activity.
        dataChangeListenerManager.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance at the item, so the home button opens the
        // drawer.
        if ((navDrawerToggle != null) && navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the activity's own fields even if the superclass restore fails, since those
     * failures are only logged. The variant list is cleared first so it is not doubled, and a
     * missing or non-positive start date falls back to today. The restored pagerMode is what
     * onResume then passes to initViewPager.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (final BadParcelableException | IllegalStateException | IllegalArgumentException exc) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", exc);
        }
        variants.clear();
        pagerMode = PagerMode.getModeForValue(
                savedInstanceState.getInt(KEY_PAGER_MODE, PagerMode.UNKNOWN.getValue()));
        nextPagerIndex = savedInstanceState.getInt(KEY_PAGER_INDEX, -1);
        startWeightKg = savedInstanceState.getDouble(KEY_START_WEIGHT_KG, -1.0);
        final long startDateLong = savedInstanceState.getLong(KEY_START_DATE, 0);
        if (startDateLong <= 0) {
            startDate = new DateNoTime();
        } else {
            startDate = new DateNoTime(startDateLong);
        }
        targetWeightKg = savedInstanceState.getDouble(KEY_TARGET_WEIGHT_KG, -1.0);
        calculatedBasicEnergyNeeds = savedInstanceState.getInt(KEY_CALC_BASIC_ENERGY_NEEDS, -1);
        // The cast matches what onSaveInstanceState stores under KEY_VARIANTS; a missing entry
        // returns null and leaves the list empty.
        @SuppressWarnings("unchecked")
        final List<DietVariant> variantsList =
                (List<DietVariant>)savedInstanceState.getSerializable(KEY_VARIANTS);
        if (variantsList != null) {
            variants.addAll(variantsList);
        }
    }

    /**
     * Every return to the screen reloads the event and rebuilds the pager with the current
     * pagerMode, so a mode chosen earlier, for example an unfinished wizard, stays in place.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initViewPager(pagerMode);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Take the weights entered on the first wizard page into the fields before saving them.
        if (PagerMode.WIZARD.equals(pagerMode) && (viewPager.getCurrentItem() == 0)) {
            // A field that cannot be read throws; the exception is logged and the earlier value
            // stays, so an empty field does not wipe a weight already stored.
            final CcnfPreferences ccnfPreferences = getAppContext().getPreferences();
            final UnitSystem unitSystem = ccnfPreferences.getUnitSystem(this);
            final WeightUnit displayUnit;
            // Metric means kilograms in the fields, any other unit system means pounds.
            if (UnitSystem.METRIC.equals(unitSystem)) {
                displayUnit = WeightUnit.KILOGRAM;
            } else {
                displayUnit = WeightUnit.POUND;
            }
            try {
                startWeightKg =
                        getWeightAndConvert(
                            findViewById(R.id.startWeightEditText),
                            displayUnit,
                            WeightUnit.KILOGRAM,
                            R.string.diet_settings_weight_start_error);
            } catch (final IllegalArgumentException exc) {
                Log.w(TAG, "Exception while getting weight", exc);
            }
            try {
                targetWeightKg =
                        getWeightAndConvert(
                            findViewById(R.id.targetWeightEditText),
                            displayUnit,
                            WeightUnit.KILOGRAM,
                            R.string.diet_settings_weight_target_error);
            } catch (final IllegalArgumentException exc) {
                Log.w(TAG, "Exception while getting weight", exc);
            }
        }
        // A null mode is saved as UNKNOWN, which makes the next rebuild decide the mode again.
        outState.putInt(KEY_PAGER_MODE, (pagerMode == null ? PagerMode.UNKNOWN : pagerMode).getValue());
        outState.putInt(KEY_PAGER_INDEX, viewPager == null ? -1 : viewPager.getCurrentItem());
        outState.putLong(KEY_START_DATE, startDate.getTime());
        outState.putDouble(KEY_START_WEIGHT_KG, startWeightKg);
        outState.putDouble(KEY_TARGET_WEIGHT_KG, targetWeightKg);
        outState.putInt(KEY_CALC_BASIC_ENERGY_NEEDS, calculatedBasicEnergyNeeds);
        // The cast holds because variants is created as an ArrayList and is final; ArrayList is
        // Serializable, which a Bundle needs.
        outState.putSerializable(KEY_VARIANTS, (ArrayList<DietVariant>)variants);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the individual targets settings and closes this screen, so the assistant only comes
     * back as a new activity.
     */
    public void pressedBlockedSettingsButton(final View button) {
        final Intent intent = new Intent(this, IndividualDailyTargetsPrefsActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Seeds the picker with the current start date; the activity implements OnDateSetListener, and
     * its onDateSet takes the chosen date.
     */
    public void pressedEditStartDateButton(final View button) {
        final Bundle dialogBundle = new Bundle();
        dialogBundle.putLong("currentDate", startDate.getTime());
        final DatePickerDialogFragment startDateDialog = new DatePickerDialogFragment();
        startDateDialog.setArguments(dialogBundle);
        try {
            startDateDialog.show(getSupportFragmentManager(), Long.toString(1052L));
        } catch (final RuntimeException exc) {
            Log.e(TAG, "Display of dialog failed", exc);
        }
    }

    /**
     * Confirms the settings page. The fields are reset first, so any failed check leaves both
     * weights at -1.0 and the needs at 0. After validation it stores the start weight
     * asynchronously without waiting, computes basic energy needs from the start weight, prunes
     * the old variants, generates new ones and merges back the old ones that differ. Then it
     * notifies listeners and moves to the variants page.
     */
    public void pressedSettingsNextButton() {
        startWeightKg = -1.0;
        targetWeightKg = -1.0;
        calculatedBasicEnergyNeeds = 0;
        final CcnfPreferences ccnfPreferences = getAppContext().getPreferences();
        final UnitSystem unitSystem = ccnfPreferences.getUnitSystem(this);
        final WeightUnit displayUnit;
        if (UnitSystem.METRIC.equals(unitSystem)) {
            displayUnit = WeightUnit.KILOGRAM;
        } else {
            displayUnit = WeightUnit.POUND;
        }
        final double newStartWeightKg;
        final double newTargetWeightKg;
        try {
            newStartWeightKg = getWeightAndConvert(
                    findViewById(R.id.startWeightEditText),
                    displayUnit,
                    WeightUnit.KILOGRAM,
                    R.string.diet_settings_weight_start_error);
            newTargetWeightKg =
                    getWeightAndConvert(
                        findViewById(R.id.targetWeightEditText),
                        displayUnit,
                        WeightUnit.KILOGRAM,
                        R.string.diet_settings_weight_target_error);
        } catch (final IllegalArgumentException exc) {
            // The exception message is already the localized error text from getWeightAndConvert.
            if (!isFinishing()) {
                SnackbarManager.show(
                        Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(exc.getMessage())
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true),
                        this);
            }
            return;
        }
        // Example: 80.00 kg and 80.04 kg are treated as the same weight and refused as a target.
        if (Math.abs(newStartWeightKg - newTargetWeightKg) < 0.05) {
            SnackbarManager.show(
                    Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.diet_settings_weight_target_error)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    this);
            return;
        }
        if (newStartWeightKg <= 0) {
            SnackbarManager.show(
                    Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.diet_settings_weight_start_error)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    this);
            return;
        }
        if (newTargetWeightKg <= 0) {
            SnackbarManager.show(
                    Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.diet_settings_weight_target_error)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    this);
            return;
        }
        startWeightKg = newStartWeightKg;
        targetWeightKg = newTargetWeightKg;
        // Writes to the weight log in the background; the variant calculation below does not
        // depend on its result.
        storeStartWeightInDb();
        final ReferenceCriteriaTable basicEnergeNeedsCalculator =
                new ReferenceCriteriaTable(
                    this, startWeightKg, 0.0, false, ccnfPreferences);
        // Adding 0.8 before truncation rounds up from a fraction of 0.2: 1999.3 gives 2000, while
        // 1999.1 gives 1999.
        calculatedBasicEnergyNeeds = (int) (basicEnergeNeedsCalculator.getEnergy() + 0.8);
        // Must run before the list is replaced: it updates and prunes the old variants against the
        // new needs, and what remains becomes oldVariants.
        updateExistingVariants();
        final double proposedWeightDiffKg = targetWeightKg - startWeightKg;
        final List<DietVariant> oldVariants = new ArrayList<>(variants);
        variants.clear();
        variants.addAll(DietAssiCalculator.generateVariants(unitSystem, proposedWeightDiffKg, calculatedBasicEnergyNeeds, startDate));

        // Reinsert old variants that are not similar to any of the new variants
        for (int oldVariantIndex = oldVariants.size() - 1; oldVariantIndex >= 0; --oldVariantIndex) {
            final DietVariant oldVariant = oldVariants.get(oldVariantIndex);
            final int oldKcalDiff = Math.abs(oldVariant.getKcalDiff());
            boolean insertNewVariant = true;
            for (final DietVariant variant : variants) {
                final int newKcalDiff = Math.abs(variant.getKcalDiff());
                if (
                        (newKcalDiff - 50 < oldKcalDiff) &&
                        (newKcalDiff + 50 > oldKcalDiff) ) {
                    insertNewVariant = false;
                    break;
                }
            }
            if (insertNewVariant) {
                variants.add(0, oldVariant);
            }
        }
        fireDataChangedEvent();
        // Steps.VARIANTS gives the page index within the wizard adapter.
        viewPager.setCurrentItem(Steps.VARIANTS.getIndex());
    }

    /**
     * Asks for confirmation; the answer arrives in onClick under caller key 1051, the same value
     * used as the fragment tag.
     */
    public void pressedStatusCancelButton() {
        final Bundle dialogBundle = new Bundle();
        dialogBundle.putLong("callerKey", 1051L);
        dialogBundle.putString(
                "titleString",
                getString(org.calnenia.android.common.R.string.common_cancel));
        dialogBundle.putString(
                "messageString",
                getString(R.string.diet_status_cancel_question));
        final AlertYesNoDialogFragment cancelDietDialog = new AlertYesNoDialogFragment();
        cancelDietDialog.setArguments(dialogBundle);
        try {
            cancelDietDialog.show(
                    getSupportFragmentManager(), Long.toString(1051L));
        } catch (final RuntimeException exc) {
            Log.e(TAG, "Display of dialog failed", exc);
        }
    }

    /**
     * Loads today's event and reopens the wizard from it. startDate, target weight and a single
     * variant with the event's basic needs and target date are taken over. The start weight and
     * the computed needs are reset to -1, so the settings page has to be confirmed again before
     * new variants are computed.
     */
    public void pressedStatusEditButton() {
        final IDataAccessCallback<EventDietAssistant> eventLoadCallback =
                new IDataAccessCallback<EventDietAssistant>() {
            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }
            @Override
            public void onCancelled() {
                // ignore
            }
            @Override
            public void onSuccess(final EventDietAssistant event) {
                if (event == null) {
                    Log.e(TAG, "No event to edit found");
                    return;
                }
                final DateNoTime targetDate = event.getTargetDate();
                if (targetDate == null) {
                    Log.e(TAG, "Event to edit has no target date");
                    return;
                }
                startDate = event.getDate();
                startWeightKg = -1.0;
                targetWeightKg = event.getTargetWeightKg();
                calculatedBasicEnergyNeeds = -1;
                final DietVariant variant = new DietVariant();
                variant.setBasicEnergyNeeds(event.getBasicEnergyNeeds());
                variant.setRecommendation(DietVariantRecommendation.NONE);
                variant.setSelected(false);
                variant.setTargetDate(targetDate);
                variants.clear();
                variants.add(variant);
                initViewPager(PagerMode.WIZARD);
            }
        };
        DietAssistantEvents.loadAssistantEventForActivity(
                this, new DateNoTime(), eventLoadCallback);
    }

    public void pressedTipsOkButton() {
        finish();
    }

    /**
     * Adds a user-defined variant from the spinner mode and number. The number is in the user's
     * energy unit: position 0 is the absolute daily energy, 1 is basic needs minus the number, and
     * 2 is basic needs plus the number. Any other position does nothing. The result is converted
     * to kcal and checked against the absolute minimum and the direction of the weight goal before
     * generateVariant builds the variant.
     */
    public void pressedVariantsAddButton(final View button) {
        final Spinner spinner = findViewById(R.id.newProposalSpinner);
        final LocalizedNumberDecimalEditText editText =
                findViewById(R.id.newProposalEditText);
        if ((spinner == null) || (editText == null)) {
            return;
        }
        final double rawNum;
        try {
            rawNum = editText.getTextAsDouble();
        } catch (final NumberFormatException exc) {
            SnackbarManager.show(
                    Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.diet_variants_new_error_invalid)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    this);
            return;
        }
        if (rawNum <= 0) {
            SnackbarManager.show(
                    Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.diet_variants_new_error_invalid)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    this);
            return;
        }
        // The number is in the preferred energy unit, so the basic needs are converted to it.
        final double basicEnergyNeeds = UnitConverter.convertEnergy(
                calculatedBasicEnergyNeeds,
                EnergyUnit.KCAL,
                getAppContext().getPreferences().getEnergyUnit(this));
        final double rawEnergy;
        switch (spinner.getSelectedItemPosition()) {
        case 0:
            rawEnergy = rawNum;
            break;
        case 1:
            // Example with kcal as the unit: basic needs of 2000 and an entered 500 give 1500
            // kcal.
            rawEnergy = basicEnergyNeeds - rawNum;
            break;
        case 2:
            rawEnergy = basicEnergyNeeds + rawNum;
            break;
        default:
            return;
        }
        final double energyKcal = UnitConverter.convertEnergy(
                rawEnergy,
                getAppContext().getPreferences().getEnergyUnit(this),
                EnergyUnit.KCAL);
        if (energyKcal < DietAssiCalculator.ABSOLUTE_MINIMUM_ENERGY_NEEDS) {
            SnackbarManager.show(
                    Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.diet_variants_new_error_toosmall)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    this);
            return;
        }
        final double weigthDiffKg = targetWeightKg - startWeightKg;
        // Losing weight allows at most the basic needs and gaining weight at least the basic
        // needs; an equal start and target weight skips both checks.
        if (weigthDiffKg < 0.0) {
            if (energyKcal > calculatedBasicEnergyNeeds) {
                SnackbarManager.show(
                        Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.diet_variants_new_error_toohigh)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true),
                        this);
                return;
            }
        } else if (weigthDiffKg > 0.0) {
            if (energyKcal < calculatedBasicEnergyNeeds) {
                SnackbarManager.show(
                        Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.diet_variants_new_error_toosmall)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true),
                        this);
                return;
            }
        }
        final DietVariant variant =
                DietAssiCalculator.generateVariant(
                    weigthDiffKg,
                    (int) (energyKcal + 0.5),
                    calculatedBasicEnergyNeeds,
                    startDate);
        if (variant == null) {
            SnackbarManager.show(
                    Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.diet_variants_new_error_invalid)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    this);
            return;
        }
        // The field is cleared, and the new variant goes to the front as the only selected one.
        editText.setText("");
        variants.add(0, variant);
        unselectAllVariants();
        selectVariant(0);
        fireDataChangedEvent();
    }

    /**
     * Activates the first selected variant; with none selected nothing happens, and with no target
     * weight the screen just closes. Individual daily targets are cleared first because the
     * assistant replaces them. The latest diet assistant event then decides the write: a later
     * event leads to deleting events since startDate and inserting, and a reusable event is
     * updated in place. Any other case inserts.
     */
    public void pressedVariantsNextButton() {
        int selectedVariantIndex = -1;
        for (int variantIndex = 0; variantIndex < variants.size(); ++variantIndex) {
            if (variants.get(variantIndex).isSelected()) {
                selectedVariantIndex = variantIndex;
                break;
            }
        }
        if (selectedVariantIndex < 0) {
            return;
        }

        if (targetWeightKg <= 0.0) {
            finish();
            return;
        }

        final CcnfPreferences preferences = getAppContext().getPreferences();
        final IndividualDailyTargets individualTargets =
                new IndividualDailyTargets(this, preferences);
        if (individualTargets.hasIndividualTargets()) {
            individualTargets.clearAndSave(this, preferences);
        }

        final DietVariant selectedVariant = variants.get(selectedVariantIndex);
        final EventDietAssistant event = new EventDietAssistant();
        event.setType(EventTypes.DIET_ASSISTANT);
        event.setDate(startDate);
        event.setRunState(DietAssistantRunStates.ACTIVE_REGULAR);
        event.setTargetWeightKg(targetWeightKg);
        event.setTargetDate(selectedVariant.getTargetDate());
        event.setBasicEnergyNeeds(selectedVariant.getBasicEnergyNeeds());
        final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
        dataAccess.getLatestEvent(
                DietAssiActivity.this,
                new IDataAccessCallback<Event>() {
                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }
                    @Override
                    public void onCancelled() {
                        // ignore
                    }
                    @Override
                    public void onSuccess(final Event oldEvent) {
                        final boolean firstDeleteEvents;
                        final boolean isEdit;
                        // Example: a start date set back before the latest event's date first
                        // removes the diet assistant events from startDate on, so the new event
                        // becomes the latest.
                        if ((oldEvent != null) && oldEvent.getDate().after(startDate)) {
                            // the latest event lies after the new start date: delete the events first
                            firstDeleteEvents = true;
                            isEdit = false;
                        } else if (oldEvent != null) {
                            if (EventTypes.DIET_ASSISTANT.equals(oldEvent.getType()) &&
                                    (oldEvent instanceof EventDietAssistant)) {
                                final DietAssistantRunStates oldRunstate =
                                        ((EventDietAssistant) oldEvent).getRunState();
                                // A running event, or an inactive one dated today, is reused by id
                                // instead of adding another event.
                                isEdit =
                                        DietAssistantRunStates.ACTIVE_REGULAR.equals(oldRunstate) ||
                                        DietAssistantRunStates.ACTIVE_FOREVER.equals(oldRunstate) ||
                                        (DietAssistantRunStates.INACTIVE.equals(oldRunstate) &&
                                        DateUtil.isToday(oldEvent.getDate()));
                            } else {
                                isEdit = false;
                            }
                            firstDeleteEvents = false;
                        } else {
                            firstDeleteEvents = false;
                            isEdit = false;
                        }
                        final IDataAccessCallback<Integer> postDeleteCallback =
                                new IDataAccessCallback<Integer>() {
                            @Override
                            public void onFailure(final IDataAccessError error) {
                                handleDataAccessError(error);
                            }
                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }
                            @Override
                            public void onCancelled() {
                                // ignore
                            }
                            @Override
                            public void onSuccess(final Integer data) {
                                // Shared by both paths: it runs after the deletion or is called
                                // directly, then updates the reusable event or inserts a new one.
                                if (isEdit) {
                                    final IDataAccessCallback<Void> updateCallback =
                                            new IDataAccessCallback<Void>() {
                                        @Override
                                        public void onFailure(final IDataAccessError error) {
                                            handleDataAccessError(error);
                                        }
                                        @Override
                                        public boolean callOnSuccessFromUiThread() {
                                            return true;
                                        }
                                        @Override
                                        public void onCancelled() {
                                            // ignore
                                        }
                                        @Override
                                        public void onSuccess(final Void nothing) {
                                            finishActivation();
                                        }
                                    };
                                    event.setId(oldEvent.getId());
                                    dataAccess.updateEvent(
                                            DietAssiActivity.this, updateCallback, event);
                                } else {
                                    final IDataAccessCallback<Long> insertCallback =
                                            new IDataAccessCallback<Long>() {
                                        @Override
                                        public void onSuccess(final Long eventId) {
                                            finishActivation();
                                        }
                                        @Override
                                        public void onFailure(final IDataAccessError error) {
                                            handleDataAccessError(error);
                                        }
                                        @Override
                                        public boolean callOnSuccessFromUiThread() {
                                            return true;
                                        }
                                        @Override
                                        public void onCancelled() {
                                            // ignore
                                        }
                                    };
                                    event.setId(0L);
                                    dataAccess.insertEvent(
                                            DietAssiActivity.this, insertCallback, event);
                                }
                            }
                            // Runs on the UI thread once the event is stored: a toast unless
                            // closing, listener notification, a jump to the tips page, a widget
                            // refresh and hiding the keyboard of the proposal field.
                            void finishActivation() {
                                if (!isFinishing()) {
                                    Toast.makeText(DietAssiActivity.this,
                                                    R.string.diet_variants_activate_toast,
                                                    Toast.LENGTH_SHORT).show();
                                }
                                fireDataChangedEvent();
                                viewPager.setCurrentItem(Steps.TIPS.getIndex());
                                final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
                                dataAccess.updateWidgets(
                                        getApplication(),
                                        DietAssiActivity.this,
                                        DietAssiActivity.this.getAppContext());
                                final LocalizedNumberDecimalEditText editText =
                                        findViewById(R.id.newProposalEditText);
                                if (editText != null) {
                                    KeyboardUtil.INSTANCE.hideKeyboard(DietAssiActivity.this, editText);
                                }
                            }
                        };
                        if (firstDeleteEvents) {
                            EventUtil.INSTANCE.deleteEventsSince(
                                    DietAssiActivity.this,
                                    dataAccess,
                                    startDate,
                                    EventTypes.DIET_ASSISTANT,
                                    postDeleteCallback);
                        } else {
                            // With nothing to delete the save step is started directly with a
                            // count of 0, so both paths share one callback.
                            postDeleteCallback.onSuccess(0);
                        }
                    }
                },
                EventTypes.DIET_ASSISTANT);
    }

    /**
     * Null is ignored; registered fragments are removed from the fragment manager on the next
     * pager rebuild.
     */
    public void registerFragment(final Fragment fragment) {
        if (fragment != null) {
            fragments.add(fragment);
        }
    }

    public void removeDataChangeListener(final IDataChangeListener dataChangeListener)
    {
        dataChangeListenerManager.removeListener(dataChangeListener);
    }

    /**
     * Indices out of range are ignored, and other selections are left alone, so callers clear them
     * first with unselectAllVariants.
     */
    @Override
    public void selectVariant(final int variantIndex) {
        if ((variantIndex >= 0) && (variantIndex < variants.size())) {
            variants.get(variantIndex).setSelected(true);
        }
    }

    @Override
    protected boolean supportsBannerAds() {
        return true;
    }

    @Override
    public void unselectAllVariants() {
        for (final DietVariant variant : variants) {
            variant.setSelected(false);
        }
    }

    /**
     * Wizard adapter: one page per Steps constant, with each position mapped through
     * getStepForIndex to its fragment.
     */
    private static class SectionsStateAdapter extends FragmentStateAdapter {

        SectionsStateAdapter(final FragmentActivity fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(final int position) {
            final Steps step = Steps.getStepForIndex(position);
            if (step == null) {
                throw new IllegalArgumentException("position is invalid: " + position);
            }
            switch (step) {
                case SETTINGS: {
                    return new DietAssiSettingsFragment();
                }
                case VARIANTS: {
                    return new DietAssiVariantsFragment();
                }
                case TIPS: {
                    return new DietAssiTipsFragment();
                }
                // Reached only if Steps gains a constant without a case here.
                default: throw new IncompatibleClassChangeError();
            }
        }

        @Override
        public final int getItemCount() {
            // The page count is the number of steps, so step indices must run without gaps from 0.
            return Steps.values().length;
        }

    }

    /**
     * Single-page adapter for a running diet; it is also the placeholder that onCreate installs.
     */
    private static class StatusSectionStateAdapter extends FragmentStateAdapter {

        StatusSectionStateAdapter(final FragmentActivity fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(final int position) {
            return new DietAssiStatusFragment();
        }

        @Override
        public final int getItemCount() {
            return 1;
        }

    }

    /**
     * Single-page adapter for the mode where individual daily targets block the assistant.
     */
    private static class BlockedSectionStateAdapter extends FragmentStateAdapter {

        BlockedSectionStateAdapter(final FragmentActivity fm) {
            super(fm);
        }

        @Override
        public Fragment createFragment(final int position) {
            return new DietAssiBlockedFragment();
        }

        @Override
        public final int getItemCount() {
            return 1;
        }

    }

    /**
     * Wizard steps whose indices are the pager positions used by createFragment and by
     * setCurrentItem in pressedSettingsNextButton and finishActivation.
     */
    enum Steps {

        SETTINGS(0), VARIANTS(1), TIPS(2);

        private final int index;

        Steps(final int index)
        {
            this.index = index;
        }

        /**
         * Returns null for an unknown index, which createFragment turns into an
         * IllegalArgumentException.
         */
        public static Steps getStepForIndex(final int index) {

            for (final Steps step : Steps.values()) {
                if (step.getIndex() == index) {
                    return step;
                }
            }
            return null;
        }

        public int getIndex() {
            return index;
        }

    }

    /**
     * Fragments implementing this are told by cleanAllFragments to drop their menu provider before
     * they are removed.
     */
    public interface IMenuProviderFragment {
        void removeMenuProvider();
    }

}
