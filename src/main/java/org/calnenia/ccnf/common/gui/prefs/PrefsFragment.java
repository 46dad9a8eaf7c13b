/*
 * Builds the app's settings screen from an XML preference resource, drops entries depending on
 * edition, app store, API level and Play Services availability, and wires click listeners that
 * open separate settings activities. On API 33 and above, onCreate first brings the stored
 * app-locale preference in line with the LocaleManager. Between onResume and onStop the fragment
 * listens for shared preference changes to refresh summaries, push a chosen locale to the
 * LocaleManager and, in the WORLD edition, upload profile fields or start a catalogue sync. A
 * WORLD-only sync menu item syncs profile and events, then writes the stored height, birthday and
 * gender back into their entries while a flag holds back re-uploads. The host activity is assumed
 * to be a PrefsActivity2, and most methods return early when it is missing or finishing.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.annotation.SuppressLint;
import android.app.LocaleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Calendar;
import java.util.Locale;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithErrorCheck;
import org.calnenia.android.common.prefs.IUpdateSummaryPreference;
import org.calnenia.android.common.prefs.ListPreferenceWithSummary;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.backup.BackupAndRestoreActivity2;
import org.calnenia.ccnf.common.gui.datatransfer.DataTransferActivity;
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist.DailyValueConfigListActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Gender;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;

import app.util.GooglePlayServiceUtil;

/**
 * The fragment is also its own SharedPreferences listener; it is registered in onResume and
 * unregistered in onStop, so changes are only observed while it is started.
 */
@SuppressWarnings({ "IOResourceOpenedButNotSafelyClosed", "TypeMayBeWeakened" })
public class PrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Used only for the log line written when the birthday dialog cannot be shown; devLog calls
    // pass their own literal tag.
    private static final String TAG = "PrefsFragment";

    // Lower bound of the birthday picker's year range; the upper bound is the current calendar
    // year, read at click time.
    private static final int MIN_BIRTHDAY_YEAR = 1902;
    // True only while the sync callback writes stored profile values back into the height and
    // gender entries. Change notifications that arrive during that window skip the WORLD uploads,
    // so values just received from the server are not sent straight back. It is reset in a finally
    // block, so an exception while refreshing cannot leave uploads switched off.
    private boolean suppressProfileUpload;

    // Messages are dropped when the host activity is gone or finishing, so late callbacks never
    // reach the app context of a dead activity.
    protected void devLog(final String tag, final String msg) {
        PrefsActivity2 prefsActivity2 = getPrefsActivity();
        if (prefsActivity2 == null || prefsActivity2.isFinishing()) {
            return;
        }
        prefsActivity2.getAppContext().getDevLog().d(tag, msg);
    }

    // Same guard as the two-argument variant; the throwable is passed on to the dev log.
    protected void devLog(final String tag, final String msg, final Throwable tb) {
        PrefsActivity2 prefsActivity2 = getPrefsActivity();
        if (prefsActivity2 == null || prefsActivity2.isFinishing()) {
            return;
        }
        prefsActivity2.getAppContext().getDevLog().d(tag, msg, tb);
    }

    // Unchecked cast: hosting this fragment in any other activity throws ClassCastException.
    // Returns null while the fragment is detached.
    protected PrefsActivity2 getPrefsActivity() {
        return (PrefsActivity2) getActivity();
    }

    // Subclasses can override this to load a different preference XML; onCreatePreferences
    // inflates whatever id it returns.
    protected int getPrefsXmlId() {
        return R.xml.prefs;
    }

    // Order matters: the locale is settled before super.onCreate, which calls onCreatePreferences
    // to inflate the hierarchy. Every findPreference lookup below has to come after that call, or
    // it finds nothing.
    @Override
    @SuppressLint("NewApi")
    public void onCreate(final Bundle savedInstanceState) {
        final PrefsActivity2 prefsActivity2 = (PrefsActivity2) getActivity();
        // super.onCreate must still run on this early exit, because the Fragment lifecycle
        // requires it; only the setup is skipped.
        if (prefsActivity2 == null || prefsActivity2.isFinishing()) {
            super.onCreate(savedInstanceState);
            return;
        }
        devLog("PrefsFragment", "onCreate");
        if (Util.getSdkVersion() >= Build.VERSION_CODES.TIRAMISU) {
            @Nullable final Locale locale;
            // An empty list means no per-app locale has been chosen and the app follows the system
            // locale.
            final LocaleList localeList = prefsActivity2.getSystemService(LocaleManager.class).getApplicationLocales();
            if (localeList.isEmpty()) {
                // With no per-app locale, the locale is derived from the guessed database locale:
                // its acronym is lowercased into a language tag, so an acronym "EN" gives "en".
                final @Nullable AppLocale appLocale = prefsActivity2.getAppContext().getPreferences().guessDbLocale(prefsActivity2.getAppContext());
                if (appLocale != null) {
                    locale = Locale.forLanguageTag(appLocale.getAcronym().toLowerCase(Locale.ENGLISH));
                } else {
                    locale = null;
                }
            } else {
                // Only the first entry is used when several app locales are set.
                locale = localeList.get(0);
            }
            // If neither source yields a locale, the stored preference is left as it is. This
            // write happens before onResume registers the listener, so it does not reach this
            // fragment's applocale handling.
            if (locale != null) {
                prefsActivity2.getAppContext().getPreferences().setAppLocale(prefsActivity2, locale);
            }
        }
        super.onCreate(savedInstanceState);
        // Also captured by the server click listener below to decide which activity to open.
        final CcnfEdition edition = prefsActivity2.getAppContext().getEdition();

        // FULL only retitles the server entry. PURINE also removes activeDatabasesPreference from the
        // display category. Every other edition additionally removes the data transfer, backup and
        // reset entries from the app category.
        if (CcnfEdition.FULL.equals(edition)) {
            // Each lookup is null-checked, because an overriding getPrefsXmlId may supply XML
            // without a given key.
            final Preference serverPref = findPreference("server");
            if (serverPref != null) {
                serverPref.setTitle(R.string.prefs_datasources_offline_server_title);
            }
        } else if (CcnfEdition.PURINE.equals(edition)) {
            final Preference serverPref = findPreference("server");
            if (serverPref != null) {
                serverPref.setTitle(R.string.prefs_datasources_offline_server_title);
            }

            // Unchecked cast: a key bound to a non-category preference would throw here.
            final PreferenceCategory displayCategory = (PreferenceCategory) findPreference("categoryDisplay");
            final Preference activeDbPref = findPreference("activeDatabasesPreference");
            if ((displayCategory != null) && (activeDbPref != null)) {
                // Removing an entry detaches it from the hierarchy. The later findPreference for
                // the same key then returns null, so its click-listener block is skipped.
                displayCategory.removePreference(activeDbPref);
            }
        } else {
            final PreferenceCategory displayCategory = (PreferenceCategory) findPreference("categoryDisplay");
            final Preference activeDbPref = findPreference("activeDatabasesPreference");
            if ((displayCategory != null) && (activeDbPref != null)) {
                displayCategory.removePreference(activeDbPref);
            }

            // Data transfer, backup and reset are removed only in editions other than FULL and
            // PURINE, so their listeners below are wired only in those two editions.
            final PreferenceCategory appCategory = (PreferenceCategory) findPreference("categoryApp");
            final Preference activeDataTransferPrefWorld = findPreference("dataTransferPreference");
            if ((appCategory != null) && (activeDataTransferPrefWorld != null)) {
                appCategory.removePreference(activeDataTransferPrefWorld);
            }
            final Preference backupPref = findPreference("backupPreference");
            if ((appCategory != null) && (backupPref != null)) {
                appCategory.removePreference(backupPref);
            }
            final Preference userDataPref = findPreference("resetUserDataPreference");
            if ((appCategory != null) && (userDataPref != null)) {
                appCategory.removePreference(userDataPref);
            }
        }

        // The garmeRa entry is removed when Play Services are unavailable.
        final boolean gmsAvailable = GooglePlayServiceUtil.isPlayServicesAvailable(prefsActivity2);
        final PreferenceCategory dataSourcesCategory = (PreferenceCategory) findPreference("categoryDataSources");
        // The garmeRa entry is looked up once here, and the same reference is reused when its
        // click listener is attached further down.
        final Preference garmeRaPref = findPreference("garmeRa");
        if ((dataSourcesCategory != null) && (garmeRaPref != null)) {
            if (!gmsAvailable) {
                dataSourcesCategory.removePreference(garmeRaPref);
            }
        }
        
        // Below API 33 the applocale entry is removed, since the LocaleManager calls used for
        // it require API 33.
        if (Util.getSdkVersion() < Build.VERSION_CODES.TIRAMISU) {
            // The applocale entry is removed here because its change handling below calls
            // LocaleManager, which needs API 33.
            final PreferenceCategory displayCategory = (PreferenceCategory) findPreference("categoryDisplay");
            final Preference activeAppLocalePref = findPreference("applocale");
            if ((displayCategory != null) && (activeAppLocalePref != null)) {
                displayCategory.removePreference(activeAppLocalePref);
            }
        }

        // The store decides whether the dblocale entry stays; only one store value removes it.
        final AppStore appStore = prefsActivity2.getAppContext().getCurrentAppStore(prefsActivity2);
        // The dblocale entry is removed only for the Samsung store.
        if (AppStore.SAMSUNG.equals(appStore)) {
            final PreferenceCategory displayCategory = (PreferenceCategory) findPreference("categoryDisplay");
            final Preference activeSamsungDbLocalePref = findPreference("dblocale");
            if ((displayCategory != null) && (activeSamsungDbLocalePref != null)) {
                displayCategory.removePreference(activeSamsungDbLocalePref);
            }
        }
        {
            // migrationPreference is removed for every edition, store and platform.
            final PreferenceCategory appCategory = (PreferenceCategory) findPreference("categoryApp");
            // This removal does not depend on edition, store or API level.
            final Preference migrationPref = findPreference("migrationPreference");
            if ((appCategory != null) && (migrationPref != null)) {
                appCategory.removePreference(migrationPref);
            }
        }

        // In WORLD the target class is resolved by name at run time. If it is absent from the
        // build, the exception is ignored and nothing opens, yet the click still counts as
        // handled. Other editions open OfflineServerPrefsActivity.
        final Preference serverPref = findPreference("server");
        if (serverPref != null) {
            serverPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    Class<?> clazz = null;
                    if (CcnfEdition.WORLD.equals(edition)) {
                        //noinspection EmptyCatchBlock
                        try {
                            clazz = Class.forName("org.calnenia.ccnf.world.gui.prefs.WorldServerPrefsActivity");
                        } catch (final ClassNotFoundException ignore) {
                        }
                    } else {
                        clazz = OfflineServerPrefsActivity.class;
                    }
                    if (clazz != null) {
                        final Intent intent = new Intent(context, clazz);
                        context.startActivity(intent);
                    }
                    return true;
                }
                // Returning false leaves the click unconsumed when the activity is gone or
                // finishing.
                return false;
            });
        }
        if (garmeRaPref != null) {
            garmeRaPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent garmeRaIntent = new Intent(context, GarmeRaPrefsActivity.class);
                    context.startActivity(garmeRaIntent);
                    return true;
                }
                return false;
            });
        }
        // The picker starts at the stored birthday, passed in as epoch milliseconds under
        // "currentDate", and offers years from MIN_BIRTHDAY_YEAR up to the current year.
        final Preference birthdayPref = findPreference("birthday");
        if (birthdayPref != null) {
            birthdayPref.setOnPreferenceClickListener(preference -> {
                final PrefsActivity2 prefsActivity = (PrefsActivity2) getActivity();
                if (prefsActivity == null || prefsActivity.isFinishing()) {
                    return false;
                }
                // Any snackbar is dismissed before the dialog opens, so it is not left over the
                // picker.
                prefsActivity.cancelSnackbar();
                final Bundle args = new Bundle();
                final CcnfPreferences prefs = prefsActivity.getAppContext().getPreferences();
                final Calendar selectedBirthday;
                selectedBirthday = prefs.getUserBirthday(prefsActivity);
                args.putLong("currentDate", selectedBirthday.getTimeInMillis());
                final DatePickerDialogFragment dialog = new DatePickerDialogFragment();
                final Calendar today = Calendar.getInstance();
                dialog.setYearRange(MIN_BIRTHDAY_YEAR, today.get(Calendar.YEAR));
                dialog.setArguments(args);
                try {
                    // show commits a fragment transaction, which throws if the fragment manager
                    // has already saved its state. The error is logged and the click still counts
                    // as handled, so the screen does not crash.
                    dialog.show(prefsActivity.getSupportFragmentManager(), Long.toString(1116L));
                } catch (final RuntimeException rt) {
                    Log.e(TAG, "Display of dialog failed", rt);
                }
                return true;
            });
        }
        final Preference resetUserDataPref = findPreference("resetUserDataPreference");
        if (resetUserDataPref != null) {
            resetUserDataPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent intent = new Intent(context, ResetUserDataActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        // This listener and the backup one use the activity captured in onCreate instead of
        // calling getActivity(), so they only check whether that activity is finishing. The
        // snackbar is cancelled after the new activity starts.
        final Preference dataTransferPref = findPreference("dataTransferPreference");
        if (dataTransferPref != null) {
            dataTransferPref.setOnPreferenceClickListener(preference -> {
                if (prefsActivity2.isFinishing()) {
                    return false;
                }
                final Intent intent = new Intent(prefsActivity2, DataTransferActivity.class);
                prefsActivity2.startActivity(intent);
                prefsActivity2.cancelSnackbar();
                return true;
            });
        }
        final Preference backupPref = findPreference("backupPreference");
        if (backupPref != null) {
            backupPref.setOnPreferenceClickListener(preference -> {
                if (prefsActivity2.isFinishing()) {
                    return false;
                }
                final Intent intent = new Intent(prefsActivity2, BackupAndRestoreActivity2.class);
                prefsActivity2.startActivity(intent);
                prefsActivity2.cancelSnackbar();
                return true;
            });
        }
        // Plain navigation entries share one pattern: start the target activity and return true,
        // or return false so the click is not consumed when the fragment has no live activity.
        final Preference browseDbPref = findPreference("browseDbPreference");
        if (browseDbPref != null) {
            browseDbPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    Intent intent = new Intent(context, BrowseDatabasePrefsActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        final Preference widgetPref = findPreference("widgetPreference");
        if (widgetPref != null) {
            widgetPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent intent = new Intent(context, WidgetPrefsActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        final Preference aboutPref = findPreference("aboutPreference");
        if (aboutPref != null) {
            aboutPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent intent = new Intent(context, AboutPrefsActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        final Preference nutritionsPref = findPreference("nutritionsPreference");
        if (nutritionsPref != null) {
            nutritionsPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent intent = new Intent(context, NutritionsPrefsActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        final Preference mealPref = findPreference("mealPreference");
        if (mealPref != null) {
            mealPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent intent = new Intent(context, MealPrefsActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        // Only the FULL edition keeps this entry; the other editions removed it above, so there
        // this lookup returns null.
        final Preference activeDatabasesPref = findPreference("activeDatabasesPreference");
        if (activeDatabasesPref != null) {
            activeDatabasesPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent intent = new Intent(context, ActiveDatabasesPrefsActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        final Preference trainingsPref = findPreference("trainingsPreference");
        if (trainingsPref != null) {
            trainingsPref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent intent = new Intent(context, TrainingsPrefsActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        final Preference dailyValuePref = findPreference("dailyValuesPreference");
        if (dailyValuePref != null) {
            dailyValuePref.setOnPreferenceClickListener(preference -> {
                final FragmentActivity context = getActivity();
                if (context != null && !context.isFinishing()) {
                    final Intent intent = new Intent(context, DailyValueConfigListActivity.class);
                    context.startActivity(intent);
                    return true;
                }
                return false;
            });
        }
        // The menu is owned by the activity through a MenuProvider, and each callback is passed on
        // to the public *2 methods of this fragment.
        prefsActivity2.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(final Menu menu, final MenuInflater menuInflater) {
                onCreateOptionsMenu2(menu, menuInflater);
            }
            @Override
            public boolean onMenuItemSelected(final MenuItem menuItem) {
                return onOptionsItemSelected2(menuItem);
            }
            @Override
            public void onPrepareMenu(final Menu menu) {
                onPrepareOptionsMenu2(menu);
                // The interface's default behaviour runs after the sync item's visibility has been
                // set.
                MenuProvider.super.onPrepareMenu(menu);
            }
        });
    }

    // The inflated menu holds the sync item, whose visibility is set in onPrepareOptionsMenu2.
    public void onCreateOptionsMenu2(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.prefs, menu);
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final @Nullable String rootKey) {
        addPreferencesFromResource(getPrefsXmlId());
    }

    @Override
    public void onDisplayPreferenceDialog(final Preference preference) {
        final FragmentManager fm;
        try {
            // getParentFragmentManager throws IllegalStateException when the fragment is not
            // attached.
            fm = getParentFragmentManager();
        } catch (final IllegalStateException e) {
            // do not crash if the fragment is not attached
            return;
        }
        // A dialog already shown under this tag blocks any further dialog request, including the
        // default ones handled by super. A repeated tap therefore cannot stack a second height
        // dialog.
        if (null != fm.findFragmentByTag(Integer.toString(1117))) {
            return;
        }
        if (preference instanceof UserHeightDialogPreference) {
            final UserHeightPreferenceDialogFragmentCompat heightDialogFragment = UserHeightPreferenceDialogFragmentCompat.Companion.newInstance(preference.getKey());
            // The target fragment and request code let the dialog fragment reach this fragment
            // when it finishes.
            heightDialogFragment.setTargetFragment(this, 1117);
            heightDialogFragment.show(fm, Integer.toString(1117));
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    // Only the sync item is handled: it starts a server sync of profile and events. Any other item
    // returns false, so other handlers can take it.
    public boolean onOptionsItemSelected2(final MenuItem item) {
        final PrefsActivity2 prefsActivity2 = getPrefsActivity();
        if (prefsActivity2 == null || prefsActivity2.isFinishing()) {
            return false;
        }
        if (item.getItemId() == R.id.syncButton) {
            final ServerSyncConfig serverSyncConfiguration = new ServerSyncConfig();
            serverSyncConfiguration.syncProfile = true;
            serverSyncConfiguration.syncEvents = true;
            final IServerSyncCallback callback = result -> {
                if (prefsActivity2.isFinishing()) {
                    return;
                }
                // The entries are refreshed from stored values after both success and failure; any
                // other result leaves them untouched.
                if (ServerSyncResult.SUCCESS.equals(result) || ServerSyncResult.FAILURE.equals(result)) {
                    suppressProfileUpload = true;
                    try {
                        final CcnfPreferences prefs = prefsActivity2.getAppContext().getPreferences();
                        // The height and gender entries are cast without a check, so the XML must
                        // bind those keys to UserHeightDialogPreference and
                        // ListPreferenceWithSummary.
                        final Preference heightPref = findPreference("height");
                        if (heightPref != null) {
                            final double currentHeightCentimeters = prefs.getHeightCm(prefsActivity2);
                            ((UserHeightDialogPreference) heightPref).setValue(currentHeightCentimeters);
                        }
                        final Preference birthdayPref = findPreference("birthday");
                        if (birthdayPref != null) {
                            final Calendar birthday = prefs.getUserBirthday(prefsActivity2);
                            final long selectedDate = birthday.getTimeInMillis();
                            // Birthday gets only a new summary, formatted with the device's long
                            // date format; its stored value is not written here.
                            birthdayPref.setSummary(DateFormat.getLongDateFormat(prefsActivity2).format(selectedDate));
                        }
                        final Preference genderPref = findPreference("gender");
                        if (genderPref != null) {
                            final Gender currentGender = prefs.getGender(prefsActivity2);
                            ((ListPreferenceWithSummary) genderPref).setValue(currentGender.getCode());
                        }
                    } finally {
                        suppressProfileUpload = false;
                    }
                }
            };
            // The application delegate comes from the static application instance; the callback
            // above handles the result.
            prefsActivity2.getAppContext().getServerSyncManager().performServerSync(
                    CalneNiaStaticApplication.getInstance(prefsActivity2.getApplication(), prefsActivity2).getApplicationDelegate(), prefsActivity2,
                    prefsActivity2.getAppContext(), callback, serverSyncConfiguration);
            return true;
        } else {
            return false;
        }
    }

    public void onPrepareOptionsMenu2(final Menu menu) {
        final PrefsActivity2 prefsActivity2 = getPrefsActivity();
        if (prefsActivity2 == null || prefsActivity2.isFinishing()) {
            return;
        }
        // The sync item shows only in the WORLD edition and only while the navigation drawer is
        // closed.
        final boolean drawerOpen = prefsActivity2.isNavDrawerOpen();
        final CcnfEdition edition = prefsActivity2.getAppContext().getEdition();
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(edition);
        MenuItem item;
        item = menu.findItem(R.id.syncButton);
        if (item != null) {
            item.setVisible(!drawerOpen && isWorldEdition);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered on every resume, to pair with the unregister in onStop.
        final AbstractCalneNiaActivity prefsActivity = getPrefsActivity();
        if (prefsActivity != null) {
            // The app context is cast to ICcnfAppContext to reach the preferences API.
            final CcnfPreferences prefs = ((ICcnfAppContext) prefsActivity.getAppContext()).getPreferences();
            prefs.registerOnSharedPreferenceChangeListener(prefsActivity, this);

            // The birthday summary is rebuilt on each resume, since the stored value may have
            // changed while the fragment was not listening.
            final Preference birthdayPref = findPreference("birthday");
            if (birthdayPref != null) {
                final long selectedDate = prefs.getUserBirthday(prefsActivity).getTimeInMillis();
                birthdayPref.setSummary(DateFormat.getLongDateFormat(prefsActivity).format(selectedDate));
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onSharedPreferenceChanged(final SharedPreferences sharedPref, final String key) {
        final PrefsActivity2 prefsActivity2 = getPrefsActivity();
        if (prefsActivity2 == null || prefsActivity2.isFinishing()) {
            return;
        }
        // A null key means the preferences were cleared. The activity is closed instead of trying
        // to refresh entries that now show stale data.
        final boolean preferencesReloaded = key == null;
        if (preferencesReloaded) {
            prefsActivity2.finish();
            return;
        }

        final CcnfEdition edition = prefsActivity2.getAppContext().getEdition();
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(edition);
        final CcnfPreferences prefs = prefsActivity2.getAppContext().getPreferences();
        // A unit-system change only re-renders the height summary in the new units, and only when
        // a height is stored.
        if ("unitsystem2".equals(key)) {
            final Preference heightPref = findPreference("height");
            if ((heightPref != null) && prefs.isHeightSet(prefsActivity2)) {
                ((IUpdateSummaryPreference) heightPref).updateSummary();
            }
        }
        if ("birthday".equals(key)) {
            final Preference birthdayPref = findPreference("birthday");
            // The summary is only replaced when a birthday is actually stored.
            if ((birthdayPref != null) && prefs.isUserBirthdaySet(prefsActivity2)) {
                final long selectedDate = prefs.getUserBirthday(prefsActivity2).getTimeInMillis();
                birthdayPref.setSummary(DateFormat.getLongDateFormat(prefsActivity2).format(selectedDate));
            }
        }
        // WORLD uploads run only for changes the user made, not for the write-back after a sync.
        // The birthday is sent as a DateNoTime made from the stored Calendar.
        if ((isWorldEdition) && (!suppressProfileUpload) && ("birthday".equals(key))) {
            if (prefs.isUserBirthdaySet(prefsActivity2)) {
                final Calendar userBirthday = prefs.getUserBirthday(prefsActivity2);
                final IWorldPublicDataAccess worldDataAccess = (IWorldPublicDataAccess) prefsActivity2.getAppContext().getDataAccess();
                worldDataAccess.uploadBirthday(prefsActivity2,
                      new DefaultDataAccessCallbackWithErrorCheck<>(prefsActivity2, prefsActivity2.getAppContext().getSupportConfig()),
                      new DateNoTime(userBirthday.getTime()));
            }
        }
        if ((isWorldEdition) && (!suppressProfileUpload) && ("height".equals(key))) {
            if (prefs.isHeightSet(prefsActivity2)) {
                // Height is stored in centimetres and uploaded in that unit.
                final double userHeight = prefs.getHeightCm(prefsActivity2);
                final IWorldPublicDataAccess worldDataAccess = (IWorldPublicDataAccess) prefsActivity2.getAppContext().getDataAccess();
                worldDataAccess.uploadBodyHeight(prefsActivity2, new DefaultDataAccessCallbackWithErrorCheck<>(prefsActivity2,
                      prefsActivity2.getAppContext().getSupportConfig()), userHeight);
            }
        }
        if ((isWorldEdition) && (!suppressProfileUpload) && ("gender".equals(key))) {
            if (prefs.isGenderSet(prefsActivity2)) {
                // Gender is read straight from the changed SharedPreferences, with the default
                // gender code as fallback, instead of through CcnfPreferences as birthday and
                // height are.
                final String genderCode = sharedPref.getString(key, IPreferencesDefaults.DEFAULT_GENDER_CODE);
                final IWorldPublicDataAccess worldDataAccess = (IWorldPublicDataAccess) prefsActivity2.getAppContext().getDataAccess();
                worldDataAccess.uploadGender(prefsActivity2,
                      new DefaultDataAccessCallbackWithErrorCheck<>(prefsActivity2, prefsActivity2.getAppContext().getSupportConfig()), genderCode);
            }
        }
        // A database-locale change in WORLD starts a partial sync limited to sport categories and
        // sports, all foods and food categories. It passes no callback, so the result is not
        // handled here.
        if (isWorldEdition && ("dblocale".equals(key))) {
            final ServerSyncConfig serverSyncConfiguration = new ServerSyncConfig();
            serverSyncConfiguration.syncConsumptions = false;
            serverSyncConfiguration.syncTrainings = false;
            serverSyncConfiguration.syncJobActivities = false;
            serverSyncConfiguration.syncFoodFavorites = false;
            serverSyncConfiguration.syncSportFavorites = false;
            serverSyncConfiguration.syncLists = false;

            serverSyncConfiguration.syncSportCategoriesAndSports = true;
            serverSyncConfiguration.syncAllFoods = true;

            serverSyncConfiguration.syncWeightDiary = false;
            serverSyncConfiguration.syncProfile = false;
            serverSyncConfiguration.syncProducers = false;
            serverSyncConfiguration.syncFoodCategories = true;
            serverSyncConfiguration.syncEvents = false;

            // Start and end dates are explicitly cleared on the fresh config.
            serverSyncConfiguration.startDate = null;
            serverSyncConfiguration.endDate = null;
            prefsActivity2.getAppContext().getServerSyncManager().performServerSync(
                  CalneNiaStaticApplication.getInstance(prefsActivity2.getApplication(), prefsActivity2).getApplicationDelegate(),
                  prefsActivity2, prefsActivity2.getAppContext(), null, serverSyncConfiguration);
        }
        if ("applocale".equals(key) && Util.getSdkVersion() >= Build.VERSION_CODES.TIRAMISU) {
            // The stored value is lowercased into a language tag, falling back to "en" when the
            // key is missing; "DE", for example, becomes Locale "de". Only that single locale is
            // handed to the LocaleManager.
            final Locale locale = Locale.forLanguageTag(sharedPref.getString(key, "en").toLowerCase(Locale.ENGLISH));
            prefsActivity2.getSystemService(LocaleManager.class).setApplicationLocales(new LocaleList(locale));
        }
    }

    @Override
    public void onStop() {
        // The unregister runs before super.onStop, and only when an activity is still attached to
        // provide the preferences.
        final AbstractCalneNiaActivity prefsActivity = getPrefsActivity();
        if (prefsActivity != null) {
            final CcnfPreferences prefs = ((ICcnfAppContext) prefsActivity.getAppContext()).getPreferences();
            prefs.unregisterOnSharedPreferenceChangeListener(prefsActivity, this);
        }
        super.onStop();
    }

}
