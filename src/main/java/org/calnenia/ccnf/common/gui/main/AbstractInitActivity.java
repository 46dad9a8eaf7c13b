/*
 * Runs the app's first-run and startup flow. On creation it records crash-report properties, runs
 * version migrations, starts periodic background checks and schedules delayed uploads. On each
 * resume it either sends the user to the terms screen or loads the database and the latest body
 * weight, then builds a pager with one page per configured step. Button handlers on the step pages
 * store the user's input in preferences or the database and call switchToNextStep, which finds the
 * next required step and posts its index, or -1 when none remains, to initHandler. The weight,
 * target weight, energy needs and diet variants collected across steps live in instance fields,
 * while a static init thread and a single-permit semaphore are shared by all instances and are
 * attached in onResume and detached in onStop or on Back.
 */
package org.calnenia.ccnf.common.gui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import net.simonvt.numberpicker.NumberPicker;

import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.net.CheckNewVersionHandler;
import org.calnenia.android.common.net.CheckNewVersionThread;
import org.calnenia.android.common.net.FeatureFlag;
import org.calnenia.android.common.net.FeatureFlagConfigHandler;
import org.calnenia.android.common.net.FeatureFlagConfigThread;
import org.calnenia.android.common.net.NetworkUtil;
import org.calnenia.android.common.net.RemoteNotificationHandler;
import org.calnenia.android.common.net.RemoteNotificationThread;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.android.common.util.CrashlyticsUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.VersionNumber;
import org.calnenia.android.common.util.VersionNumberParser;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.diet.DietAssiCalculator;
import org.calnenia.ccnf.common.gui.diet.DietVariant;
import org.calnenia.ccnf.common.gui.diet.IDietVariantsProvider;
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.LengthUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Gender;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.billing.SubscriptionRenewalScheduler;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.calnenia.ccnf.common.logic.prefs.FeatureFlags;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyTargets;

import app.bravovan.FoodUploader;
import app.bravovan.LicenseUploader;
import app.util.GooglePlayServiceUtil;

import energy2.ReferenceCriteriaTable;

import app.dataload.RecipeUtil;
import app.dataload.UnitConverter;

import ui.DatePicker;

import sections.SectionVisibility;

/**
 * Subclasses supply the step configuration and the URLs of the update, feature flag and remote
 * notification files. The activity itself is the IDietVariantsProvider that step pages use to read
 * and select diet variants.
 */
public abstract class AbstractInitActivity extends AbstractDbAccessingActivity implements IDietVariantsProvider {

    private static final String TAG = "AbstractInitActivity";

    /**
     * Minimum number of days between two remote notification checks. A check runs when the day
     * difference since the last check is at least this value.
     */
    static final int REMOTE_NOTIFICATION_RELOAD_FREQ = 3;
    /**
     * Minimum number of days between two app update checks, compared in the same way.
     */
    static final int APP_VERSIONS_RELOAD_FREQ = 3;
    /**
     * Minimum number of days between two feature flag configuration checks.
     */
    static final int FEATURE_FLAG_CONFIG_RELOAD_FREQ = 2;

    private static final int UNUSED_LICENSE1 = org.calnenia.android.common.R.raw.license_apache2_0;
    private static final int UNUSED_LICENSE4 = org.calnenia.android.common.R.raw.license_cc_attr_4_int;
    private static final int UNUSED_LICENSE5 = org.calnenia.android.common.R.raw.license_material_design_icons_readme;
    private static final int UNUSED_LICENSE6 = org.calnenia.android.common.R.raw.license_preferencefragment;
    private static final int UNUSED_LICENSE7 = R.raw.license_sqlcipher_ce;
    private static final int UNUSED_STRING1 = R.string.changelog_release;
    private static final int UNUSED_STRING2 = R.string.main_navdrawer_homepage_url;
    private static final int UNUSED_STRING3 = R.string.server_client_id;
    private static final int UNUSED_STRING4 = R.string.add_new_food_basic_values_option_more_basic_values;
    private static final int UNUSED_STRING5 = R.string.billing_current_prefix;
    private static final int UNUSED_STRING6 = R.string.billing_current_lifetime;
    private static final int UNUSED_STRING7 = R.string.billing_license_ending_regular_text;
    private static final int UNUSED_STRING8 = R.string.billing_license_ending_regular_ticker;
    private static final int UNUSED_STRING9 = R.string.billing_license_ending_big_line1;
    private static final int UNUSED_STRING10 = R.string.billing_license_ending_big_line2;
    private static final int UNUSED_STRING11 = R.string.billing_license_ending_big_summary;
    private static final int UNUSED_STRING12 = R.string.meal_defaultconfig_snacks;
    private static final int UNUSED_CAT_DRAWABLE1 = R.drawable.cat_bakery_products_color;
    private static final int UNUSED_CAT_DRAWABLE2 = R.drawable.cat_bakery_products_gray;
    private static final int UNUSED_CAT_DRAWABLE3 = R.drawable.cat_bread_toppings_color;
    private static final int UNUSED_CAT_DRAWABLE4 = R.drawable.cat_bread_toppings_gray;
    private static final int UNUSED_CAT_DRAWABLE5 = R.drawable.cat_vegetables_color;
    private static final int UNUSED_CAT_DRAWABLE6 = R.drawable.cat_vegetables_gray;
    private static final int UNUSED_CAT_DRAWABLE7 = R.drawable.cat_fruits_color;
    private static final int UNUSED_CAT_DRAWABLE8 = R.drawable.cat_fruits_gray;
    private static final int UNUSED_CAT_DRAWABLE9 = R.drawable.cat_meat_products_color;
    private static final int UNUSED_CAT_DRAWABLE10 = R.drawable.cat_meat_products_gray;
    private static final int UNUSED_CAT_DRAWABLE11 = R.drawable.cat_fish_seafood_color;
    private static final int UNUSED_CAT_DRAWABLE12 = R.drawable.cat_fish_seafood_gray;
    private static final int UNUSED_CAT_DRAWABLE13 = R.drawable.cat_milk_products_color;
    private static final int UNUSED_CAT_DRAWABLE14 = R.drawable.cat_milk_products_gray;
    private static final int UNUSED_CAT_DRAWABLE15 = R.drawable.cat_sweets_desserts_color;
    private static final int UNUSED_CAT_DRAWABLE16 = R.drawable.cat_sweets_desserts_gray;
    private static final int UNUSED_CAT_DRAWABLE17 = R.drawable.cat_others_color;
    private static final int UNUSED_CAT_DRAWABLE18 = R.drawable.cat_others_gray;
    private static final int UNUSED_CAT_DRAWABLE19 = R.drawable.cat_drinks_color;
    private static final int UNUSED_CAT_DRAWABLE20 = R.drawable.cat_drinks_gray;
    private static final int UNUSED_CAT_DRAWABLE21 = R.drawable.cat_dishes_color;
    private static final int UNUSED_CAT_DRAWABLE22 = R.drawable.cat_dishes_gray;
    private static final int UNUSED_CAT_DRAWABLE23 = R.drawable.cat_fast_food_color;
    private static final int UNUSED_CAT_DRAWABLE24 = R.drawable.cat_fast_food_gray;
    private static final int UNUSED_SPORT_DRAWABLE01 = R.drawable.sport_01_berg;
    private static final int UNUSED_SPORT_DRAWABLE02 = R.drawable.sport_02_jagen;
    private static final int UNUSED_SPORT_DRAWABLE03 = R.drawable.sport_03_geraete;
    private static final int UNUSED_SPORT_DRAWABLE04 = R.drawable.sport_04_kampf;
    private static final int UNUSED_SPORT_DRAWABLE05 = R.drawable.sport_05_laufen;
    private static final int UNUSED_SPORT_DRAWABLE06 = R.drawable.sport_06_leicht;
    private static final int UNUSED_SPORT_DRAWABLE07 = R.drawable.sport_07_pferd;
    private static final int UNUSED_SPORT_DRAWABLE08 = R.drawable.sport_08_praezis;
    private static final int UNUSED_SPORT_DRAWABLE09 = R.drawable.sport_09_rad;
    private static final int UNUSED_SPORT_DRAWABLE10 = R.drawable.sport_10_schlag;
    private static final int UNUSED_SPORT_DRAWABLE11 = R.drawable.sport_11_tanzen;
    private static final int UNUSED_SPORT_DRAWABLE12 = R.drawable.sport_12_tor;
    private static final int UNUSED_SPORT_DRAWABLE13 = R.drawable.sport_13_verschiedenes;
    private static final int UNUSED_SPORT_DRAWABLE14 = R.drawable.sport_14_wasser;
    private static final int UNUSED_SPORT_DRAWABLE15 = R.drawable.sport_15_ski;
    private static final int UNUSED_SPORT_DRAWABLE16 = R.drawable.sport_17_garten;
    private static final int UNUSED_SPORT_DRAWABLE17 = R.drawable.sport_18_haus;
    private static final int UNUSED_SPORT_DRAWABLE18 = R.drawable.sport_19_musik;
    private static final int UNUSED_SPORT_DRAWABLE19 = R.drawable.sport_20_verschiedenes;
    private static final int UNUSED_SPORT_DRAWABLE20 = R.drawable.sport_21_familie;

    /**
     * Weight in kilograms entered in the weight step of this session. It stays at -1 until that
     * step reads a positive value, and the desired-weight step treats any value of zero or less as
     * no weight entered.
     */
    private double currentWeightKg = -1.0d;
    /**
     * Target weight in kilograms from the desired-weight step. pressedDietVariantsNextButton
     * creates a diet assistant event only when this is above zero.
     */
    private double targetWeightKg = -1.0d;
    /**
     * Energy needs taken from the reference table in the desired-weight step, -1 until computed.
     * The value is passed to DietAssiCalculator to build the variants.
     */
    private int calculatedBasicEnergyNeeds = -1;
    /**
     * Diet variants offered in the variants step. The desired-weight step clears and refills this
     * same list object, so anyone holding the list from getVariants sees the new content, and the
     * selection state lives on each DietVariant.
     */
    private final List<DietVariant> variants = new ArrayList<DietVariant>();

    /**
     * One permit, non-fair, static like initThread, so a thread started by one activity instance
     * is coordinated by later instances. Callers drain it to zero before detaching or replacing
     * the thread and release a permit afterwards.
     */
    protected static final Semaphore SEMAPHORE = new Semaphore(1, false);

    /**
     * Static, so a thread still running from an earlier activity instance can be re-attached in
     * startOrRestartInitThread instead of a second thread being started.
     */
    private static InitThread initThread;

    /**
     * True when the latest body weight lookup in onResume returned a weight. The value feeds both
     * the building of the step configuration and every isStepRequired check in switchToNextStep.
     */
    protected boolean weightAvailable;

    /**
     * Delivers an event to one IDataChangeListener by calling dataChanged; any context arguments
     * of the event are ignored.
     */
    private static final class DataChangeListenerManager extends AbstractListenerManager<IDataChangeListener> {

        @Override
        public void fireEvent(final IDataChangeListener listener, final Object... context) {
            listener.dataChanged();
        }

    }

    /**
     * Gives the ViewPager2 one fragment per configured step, with the page count taken from the
     * step configuration.
     */
    private static class SectionsStateAdapter extends FragmentStateAdapter {
        private final IInitStepsConfiguration initStepsConfig;

        SectionsStateAdapter(final FragmentActivity fragmentActivity, final IInitStepsConfiguration initStepsConfig) {
            super(fragmentActivity);
            this.initStepsConfig = initStepsConfig;
        }

        @NonNull
        @Override
        public Fragment createFragment(final int position) {
            final IInitStep step = this.initStepsConfig.getStep(position);
            // A position the configuration has no step for is reported as an
            // IllegalArgumentException, because createFragment may not return null.
            if (step == null) {
                throw new IllegalArgumentException("position is invalid: " + position);
            }
            // getFragment declares the reflective instantiation exceptions; they are wrapped
            // unchecked because createFragment cannot declare checked exceptions.
            try {
                return step.getFragment();
            } catch (IllegalAccessException | InstantiationException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Final, so the page count always matches the configuration's step count.
         */
        @Override
        public final int getItemCount() {
            return this.initStepsConfig.getNumberOfSteps();
        }

    }

    /**
     * Receives step messages whose what is a step index, or -1 when no step remains. It stays null
     * until onResume has built the pager, which switchToNextStep waits for.
     */
    protected Handler initHandler;

    /**
     * Cleared in onDestroy, so events fired later reach no listener.
     */
    private final AbstractListenerManager<IDataChangeListener> dataChangeListenerManager = new DataChangeListenerManager();

    /**
     * Rebuilt on each resume from the weight and individual-target state. It is null before the
     * first build, which performFinalChecks tests for.
     */
    protected IInitStepsConfiguration initStepsConfig;

    /**
     * Reads initStepsConfig, so it must be called after the configuration has been built, as
     * onResume does.
     */
    protected Handler createThreadHandler(@NonNull final Class<? extends Activity> mainActivityClass, @NonNull final IInterstitialCleaner interstitialCleaner) {
        return new InitHandler(this, MainActivity.class, interstitialCleaner, this.initStepsConfig);
    }

    /**
     * Handed to the init handler; onResume passes a lambda that calls clearInterstitials on this
     * activity.
     */
    public interface IInterstitialCleaner {
        void clearInterstitial();
    }

    /**
     * Constructor.
     */
    public AbstractInitActivity() {
        super();
    }

    /**
     * Calls dataChanged on each registered listener. It is used after the weight, the variants or
     * the diet assistant event change.
     */
    protected final void fireDataChangedEvent() {
        this.dataChangeListenerManager.fireEvent();
    }

    /**
     * Adds a data change listener.
     *
     * @param dataChangeListener
     *            the data change listener
     */
    public void addDataChangeListener(final IDataChangeListener dataChangeListener) {
        // A listener stays registered until removeDataChangeListener or onDestroy removes it.
        this.dataChangeListenerManager.addListener(dataChangeListener);
    }

    /**
     * Called from onResume once the latest weight is known. The two flags tell whether a body
     * weight exists and whether individual daily targets are set, so a subclass can leave out
     * steps that do not apply.
     */
    protected abstract IInitStepsConfiguration createInitStepsConfig(boolean weightAvailable2, boolean hasIndividualDailyTargets);

    /**
     * Returning null skips the feature flag configuration check in onCreate.
     */
    protected abstract String getFeatureFlagConfigFileUrlString();

    /**
     * Returning null skips the remote notification check in onCreate.
     */
    protected abstract String getRemoteNotificationFileUrlString();

    /**
     * Returning null skips the app update check in onCreate.
     */
    protected abstract String getUpdateFileUrlString();

    /**
     * Having no ad unit, together with supportsBannerAds returning false, keeps ads off the init
     * screen.
     */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * Returns -1 until the desired-weight step has computed a value.
     */
    public int getCalculatedBasicEnergyNeeds() {
        return this.calculatedBasicEnergyNeeds;
    }

    /**
     * Required by IDietVariantsProvider; the activity itself serves as the context.
     */
    @Override
    public Context getContext() {
        return this;
    }

    public double getCurrentWeightKg() {
        return this.currentWeightKg;
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    public double getTargetWeightKg() {
        return this.targetWeightKg;
    }

    /**
     * Returns the live list, not a copy, so callers see later refills and selection changes.
     */
    public List<DietVariant> getVariants() {
        return this.variants;
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    /**
     * The init screen has no navigation drawer rows or counters to update, so both drawer hooks do
     * nothing.
     */
    @Override
    protected void updateEnableStateNavDrawerRows() {
    }

    @Override
    protected void updateNavDrawerCounters() {
    }

    /**
     * Advances to the next required step after the current pager page.
     */
    protected final void switchToNextStep() {
        switchToNextStep(0);
    }

    /**
     * The search starts at the current page plus one plus stepOffset. An offset of 1 therefore
     * passes over the following page without checking it, and an offset of 2 passes over two
     * pages.
     */
    protected final void switchToNextStep(int stepOffset) {
        // Button handlers can run before onResume's asynchronous setup has created initHandler, so
        // the loop polls for it and stops early if the activity is finishing.
        int waitingCount = 0;
        while (this.initHandler == null) {
            // Wait until the init handler has been created
            if (this.isFinishing()) {
                return;
            }
            waitingCount++;
            // Each pass without a handler increments waitingCount and sleeps ten seconds. The
            // seventh check sees 7 > 6 and exits the app after six sleeps.
            if (waitingCount > 6) {
                // Give up after about 60 seconds
                Util.exitApp();
                return;
            }
            try {
                Thread.sleep(10000);
            } catch (final InterruptedException e) {
                // just continue
            }
        }
        final ViewPager2 pager = (ViewPager2) findViewById(R.id.pager);
        // Without a pager view no step can be looked up, so the call does nothing.
        if (pager != null) {
            // Created once per call; its hasIndividualTargets result is passed to every
            // isStepRequired check in the loop.
            final IndividualDailyTargets indiTargets = new IndividualDailyTargets(this, getAppContext().getPreferences());
            int nextStepIndex = pager.getCurrentItem() + 1 + stepOffset;
            boolean nextStepFound = false;
            // Example: on page 3 with offset 0 the loop starts at 4. If step 4 is not required for
            // this user it tries 5, and if getStep(5) is null it posts -1, meaning all steps are
            // done.
            do {
                final IInitStep nextStep = this.initStepsConfig.getStep(nextStepIndex);
                if (nextStep == null) {
                    // -1 is the same message onResume sends when the configuration needs no user
                    // input.
                    this.initHandler.sendMessage(this.initHandler.obtainMessage(-1, 0, 0));
                    nextStepFound = true;
                } else if (this.initStepsConfig.isStepRequired(this, getAppContext(), nextStep, this.weightAvailable, indiTargets.hasIndividualTargets())) {
                    this.initHandler.sendMessage(this.initHandler.obtainMessage(nextStepIndex, 0, 0));
                    nextStepFound = true;
                } else {
                    nextStepIndex++;
                }
            } while (!nextStepFound);
        }
    }

    /**
     * Attaches the app version, edition, OS display language, app locale and app store as
     * crash-report properties. A missing package or a null versionName leaves the version as N/A.
     */
    protected void configureCrashReporting() {
        String appVersion = "N/A";
        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo.versionName != null) {
                appVersion = pInfo.versionName;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // Will use as value "N/A" in this case
        }
        final CcnfEdition edition = getAppContext().getEdition();
        final Map<String, String> hints = new HashMap<>();
        hints.put("appVersion", appVersion);
        hints.put("edition", edition.name());
        // Both the OS display locale and the app's own locale are recorded, since the app locale
        // is read separately through AppLocale.
        hints.put("osLanguage", LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY).toString());
        hints.put("appLocale", AppLocale.getCurrentLocale(getAppContext()).toString());
        hints.put("appStore", getAppContext().getCurrentAppStore(this).getName(this));
        // Only the FULL and PURINE editions add a data version property; other editions leave the
        // key out.
        if (CcnfEdition.FULL.equals(edition)) {
            hints.put("dbVersionData", String.valueOf(251220));
        } else if (CcnfEdition.PURINE.equals(edition)) {
            hints.put("dbVersionData", String.valueOf(251025));
        }
        CrashlyticsUtil.INSTANCE.setProperties(hints);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Runs before crash reporting and every app-context call below.
        CalneNiaStaticApplication.getInstance(getApplication(), AbstractInitActivity.this);
        configureCrashReporting();
        CrashlyticsUtil.INSTANCE.disableCrashlyticsForFaultyDevices();

        final ICcnfAppContext appContext = getAppContext();
        appContext.initLocalizedStrings(getApplication());

        // check if this device can perform all the actions needed for the app
        if (!GooglePlayServiceUtil.showErrorDialog(this, appContext)) {
            // When the device check returns false, onCreate returns right after super.onCreate.
            // The activity is then left without layout, migrations, background checks or back
            // handling.
            super.onCreate(savedInstanceState);
            return;
        } else {
            super.onCreate(savedInstanceState);
        }

        setContentView(R.layout.init_activity);

        // At most one of these three flags is true. The migrations, subscription scheduling and
        // uploads below depend on them.
        final boolean isFullEdition = CcnfEdition.FULL.equals(appContext.getEdition());
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(appContext.getEdition());
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(appContext.getEdition());

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The world edition flag is passed along so the title can differ for that edition.
            toolbar.setTitle(appContext.getAppName(this, isWorldEdition));
            setSupportActionBar(toolbar);
        }

        // Ensure that the first launch date has been initialized
        final Date now = new Date();
        // The first launch date is written only once; later launches keep the original date.
        final CcnfPreferences prefs = appContext.getPreferences();
        if (prefs.getFirstAppLaunchDate(this) == null) {
            prefs.setFirstAppLaunchDate(this, now);
        }

        // Check for migrations of the last version
        String newAppVersion = "N/A";
        // Same version lookup as in configureCrashReporting; N/A is stored as the version when it
        // cannot be read.
        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo.versionName != null) {
                newAppVersion = pInfo.versionName;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // Will use as value "N/A" in this case
        }
        // Null on the very first launch. In that case the version is recorded but no migration
        // runs, because both migration blocks require a non-null old version.
        final String oldAppVersion = prefs.getLastUsedAppVersion(this);
        boolean versionEquals = newAppVersion.equals(oldAppVersion);
        // A changed version resets the count of days the last version has been used to zero.
        if (!versionEquals) {
            prefs.setLastUsedAppVersion(this, newAppVersion);
            prefs.setNumberOfDaysLastAppVersionIsUsed(this, 0);
        }
        // Full edition migrations run only on a change from a known earlier version.
        if (isFullEdition && !versionEquals && (oldAppVersion != null)) {
            boolean neededMigrations = false;
            final VersionNumber oldVersionNumber = VersionNumberParser.INSTANCE.parse(oldAppVersion);
            // check if new migrations have to be done
            if ((oldVersionNumber.getMajor() < 9) || ((oldVersionNumber.getMajor() == 9) && (oldVersionNumber.getMinor() == 0))
                    || ((oldVersionNumber.getMajor() == 9) && (oldVersionNumber.getMinor() == 1) && (oldVersionNumber.getBugfix() == 0))) {
                // Reached for any version below 9, any 9.0.x and exactly 9.1.0. For example, 9.1.0
                // needs this migration while 9.1.1 does not.
                neededMigrations = true;
            }
            if (neededMigrations) {
                final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Only an absent key is set to true, so a value the user already chose is kept.
                if (!appPreferences.contains("minutePrecisionOfTrainings")) {
                    final SharedPreferences.Editor appPrefEditor = appPreferences.edit();
                    appPrefEditor.putBoolean("minutePrecisionOfTrainings", true);
                    appPrefEditor.apply();
                }
            }
            // Characters are migrated for any old major version below 10.
            if (oldVersionNumber.getMajor() < 10) {
                appContext.getPreferences().migrateCharacters(this, CharacterEnum.values());
            }
            // Covers every version below 10.1. For example, 10.0.5 runs the repair while 10.1.0
            // does not.
            if ((oldVersionNumber.getMajor() < 10) || ((oldVersionNumber.getMajor() == 10) && (oldVersionNumber.getMinor() < 1))) {
                fixLostConsumptionsAndIngredientDataOfDeletedRecipes();
            }
        }
        if (isPurineEdition && !versionEquals && (oldAppVersion != null)) {
            boolean neededMigrations = false;
            final VersionNumber oldVersionNumber = VersionNumberParser.INSTANCE.parse(oldAppVersion);
            // Purine edition: any old version below 2.1 needs the recipe repair, for example 2.0.3
            // but not 2.1.0.
            if ((oldVersionNumber.getMajor() < 2) || ((oldVersionNumber.getMajor() == 2) && (oldVersionNumber.getMinor() < 1))) {
                neededMigrations = true;
            }
            if (neededMigrations) {
                fixLostConsumptionsAndIngredientDataOfDeletedRecipes();
            }
        }
        if (isPurineEdition) {
            // Runs on every creation in the purine edition, not only after a version change.
            new SubscriptionRenewalScheduler().rescheduleRenewal(this, getApplication(), appContext, false);
        }

        // Check for update (every 3 days)
        final Date lastUpdateCheckDate = prefs.getLastUpdateCheckDate(this);
        final NetworkUtil networkUtil = NetworkUtil.getInstance();
        // isOnline is a Boolean object. Only an explicit FALSE blocks the checks below, so an
        // unknown null state still lets them start.
        final Boolean isOnline = networkUtil.isOnline(this.getApplicationContext());
        // A null date means the check has never run. Otherwise, a last check three days ago gives
        // a difference of 3, which meets APP_VERSIONS_RELOAD_FREQ, so the check runs again. This
        // method only reads the last-check dates.
        if ((lastUpdateCheckDate == null) || (DateUtil.getDateDifferenceInDays(now, lastUpdateCheckDate) >= APP_VERSIONS_RELOAD_FREQ)) {
            // The update check is also gated by the user's preference.
            if (!Boolean.FALSE.equals(isOnline) && prefs.doCheckForAppUpdate(this)) {
                final String updateFileUrlString = getUpdateFileUrlString();
                if (updateFileUrlString != null) {
                    final CheckNewVersionHandler checkNewVersionHandler = new CheckNewVersionHandler(this, appContext);
                    // The download runs on its own thread, which is given the handler and the file
                    // URL.
                    final Thread checkNewVersionThread = new CheckNewVersionThread(checkNewVersionHandler, updateFileUrlString);
                    checkNewVersionThread.start();
                }
            }
        }

        // Check for feature-flag-config file updates (every 2 days)
        final Date lastFeatureFlagConfigUpdateCheckDate = prefs.getLastFeatureFlagConfigCheckDate(this);
        // Same rule with a two-day interval; the feature flag list and the preferences go to the
        // handler.
        if ((lastFeatureFlagConfigUpdateCheckDate == null)
                || (DateUtil.getDateDifferenceInDays(now, lastFeatureFlagConfigUpdateCheckDate) >= FEATURE_FLAG_CONFIG_RELOAD_FREQ)) {
            if (!Boolean.FALSE.equals(isOnline)) {
                final String featureFlagConfigUrlString = getFeatureFlagConfigFileUrlString();
                if (featureFlagConfigUrlString != null) {
                    final List<FeatureFlag<?>> featureFlags = FeatureFlags.getFeatureFlagList();
                    final FeatureFlagConfigHandler checkFeatureFlagsHandler = new FeatureFlagConfigHandler(this, prefs, featureFlags);
                    final Thread checkFeatureFlagsThread = new FeatureFlagConfigThread(checkFeatureFlagsHandler, featureFlagConfigUrlString);
                    checkFeatureFlagsThread.start();
                }
            }
        }

        // Check for remote notifications update (every 3 days)
        final Date lastRemoteNotificationCheckDate = prefs.getLastRemoteNotificationCheckDate(this);
        if ((lastRemoteNotificationCheckDate == null) || (DateUtil.getDateDifferenceInDays(now, lastRemoteNotificationCheckDate) >= REMOTE_NOTIFICATION_RELOAD_FREQ)) {
            if (!Boolean.FALSE.equals(isOnline)) {
                final String remoteNotificationUrlString = getRemoteNotificationFileUrlString();
                if (remoteNotificationUrlString != null) {
                    final AppLocale currLocale = AppLocale.getCurrentLocale(appContext);
                    // The handler also receives the acronym of the current app locale; the
                    // interval is three days.
                    final RemoteNotificationHandler remoteNotificationHandler = new RemoteNotificationHandler(this, appContext, currLocale.getAcronym());
                    final Thread remoteNotificationThread = new RemoteNotificationThread(remoteNotificationHandler, remoteNotificationUrlString);
                    remoteNotificationThread.start();
                }
            }
        }

        // Full and Purine edition: upload pending license tokens
        if ((isFullEdition || isPurineEdition)) {
            final Context context = this.getApplicationContext();
            // Runs after two seconds on the Timer's background thread, so onCreate does not wait
            // for the upload.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    new LicenseUploader().uploadPendingLicenseTokens(context, appContext);
                }
            }, 2000);
        }
        final boolean transferOfOfflineDataEnabled;
        // The food transfer depends on a user preference and is always off outside the full and
        // purine editions.
        if ((isFullEdition || isPurineEdition)) {
            transferOfOfflineDataEnabled = appContext.getPreferences().isTransferOfOfflineDataEnabled(this);
        } else {
            transferOfOfflineDataEnabled = false;
        }
        if (transferOfOfflineDataEnabled) {
            final Context context = this.getApplicationContext();
            // Starts one second after the license upload task. Barcodes are uploaded only in the
            // full edition.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    final FoodUploader foodUploader = new FoodUploader();
                    foodUploader.uploadFoodsFromLocalDb(context, appContext);
                    if (isFullEdition) {
                        foodUploader.uploadBarcodesFromLocalDb(context, appContext);
                    }
                }
            }, 3000);
        }
        // Back first detaches a running init thread, then disables this callback and dispatches
        // Back again so the next handler or the default finish runs. Without disabling it, the
        // dispatch would reach this callback again.
        final OnBackPressedCallback initBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if ((initThread != null) && initThread.isRunning()) {
                    // Permits are drained before the thread receives null references, in the same
                    // order as in onStop.
                    SEMAPHORE.drainPermits();
                    initThread.init(null, null, null, null);
                }
                try {
                    setEnabled(false);
                    AbstractInitActivity.this.getOnBackPressedDispatcher().onBackPressed();
                } catch (IllegalStateException ise) {
                    // Fall back to simply finishing the activity
                    AbstractInitActivity.this.finish();
                }
            }
        };

        this.getOnBackPressedDispatcher().addCallback(this, initBackCallback);
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped before the superclass tears the activity down.
        this.dataChangeListenerManager.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final ICcnfAppContext appContext = getAppContext();

        // Check if acceptance of terms of service is needed.
        if (!CcnfEdition.WORLD.equals(appContext.getEdition()) && needAcceptanceOfTermsOfService()) {
            // The world edition never asks for terms here. For other editions, LegalActivity is
            // opened and this resume stops before the database setup; the check runs again on the
            // next resume.
            final Intent legalIntent = new Intent(this, LegalActivity.class);
            legalIntent.putExtra("extraGeneralTosOnly", false);
            startActivity(legalIntent);
            return;
        }

        // Chain: open the database, then read the latest weight, then build the step configuration
        // and the pager. Each stage starts only from the previous callback's success path.
        final IDataAccessCallback<ICcnfDatabase> databaseAccessCallback = new IDataAccessCallback<ICcnfDatabase>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onSuccess(final ICcnfDatabase database) {
                // A null database or a finishing activity ends the chain without building the
                // pager.
                if (database == null) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                final IDataAccessCallback<BodyWeight> weightCallback = new IDataAccessCallback<BodyWeight>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onSuccess(final BodyWeight bodyWeight) {
                        // Success, cancellation and failure of the weight lookup all end in
                        // initViewPager. The pager is therefore still built when the lookup is
                        // cancelled or fails, with weightAvailable false.
                        weightAvailable = (bodyWeight != null);
                        initViewPager();
                    }

                    @Override
                    public void onCancelled() {
                        weightAvailable = false;
                        initViewPager();
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                        weightAvailable = false;
                        initViewPager();
                    }

                    // Builds a fresh configuration on every resume, then checks isFinishing again
                    // because the activity may have begun finishing while the callbacks ran.
                    void initViewPager() {
                        final IndividualDailyTargets idt = new IndividualDailyTargets(AbstractInitActivity.this, appContext.getPreferences());
                        initStepsConfig = createInitStepsConfig(AbstractInitActivity.this.weightAvailable, idt.hasIndividualTargets());
                        if (isFinishing()) {
                            return;
                        }
                        final FragmentStateAdapter pagerAdapter = new SectionsStateAdapter(AbstractInitActivity.this, initStepsConfig);
                        // With no steps at all there is nothing to show, and the app exits.
                        if (pagerAdapter.getItemCount() < 1) {
                            Util.exitApp();
                            return;
                        }
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            ViewPager2 pager = findViewById(R.id.pager);
                            // Without the pager view the activity finishes instead of showing an
                            // empty screen.
                            if (pager == null) {
                                finish();
                                return;
                            }
                            // Keeps up to 15 pages on each side of the current one created, so
                            // step fragments and the values entered in them stay alive while the
                            // flow moves on.
                            pager.setOffscreenPageLimit(15);
                            try {
                                // If setAdapter throws IndexOutOfBoundsException, a fresh
                                // ViewPager2 with the same id replaces the old view (MATCH_PARENT
                                // width, zero height, weight 1) and takes the adapter. The pager
                                // variable then points at the new view for the setup below.
                                pager.setAdapter(pagerAdapter);
                            } catch (final IndexOutOfBoundsException e) {
                                // Replace the pager with a new instance
                                final ViewPager2 newViewPager = new ViewPager2(AbstractInitActivity.this);
                                newViewPager.setId(R.id.pager);
                                SectionVisibility.replaceView(pager, newViewPager, ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
                                newViewPager.setAdapter(pagerAdapter);
                                pager = newViewPager;
                            }
                            // Swiping is disabled, so pages change only through step messages sent
                            // to initHandler.
                            pager.setUserInputEnabled(false);
                            // The pager does not save or restore its own state, so a restored
                            // position cannot override the step the init flow chooses.
                            pager.setSaveEnabled(false);
                            // On each page selection, the fragment at the same index in the
                            // fragment manager's list gets updateUiBeforeDisplay if it implements
                            // IInitFragmentWithUpdate. Positions outside that list are ignored.
                            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                                @Override
                                public void onPageSelected(final int position) {
                                    final FragmentManager fragmentManager = getSupportFragmentManager();
                                    final List<Fragment> fragments = fragmentManager.getFragments();
                                    if (position >= 0 && position < fragments.size()) {
                                        final Fragment fragment = fragments.get(position);
                                        if (fragment instanceof IInitFragmentWithUpdate) {
                                            ((IInitFragmentWithUpdate) fragment).updateUiBeforeDisplay();
                                        }
                                    }
                                }
                            });
                            final IInterstitialCleaner interstitialCleaner = () -> clearInterstitials();
                            // The handler must exist before the init thread is started with it and
                            // before the first message is posted.
                            initHandler = createThreadHandler(MainActivity.class, interstitialCleaner);
                            startOrRestartInitThread(database);
                            // Message 0 shows the first step; -1 is sent directly when the
                            // configuration needs no user input.
                            if (initStepsConfig.requiresUserInteraction()) {
                                initHandler.sendMessage(initHandler.obtainMessage(0, 0, 0));
                            } else {
                                initHandler.sendMessage(initHandler.obtainMessage(-1, 0, 0));
                            }
                        } catch (final IllegalStateException e) {
                            // An IllegalStateException anywhere in the pager setup exits the app.
                            Util.exitApp();
                        }
                    }
                };
                appContext.getDataAccess().getLatestWeight(AbstractInitActivity.this, weightCallback);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // On a failed database access the error is handled and no pager is built.
                handleDataAccessError(error);
            }
        };
        appContext.getDataAccess().getInternalDatabaseAccess(this, databaseAccessCallback);
    }

    /**
     * Makes sure a permit is available and re-attaches an existing thread to this activity,
     * handler, data access and database. A new thread is started only when none is running.
     */
    protected void startOrRestartInitThread(final ICcnfDatabase database) {
        // A permit count of zero, as left by onStop or Back, is raised to one first.
        if (SEMAPHORE.availablePermits() == 0) {
            SEMAPHORE.release();
        }
        final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
        if (initThread != null) {
            initThread.init(this, initHandler, dataAccess, database);
        }
        // For a new thread, permits are drained before the start and one is released after it.
        if ((initThread == null) || !initThread.isRunning()) {
            SEMAPHORE.drainPermits();
            initThread = new InitThread(this, initHandler, dataAccess, database, SEMAPHORE);
            initThread.start();
            SEMAPHORE.release();
        }
    }

    @Override
    protected void onStop() {
        // A running thread is handed null activity, handler, data access and database references
        // after the drain; onResume re-attaches it through startOrRestartInitThread.
        if ((initThread != null) && initThread.isRunning()) {
            // Stop the running init thread
            SEMAPHORE.drainPermits();
            initThread.init(null, null, null, null);
        }
        super.onStop();
    }

    /**
     * Event listener for the "Birthday Next Button".
     *
     * @param v
     *            the source view
     */
    public void pressedBirthdayNextButton(@SuppressWarnings("unused") final View v) {
        final DatePicker calendarDatePicker = findViewById(R.id.birthdayPicker);
        if (calendarDatePicker == null) {
            // paranoia
            return;
        }
        // The time fields are cleared, so the stored birthday is midnight of the picked day in the
        // calendar's time zone.
        final Calendar birthday = calendarDatePicker.getCalendar();
        birthday.set(Calendar.HOUR_OF_DAY, 0);
        birthday.set(Calendar.MINUTE, 0);
        birthday.set(Calendar.SECOND, 0);
        birthday.set(Calendar.MILLISECOND, 0);
        storeUserBirthday(birthday);
        switchToNextStep();
    }

    /**
     * Stores the installed versionCode as the last manifest version code; a failed lookup is only
     * logged. A null view records the version without advancing the step.
     */
    public void pressedChangeLogNextButton(@SuppressWarnings("unused") final View v) {
        final CcnfPreferences prefs = this.getAppContext().getPreferences();
        try {
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            prefs.setLastManifestVersionCode(this, packageInfo.versionCode);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to determine app version code", e);
            // continue
        }
        if (v != null) {
            // Only when triggered by the button
            switchToNextStep();
        }
    }

    /**
     * Protected store hooks like this one and storeUserGender and storeUserHeight let subclasses
     * change where the value is kept.
     */
    protected void storeUserBirthday(final Calendar birthday) {
        getAppContext().getPreferences().setUserBirthday(this, birthday);
    }

    /**
     * Event listener for the "Database Locale Next Button".
     *
     * @param v
     *            the source view
     */
    public void pressedDbLocaleNextButton(@SuppressWarnings("unused") final View v) {
        // Radio buttons are checked in the order EN, ES, DE, IT, FR, and the first checked one
        // wins. With none checked, nothing is stored and the step does not advance.
        AppLocale dbLocale = null;
        final RadioButton dbLocaleEnButton = findViewById(R.id.dbLocaleEnButton);
        if ((dbLocaleEnButton != null) && dbLocaleEnButton.isChecked()) {
            dbLocale = AppLocale.EN;
        }
        if (dbLocale == null) {
            final RadioButton dbLocaleEsButton = findViewById(R.id.dbLocaleEsButton);
            if ((dbLocaleEsButton != null) && dbLocaleEsButton.isChecked()) {
                dbLocale = AppLocale.ES;
            }
        }
        if (dbLocale == null) {
            final RadioButton dbLocaleDeButton = findViewById(R.id.dbLocaleDeButton);
            if ((dbLocaleDeButton != null) && dbLocaleDeButton.isChecked()) {
                dbLocale = AppLocale.DE;
            }
        }
        if (dbLocale == null) {
            final RadioButton dbLocaleItButton = findViewById(R.id.dbLocaleItButton);
            if ((dbLocaleItButton != null) && dbLocaleItButton.isChecked()) {
                dbLocale = AppLocale.IT;
            }
        }
        if (dbLocale == null) {
            final RadioButton dbLocaleFrButton = findViewById(R.id.dbLocaleFrButton);
            if ((dbLocaleFrButton != null) && dbLocaleFrButton.isChecked()) {
                dbLocale = AppLocale.FR;
            }
        }
        if (dbLocale != null) {
            getAppContext().getPreferences().setDbLocale(this, dbLocale);
            switchToNextStep();
        }
    }

    /**
     * Event listener for the "Diet Tips Button".
     *
     * @param v
     *            the source view
     */
    public void pressedDietTipsNextButton(@SuppressWarnings("unused") final View v) {
        switchToNextStep();
    }

    /**
     * Event listener for the "Diet Variants Button".
     *
     * @param v
     *            the source view
     */
    public void pressedDietVariantsNextButton(@SuppressWarnings("unused") final View v) {
        // Uses the lowest selected index. With no selection, or no positive target weight from the
        // desired-weight step, the button does nothing.
        int selectedVariant = -1;
        for (int i = 0; i < variants.size(); i++) {
            if (variants.get(i).isSelected()) {
                selectedVariant = i;
                break;
            }
        }
        if ((selectedVariant >= 0) && (targetWeightKg > 0d)) {
            final DietVariant dietVariant = variants.get(selectedVariant);
            // The new event is dated today without a time part, starts in ACTIVE_REGULAR and
            // carries the target weight, target date and energy needs of the chosen variant.
            final DateNoTime now = new DateNoTime();
            final EventDietAssistant newEvent = new EventDietAssistant();
            final EventTypes eventType = EventTypes.DIET_ASSISTANT;
            newEvent.setType(eventType);
            newEvent.setDate(now);
            newEvent.setRunState(DietAssistantRunStates.ACTIVE_REGULAR);
            newEvent.setTargetWeightKg(targetWeightKg);
            newEvent.setTargetDate(dietVariant.getTargetDate());
            newEvent.setBasicEnergyNeeds(dietVariant.getBasicEnergyNeeds());

            final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
            final IDataAccessCallback<Event> latestEventCallback = new IDataAccessCallback<Event>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Returns false, unlike the insert and update callbacks below, which lead to
                    // finishActivation and so to the pager.
                    return false;
                }

                @Override
                public void onSuccess(final Event latestEvent) {
                    // A new event is inserted unless the latest diet assistant event is active
                    // (regular or forever) or was made inactive today; in those cases that event
                    // is overwritten. Example: an INACTIVE event dated yesterday leads to an
                    // insert, while the same event dated today leads to an update.
                    if ((latestEvent == null)
                            || !EventTypes.DIET_ASSISTANT.equals(latestEvent.getType())
                            || !(latestEvent instanceof EventDietAssistant)
                            || !(
                            (DietAssistantRunStates.ACTIVE_REGULAR.equals(((EventDietAssistant) latestEvent).getRunState()))
                                    || (DietAssistantRunStates.ACTIVE_FOREVER.equals(((EventDietAssistant) latestEvent).getRunState()))
                                    || ((DietAssistantRunStates.INACTIVE.equals(((EventDietAssistant) latestEvent).getRunState())) && DateUtil.isToday(latestEvent.getDate()))
                    )) {
                        final IDataAccessCallback<Long> insertCallback = new IDataAccessCallback<Long>() {
                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return true;
                            }

                            @Override
                            public void onSuccess(final Long unused) {
                                finishActivation();
                            }

                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                handleDataAccessError(error);
                            }
                        };
                        // This is an insert of the event. The ID needs to be set to zero!
                        newEvent.setId(0L);
                        dataAccess.insertEvent(AbstractInitActivity.this, insertCallback, newEvent);
                    } else {
                        final IDataAccessCallback<Void> updateCallback = new IDataAccessCallback<Void>() {
                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return true;
                            }

                            @Override
                            public void onSuccess(final Void unused) {
                                finishActivation();
                            }

                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                handleDataAccessError(error);
                            }
                        };
                        // For the update: set ID in event (not used for insert!)
                        newEvent.setId(latestEvent.getId());
                        // The old date is kept, so the update does not move the event to today.
                        newEvent.setDate(latestEvent.getDate());
                        dataAccess.updateEvent(AbstractInitActivity.this, updateCallback, newEvent);
                    }
                }

                // Runs after the insert or update succeeds: it refreshes widgets, notifies
                // listeners, then advances. A failure goes to handleDataAccessError and the step
                // stays where it is.
                void finishActivation() {
                    final ICcnfAppContext ctxt = getAppContext();
                    final ICcnfDataAccess finalDataAccess = ctxt.getDataAccess();
                    finalDataAccess.updateWidgets(getApplication(), AbstractInitActivity.this, ctxt);
                    fireDataChangedEvent();
                    switchToNextStep();
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error);
                }
            };
            dataAccess.getLatestEvent(AbstractInitActivity.this, latestEventCallback, eventType);
        }
    }

    /**
     * Event listener for the "Diet Variants Skip Button".
     *
     * @param v
     *            the source view
     */
    public void pressedDietVariantsSkipButton(@SuppressWarnings("unused") final View v) {
        // Offset 1 passes over the page after the current one without checking whether it is
        // required.
        switchToNextStep(1);
    }

    /**
     * Event listener for the "Gender Button".
     *
     * @param v
     *            the source view
     */
    public void pressedGenderNextButton(@SuppressWarnings("unused") final View v) {
        // The spinner position indexes R.array.gendercodes. The code is stored only when the index
        // is in range and Gender recognises it; otherwise the step does not advance.
        final Spinner spinner = findViewById(R.id.genderSpinner);
        if (spinner != null) {
            final int selectedIdx = spinner.getSelectedItemPosition();
            final Resources res = this.getResources();
            if (res != null) {
                final String[] genderCodeNamesEn = res.getStringArray(R.array.gendercodes);
                if ((selectedIdx >= 0) && (selectedIdx < genderCodeNamesEn.length)) {
                    final String selectedGenderCode = genderCodeNamesEn[selectedIdx];
                    if (Gender.getGenderForCode(selectedGenderCode) != null) {
                        storeUserGender(selectedGenderCode);
                        switchToNextStep();
                    }
                }
            }
        }
    }

    protected void storeUserGender(final String genderCode) {
        getAppContext().getPreferences().setGenderCode(this, genderCode);
    }

    /**
     * Shows the privacy text matching the user's accepted terms revision in an InfoDialogFragment.
     * The caller key also serves as the fragment tag.
     */
    public void pressedPrivacyDisplayButton(@SuppressWarnings("unused") final View v) {
        if (!this.isFinishing()) {
            final int termsRevision = getAppContext().getPreferences().getAcceptedTermsOfServiceRevisionUser(this);
            final Bundle bundle = new Bundle();
            final long key = 1061L;
            bundle.putLong("callerKey", key);
            bundle.putString("titleString", getString(R.string.legal_privacy_title));
            bundle.putString("messageString", getString(getAppContext().getPrivacyPolicyTextResId(termsRevision)));
            final InfoDialogFragment dialogFragment = new InfoDialogFragment();
            dialogFragment.setArguments(bundle);
            // show can throw, for example when the fragment manager's state has already been
            // saved; the failure is only logged.
            try {
                dialogFragment.show(getSupportFragmentManager(), Long.toString(key));
            } catch (final RuntimeException e) {
                Log.e(TAG, "Display of info dialog failed." , e);
            }
        }
    }

    /**
     * Event handler of the "Privacy No" button.
     *
     * @param v
     *            the source view
     */
    public void pressedPrivacyNoButton(@SuppressWarnings("unused") final View v) {
        // Nothing do to here...
    }

    /**
     * Event handler of the "Privacy Yes" button.
     *
     * @param v
     *            the source view
     */
    public void pressedPrivacyYesButton(@SuppressWarnings("unused") final View v) {
        // Both Yes buttons lead to the same check, which advances only once privacy and terms are
        // both accepted.
        performFinalChecks();
    }

    /**
     * Event handler of the "TOS Display" button.
     *
     * @param v
     *            the source view
     */
    public void pressedTosDisplayButton(@SuppressWarnings("unused") final View v) {
        // Same as pressedPrivacyDisplayButton, but with the terms of service text and its own key.
        if (!this.isFinishing()) {
            final int termsRevision = getAppContext().getPreferences().getAcceptedTermsOfServiceRevisionUser(this);
            final Bundle bundle = new Bundle();
            final long key = 1062L;
            bundle.putLong("callerKey", key);
            bundle.putString("titleString", getString(R.string.legal_tos_title));
            bundle.putString("messageString", getString(getAppContext().getTermsOfServiceTextResId(termsRevision)));
            final InfoDialogFragment dialogFragment = new InfoDialogFragment();
            dialogFragment.setArguments(bundle);
            try {
                dialogFragment.show(getSupportFragmentManager(), Long.toString(key));
            } catch (final RuntimeException e) {
                Log.e(TAG, "Display of info dialog failed." , e);
            }
        }
    }

    /**
     * Event handler of the "TOS No" button.
     *
     * @param v
     *            the source view
     */
    public void pressedTosNoButton(@SuppressWarnings("unused") final View v) {
        // nop
    }

    /**
     * Event handler of the "TOS Yes" button.
     *
     * @param v
     *            the source view
     */
    public void pressedTosYesButton(@SuppressWarnings("unused") final View v) {
        performFinalChecks();
    }

    /**
     * Event listener for the "User Height Next Button".
     *
     * @param v
     *            the source view
     */
    public void pressedUserHeightNextButton(@SuppressWarnings("unused") final View v) {
        // Moving focus to the divider takes it off the pickers before their values are read.
        final View heightDivider = findViewById(R.id.dividerHeight);
        if (heightDivider != null) {
            heightDivider.requestFocus();
        }
        final NumberPicker pickerHeight1 = findViewById(R.id.userHeightPicker1);
        final NumberPicker pickerHeight2 = findViewById(R.id.userHeightPicker2);
        if ((pickerHeight1 != null) && (pickerHeight2 != null)) {
            final UnitSystem unitSystem = getAppContext().getPreferences().getUnitSystem(this);
            final double heightCm;
            // Metric: picker 1 holds whole centimetres. Imperial: picker 1 holds feet and picker 2
            // quarter inches; for example, 5 ft and 10 quarters give 152.4 cm + 6.35 cm = 158.75
            // cm.
            if (UnitSystem.METRIC.equals(unitSystem)) {
                heightCm = pickerHeight1.getValue();
            } else {
                final double valueFeets = pickerHeight1.getValue();
                final double valueInchQuarter = pickerHeight2.getValue() / 4.0;
                heightCm = UnitConverter.convertLength(valueFeets, LengthUnit.FEET, LengthUnit.CENTIMETER)
                        + UnitConverter.convertLength(valueInchQuarter, LengthUnit.INCH, LengthUnit.CENTIMETER);
            }
            // A height of zero is not stored, and the step does not advance.
            if (heightCm > 0d) {
                storeUserHeight(heightCm);
                switchToNextStep();
            }
        }
    }

    protected void storeUserHeight(final double heightCm) {
        getAppContext().getPreferences().setHeightCm(this, heightCm);
    }

    /**
     * Event listener for the "User Weight Desired Next Button".
     *
     * @param v
     *            the source view
     */
    public void pressedUserWeightDesiredNextButton(@SuppressWarnings("unused") final View v) {
        final View weightDesiredDivider = findViewById(R.id.dividerDesiredWeight);
        if (weightDesiredDivider != null) {
            weightDesiredDivider.requestFocus();
        }
        // currentWeightKg is set only by the weight step of this session. At -1 or 0, the
        // desired-weight and variants steps are passed over with offset 2.
        if (this.currentWeightKg <= 0.0d) {
            switchToNextStep(2);
            return;
        }
        final NumberPicker pickerWeight1 = findViewById(R.id.userWeightDesiredPicker1);
        final NumberPicker pickerWeight2 = findViewById(R.id.userWeightDesiredPicker2);
        if ((pickerWeight1 != null) && (pickerWeight2 != null)) {
            final CcnfPreferences prefs = getAppContext().getPreferences();
            final UnitSystem unitSystem = prefs.getUnitSystem(this);
            if (UnitSystem.METRIC.equals(unitSystem)) {
                // Picker 1 holds the whole part and picker 2 tenths, so 72 and 5 give 72.5. The
                // imperial branch reads pounds the same way and converts them to kilograms.
                this.targetWeightKg = pickerWeight1.getValue() + (pickerWeight2.getValue() / 10.0d);
            } else {
                this.targetWeightKg = UnitConverter.convertWeight(pickerWeight1.getValue() + (pickerWeight2.getValue() / 10.0d), WeightUnit.POUND, WeightUnit.KILOGRAM);
            }
            // A target within 0.05 kg of the current weight, for example 80.04 against 80.0,
            // counts as no change and passes over two pages.
            if ((this.targetWeightKg <= 0d) || (Math.abs(this.currentWeightKg - this.targetWeightKg) < 0.05)) {
                switchToNextStep(2);
            } else {
                final ReferenceCriteriaTable refCriTable = new ReferenceCriteriaTable(this, this.currentWeightKg, 0.0d, false, prefs);
                // Adding 0.8 before truncation rounds up any fraction of 0.2 or more: 2000.3
                // becomes 2001, while 2000.1 stays 2000.
                this.calculatedBasicEnergyNeeds = (int) (refCriTable.getEnergy() + 0.8);
                // Negative for weight loss; for example, a target of 70 and a current weight of 80
                // give -10.
                final double weightDiffKg = this.targetWeightKg - this.currentWeightKg;
                final DateNoTime today = new DateNoTime();
                // The list is cleared and refilled. Selection state is kept on the DietVariant
                // objects themselves.
                this.variants.clear();
                this.variants.addAll(DietAssiCalculator.generateVariants(unitSystem, weightDiffKg, this.calculatedBasicEnergyNeeds, today));
                // Listeners are notified after the refill, so they read the new variants.
                fireDataChangedEvent();
                switchToNextStep();
            }
        }
    }

    /**
     * Event listener for the "User Weight Desired Skip Button".
     *
     * @param v
     *            the source view
     */
    public void pressedUserWeightDesiredSkipButton(@SuppressWarnings("unused") final View v) {
        switchToNextStep(2);
    }

    /**
     * Event listener for the "User Weight Next Button".
     *
     * @param v
     *            the source view
     */
    public void pressedUserWeightNextButton(@SuppressWarnings("unused") final View v) {
        final View weightDivider = findViewById(R.id.dividerWeight);
        if (weightDivider != null) {
            weightDivider.requestFocus();
        }
        final NumberPicker pickerWeight1 = findViewById(R.id.userWeightPicker1);
        final NumberPicker pickerWeight2 = findViewById(R.id.userWeightPicker2);
        if ((pickerWeight1 != null) && (pickerWeight2 != null)) {
            final UnitSystem unitSystem = getAppContext().getPreferences().getUnitSystem(this);
            if (UnitSystem.METRIC.equals(unitSystem)) {
                // Same whole-plus-tenths reading as the desired-weight step. In the imperial
                // system, 160 and 0 give 160 lb, about 72.57 kg.
                this.currentWeightKg = pickerWeight1.getValue() + (pickerWeight2.getValue() / 10.0d);
            } else {
                this.currentWeightKg = UnitConverter.convertWeight(pickerWeight1.getValue() + (pickerWeight2.getValue() / 10.0d), WeightUnit.POUND, WeightUnit.KILOGRAM);
            }
            if (this.currentWeightKg > 0d) {
                // The weight is stored with today's date and an empty comment. Listeners are
                // notified and the step advances without waiting for the insert, whose success
                // only refreshes widgets.
                final BodyWeight bw = new BodyWeight();
                bw.setDate(new DateNoTime());
                bw.setWeightKg(this.currentWeightKg);
                bw.setComment("");
                final IDataAccessCallback<Long> insertCallback = new IDataAccessCallback<Long>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onSuccess(final Long unused) {
                        final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
                        dataAccess.updateWidgets(getApplication(), AbstractInitActivity.this, getAppContext());
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }
                };
                getAppContext().getDataAccess().insertWeight(this, insertCallback, bw);
                fireDataChangedEvent();
                switchToNextStep();
            }
        }
    }

    /**
     * Removes a data change listener.
     *
     * @param dataChangeListener
     *            the data change listener
     */
    public void removeDataChangeListener(final IDataChangeListener dataChangeListener) {
        this.dataChangeListenerManager.removeListener(dataChangeListener);
    }

    /**
     * Sets only the given variant selected and leaves other selections as they are;
     * unselectAllVariants clears them. Out-of-range positions are ignored.
     */
    @Override
    public void selectVariant(final int position) {
        if ((position >= 0) && (position < this.variants.size())) {
            this.variants.get(position).setSelected(true);
        }
    }

    @Override
    public void unselectAllVariants() {
        // Clears the selection of every variant in the list.
        for (final DietVariant variant : this.variants) {
            variant.setSelected(false);
        }

    }

    /**
     * Acts only once the step configuration exists and both Yes buttons are checked. All six
     * privacy and terms controls are then disabled, so the choice cannot change while the flow
     * advances.
     */
    private void performFinalChecks() {
        if (this.initStepsConfig != null) {
            final RadioButton privacyOkButton = (RadioButton) findViewById(R.id.privacyYesButton);
            final RadioButton tosOkButton = (RadioButton) findViewById(R.id.tosYesButton);
            if ((privacyOkButton != null) && privacyOkButton.isChecked() && (tosOkButton != null) && tosOkButton.isChecked()) {
                privacyOkButton.setEnabled(false);
                tosOkButton.setEnabled(false);
                RadioButton privacyNoButton = (RadioButton) findViewById(R.id.privacyNoButton);
                if (privacyNoButton != null) {
                    privacyNoButton.setEnabled(false);
                }
                RadioButton tosNoButton = (RadioButton) findViewById(R.id.tosNoButton);
                if (tosNoButton != null) {
                    tosNoButton.setEnabled(false);
                }
                Button privacyDisplayButton = (Button) findViewById(R.id.privacyDisplayButton);
                if (privacyDisplayButton != null) {
                    privacyDisplayButton.setEnabled(false);
                }
                Button tosDisplayButton = (Button) findViewById(R.id.tosDisplayButton);
                if (tosDisplayButton != null) {
                    tosDisplayButton.setEnabled(false);
                }
                final CommonPreferences prefs = this.getAppContext().getCommonPreferences(this);
                // The revision comes from a string resource and must parse as an integer. The same
                // value is saved as both the general and the user revision, which makes
                // needAcceptanceOfTermsOfService false on the next resume.
                final int acceptedRevisionNumber = Integer.parseInt(getString(R.string.init_terms_of_service_revision));
                prefs.setAcceptedTermsOfServiceRevisionGeneral(this, acceptedRevisionNumber);
                prefs.setAcceptedTermsOfServiceRevisionUser(this, acceptedRevisionNumber);
                switchToNextStep();
            }
        }
    }

    /**
     * Example: a stored user revision of 2 and a resource revision of 3 give true; an equal or
     * higher stored value gives false.
     */
    private boolean needAcceptanceOfTermsOfService() {
        final CcnfPreferences prefs = this.getAppContext().getPreferences();
        final int currentAcceptedRevisionNumber = prefs.getAcceptedTermsOfServiceRevisionUser(this);
        final int possibleAcceptedRevisionNumber = Integer.parseInt(getString(R.string.init_terms_of_service_revision));
        return possibleAcceptedRevisionNumber > currentAcceptedRevisionNumber;
    }

    /**
     * Fixes lost consumptions and ingredient data of deleted recipes.
     */
    private void fixLostConsumptionsAndIngredientDataOfDeletedRecipes() {
        // Database-only repair; its callback returns false from callOnSuccessFromUiThread, and a
        // null database is only logged.
        final IDataAccessCallback<ICcnfDatabase> databaseAccessCallback = new IDataAccessCallback<ICcnfDatabase>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final ICcnfDatabase database) {
                if (database == null) {
                    Log.e(TAG, "No database available!");
                    return;
                }
                // For each user-defined food, the food flag is set and the virtual-food flag
                // cleared through RecipeUtil; an empty list leaves the database unchanged.
                final List<Food> userDefinedFoods = database.getAllUserDefinedFoods(false);
                if (!userDefinedFoods.isEmpty()) {
                    Log.d(TAG, "Found " + userDefinedFoods.size() + " user defined foods. Fixing lost Consumptions and IngredientData...");
                    for (final Food food : userDefinedFoods) {
                        RecipeUtil.INSTANCE.updateFoodFlag(database, true, food.getId());
                        RecipeUtil.INSTANCE.updateVirtualFoodFlag(database, false, food.getId());
                    }
                }
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }
        };
        this.getAppContext().getDataAccess().getInternalDatabaseAccess(this, databaseAccessCallback);
    }

}
