/*
 * Builds the About preferences screen. onCreate looks up each known preference by key and, when it
 * exists, sets its summary or attaches a click handler that first checks that the host activity is
 * still alive. The handlers open a browser intent, the app store, mail, a consent form, or a
 * dialog fragment built from a Bundle with a caller key, title and message. ChangeLogLoader reads
 * the change log off the main thread, and ReleaseNotesDialogFragment shows it as HTML. The
 * database version summary is filled in later by a data-access callback that ends in
 * displayDbVersion.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.lang.ref.WeakReference;

import ads.AdMobUtil;

import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AlertYesNoCancelDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.billing.appstore.AppStoreLauncher;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.ChangeLogReader;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

/**
 * About preferences.
 */
public class AboutPrefsFragment extends PrefsFragment {

    /**
     * Log tag for error logging, also passed to devLog in onCreate.
     */
    private static final String TAG = "AboutPrefsFragment";

    /**
     * MIME type and encoding handed to WebView.loadDataWithBaseURL, so the change log string is
     * rendered as UTF-8 HTML.
     */
    private static final String HTML_MIME_TYPE = "text/html"; //$NON-NLS-1$
    private static final String HTML_ENCODING = "utf-8"; //$NON-NLS-1$

    /**
     * Dialog fragment that shows an HTML message in a WebView with a title and a single OK button,
     * passing itself as the button's click listener. Its arguments must hold KEY_MESSAGE_STRING,
     * or onCreateDialog throws.
     */
    public static class ReleaseNotesDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

        /**
         * Bundle key under which the HTML text must be passed; ChangeLogLoader writes it.
         */
        public static final String KEY_MESSAGE_STRING = "messageString"; //$NON-NLS-1$

        /** {@inheritDoc} */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            // The base dialog is created first so there is something to return when the activity
            // is gone or finishing, in which case no WebView is built.
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            final FragmentActivity activity = this.getActivity();
            if ((activity == null) || activity.isFinishing()) {
                return dialog;
            }


            this.devLog(activity, "ReleaseNotesDialogFragment", "onCreateDialog"); //$NON-NLS-1$ //$NON-NLS-2$

            // A missing Bundle and a missing message are both treated as programming errors and
            // fail fast with IllegalStateException instead of showing an empty dialog.
            final Bundle args = this.getArguments();
            if(args == null) {
                throw new IllegalStateException("message was not set"); //$NON-NLS-1$
            }
            final String message = args.getString(KEY_MESSAGE_STRING);
            if(message == null) {
                throw new IllegalStateException("message was not set"); //$NON-NLS-1$
            }

            // init WebView with data
            final WebView wv = new WebView(activity);
            // With a null base URL and null history URL, the HTML is loaded as standalone data.
            wv.loadDataWithBaseURL(null, message, HTML_MIME_TYPE, HTML_ENCODING, null);

            // create the dialog builder
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).
                    setTitle(this.getString(R.string.prefs_about_releases_title)).
                    setView(wv).
                    setPositiveButton(org.calnenia.android.common.R.string.common_ok, this).
                    create();
            // If the builder gives no dialog, setShowsDialog(false) stops the DialogFragment from
            // trying to show a dialog window, and null is returned.
            if (alertDialog == null) {
                this.setShowsDialog(false);
            }

            return alertDialog;
        }

    }

    /**
     * Reads the HTML change log on a background thread, then shows it in a
     * ReleaseNotesDialogFragment back on the main thread. It holds the activity only weakly, so a
     * pending task does not keep a closed activity in memory.
     */
    private static class ChangeLogLoader extends AsyncTask<Void, Void, String> {

        /**
         * Cleared once the activity is no longer strongly referenced, which is why each step
         * re-reads and re-checks it.
         */
        private final WeakReference<FragmentActivity> activityRef;

        ChangeLogLoader(final FragmentActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(final Void... params) {
            // Returns null when the activity is gone or finishing; onPostExecute treats null as
            // nothing to show.
            final FragmentActivity activity = this.activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                final ChangeLogReader r = new ChangeLogReader(activity);
                return r.getHtmlChangelog();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String changelog) {

            final FragmentActivity activity = this.activityRef.get();
            // Runs on the main thread and bails out if the activity died during loading or no
            // change log was produced, so no fragment transaction is attempted on a dead activity.
            if ((activity == null) || activity.isFinishing() || (changelog == null)) {
                return;
            }

            final Bundle bundle = new Bundle();
            // The value 1092 serves both as the caller key in the arguments and as the fragment
            // tag below.
            bundle.putLong("callerKey", 1092L); //$NON-NLS-1$
            bundle.putString(ReleaseNotesDialogFragment.KEY_MESSAGE_STRING, changelog);

            final ReleaseNotesDialogFragment infoDialog = new ReleaseNotesDialogFragment();
            infoDialog.setArguments(bundle);

            // show() can throw, for example IllegalStateException after the activity state has
            // been saved; the failure is only logged and the dialog is not shown.
            try {
                infoDialog.show(activity.getSupportFragmentManager(), Long.toString(1092L));
            } catch (final RuntimeException re) {
                Log.e(TAG, "Display of info dialog failed.", re); //$NON-NLS-1$
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    protected int getPrefsXmlId() {
        // The preference XML whose keys onCreate looks up below.
        return R.xml.about_prefs;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // super.onCreate runs first so the preferences exist before findPreference is called.
        super.onCreate(savedInstanceState);

        final PrefsActivity2 ourActivity = this.getPrefsActivity();

        // Without a live host activity nothing below is wired up, so every preference is left
        // without a summary set here and without a click handler.
        if ((ourActivity == null) || ourActivity.isFinishing()) {
            return;
        }

        this.devLog(TAG, "onCreate"); //$NON-NLS-1$

        // displayed app version
        final CcnfEdition edition = ourActivity.getAppContext().getEdition();
        final Preference appVersionPreference = this.findPreference("appVersionPreference"); //$NON-NLS-1$
        if (appVersionPreference != null) {
            // "N/A" stays when the package lookup throws NameNotFoundException or the package
            // reports no versionName.
            String versionName = "N/A"; //$NON-NLS-1$
            try {
                final PackageInfo pi = ourActivity.getPackageManager().getPackageInfo(
                        ourActivity.getPackageName(), 0);
                if (pi.versionName != null) {
                    versionName = pi.versionName;
                }
            } catch (final PackageManager.NameNotFoundException re) {
                // ignore
            }
            appVersionPreference.setSummary(versionName);

            // Tapping the version entry shows the change log, the same as changeLogPreference.
            // Like the other handlers, it returns false when the fragment has no live activity, so
            // the click counts as unhandled.
            appVersionPreference.setOnPreferenceClickListener(pref -> {
                final FragmentActivity activity = AboutPrefsFragment.this.getActivity();
                if ((activity == null) || activity.isFinishing()) {
                    return false;
                }

                // A new AsyncTask is made per tap because one instance can execute only once;
                // several quick taps can each open a dialog.
                new ChangeLogLoader(activity).execute();
                return true;
            });
        }

        // displayed DB version
        final Preference dbVersionPreference = this.findPreference("dbVersionPreference"); //$NON-NLS-1$
        if (dbVersionPreference != null) {
            // The WORLD edition gets a fixed summary of "56" without touching the database; other
            // editions query it asynchronously.
            if (edition == CcnfEdition.WORLD) {
                // no internal database to show here
                dbVersionPreference.setSummary(String.valueOf(56));
            } else {
                // Every outcome ends in setDbVersionSummary. Failure, cancellation and a null
                // database all pass -1, which displayDbVersion shows as "---".
                final IDataAccessCallback<ICcnfDatabase> dbCallback = new IDataAccessCallback<ICcnfDatabase>() {

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        setDbVersionSummary(AboutPrefsFragment.this, dbVersionPreference, -1);
                    }

                    @Override
                    public void onSuccess(final ICcnfDatabase result) {
                        if (result == null) {
                            setDbVersionSummary(AboutPrefsFragment.this, dbVersionPreference, -1);
                        } else {
                            // The value from getEncryptedOfflineDbVersion is what displayDbVersion
                            // compares and shows.
                            setDbVersionSummary(AboutPrefsFragment.this, dbVersionPreference, result.getEncryptedOfflineDbVersion());
                        }
                    }

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true; // indeed
                    }

                    @Override
                    public void onCancelled() {
                        setDbVersionSummary(AboutPrefsFragment.this, dbVersionPreference, -1);
                    }

                };
                // The summary is not set here but later from the callback; until then it keeps its
                // earlier value.
                ourActivity.getAppContext().getDataAccess().getInternalDatabaseAccess(ourActivity, dbCallback);
            }
        }

        // displayed app store name
        final Preference appStorePreference = this.findPreference("appStorePreference"); //$NON-NLS-1$
        if (appStorePreference != null) {
            // The summary shows the name of the current app store; a tap hands off to
            // AppStoreLauncher.
            final String appStoreName = ourActivity.getAppContext().getCurrentAppStore(ourActivity).getName(ourActivity);
            appStorePreference.setSummary(appStoreName);
            appStorePreference.setOnPreferenceClickListener(pref -> {
                final Activity activity = this.getActivity();
                if ((activity == null) || activity.isFinishing()) {
                    return false;
                }

                // launch app store
                final IAppContext appContext = ((AbstractCalneNiaActivity) activity).getAppContext();
                new AppStoreLauncher(appContext).launch(activity);
                return true;
            });
        }

        // navigate to homepage
        final Preference homepagePreference = this.findPreference("homepagePreference"); //$NON-NLS-1$
        if (homepagePreference != null) {
            homepagePreference.setOnPreferenceClickListener(pref -> {
                // The cast assumes an AboutPrefsActivity host. The homepage URL comes from a
                // string resource.
                final AboutPrefsActivity activity = (AboutPrefsActivity) AboutPrefsFragment.this.getActivity();
                if ((activity == null) || activity.isFinishing()) {
                    return false;
                }

                final Uri homepageUri = Uri.parse(activity.getString(R.string.main_navdrawer_homepage_url));
                try {
                    final Intent myIntent = new Intent(Intent.ACTION_VIEW, homepageUri);
                    // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AboutPrefsFragment.this.startActivity(myIntent);
                } catch (final ActivityNotFoundException anfe) {
                    // Shown when no app handles ACTION_VIEW for the URL, so the user sees a short
                    // multi-line snackbar instead of a crash.
                    SnackbarManager.show(
                            Snackbar.with(activity)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(org.calnenia.android.common.R.string.error_nobrowser)
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    .animation(true)
                            ,
                            activity);
                } catch (final SecurityException se) {
                    // A SecurityException from starting the target activity gets its own message.
                    SnackbarManager.show(
                            Snackbar.with(activity)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(org.calnenia.android.common.R.string.error_browser_security)
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    .animation(true)
                            ,
                            activity);
                }
                return true;
            });

        }

        // display legals related info (license)
        final Preference licensePreference = this.findPreference("licensePreference"); //$NON-NLS-1$
        if (licensePreference != null) {
            licensePreference.setOnPreferenceClickListener(pref -> {
                final FragmentActivity activity = this.getActivity();
                if ((activity == null) || activity.isFinishing()) {
                    return false;
                }

                // The license text is twelve string resources joined in this fixed order with no
                // separator, so any spacing or markup between parts must be inside the resources
                // themselves.
                final String string01 = this.getString(R.string.prefs_about_license_dialog_text01);
                final String string02 = this.getString(R.string.prefs_about_license_dialog_text02);
                final String string03 = this.getString(R.string.prefs_about_license_dialog_text03);
                final String string04 = this.getString(R.string.prefs_about_license_dialog_text04);
                final String string05 = this.getString(R.string.prefs_about_license_dialog_text05);
                final String string06 = this.getString(R.string.prefs_about_license_dialog_text06);
                final String string07 = this.getString(R.string.prefs_about_license_dialog_text07);
                final String string08 = this.getString(R.string.prefs_about_license_dialog_text08);
                final String swiss = this.getString(R.string.prefs_about_license_dialog_swiss);
                final String a_iphone = this.getString(R.string.prefs_about_license_dialog_mycalorieapp);
                final String string09 = this.getString(R.string.prefs_about_license_dialog_text09);
                final String emoji = this.getString(R.string.prefs_about_license_dialog_emoji);

                final Bundle bundle = new Bundle();
                // Arguments for InfoDialogFragment under the keys callerKey, titleString and
                // messageString; 1091 is also used as the fragment tag.
                bundle.putLong("callerKey", 1091L); //$NON-NLS-1$
                bundle.putString("titleString", this.getString(R.string.prefs_about_license_title)); //$NON-NLS-1$
                bundle.putString("messageString", string01 + string02 + string03 + string04 + string05 + string06 + string07 + string08 + swiss + a_iphone + string09 + emoji); //$NON-NLS-1$

                final InfoDialogFragment infoDialog = new InfoDialogFragment();
                infoDialog.setArguments(bundle);

                try {
                    // Guarded like the change log dialog: a failure to show is logged, and the
                    // click still returns true.
                    infoDialog.show(activity.getSupportFragmentManager(), Long.toString(1091L));
                } catch (final RuntimeException re) {
                    Log.e(TAG, "Display of info dialog failed.", re); //$NON-NLS-1$
                }
                return true;
            });

        }

        // display info regarding database backup and restore
        final Preference diagnosisPreference = this.findPreference("diagnosisPreference"); //$NON-NLS-1$
        if (diagnosisPreference != null) {
            diagnosisPreference.setOnPreferenceClickListener(pref -> {
                // Always reports the click as handled, even when pressedDiagnosisPreference
                // returns early because the activity is missing.
                AboutPrefsFragment.this.pressedDiagnosisPreference();
                return true;
            });
        }

        // send mail to developer
        final Preference mailPreference = this.findPreference("emailPreference"); //$NON-NLS-1$
        if (mailPreference != null) {
            mailPreference.setOnPreferenceClickListener(pref -> {
                final Activity activity = this.getActivity();
                if ((activity == null) || activity.isFinishing()) {
                    return false;
                }

                // The cast assumes an AboutPrefsActivity host; the mail action is delegated to it
                // with a null view.
                final AboutPrefsActivity prefsactivity = (AboutPrefsActivity) activity;
                prefsactivity.pressedNavDrawerMailButton(null);
                return true;
            });
        }

        // shows URL that points to FAQ
        final Preference faqPreference = this.findPreference("faqPreference"); //$NON-NLS-1$
        if (faqPreference != null) {
            faqPreference.setOnPreferenceClickListener(pref -> {
                final AboutPrefsActivity prefsactivity = (AboutPrefsActivity) AboutPrefsFragment.this.getActivity();
                if ((prefsactivity == null) || prefsactivity.isFinishing()) {
                    return false;
                }

                try {
                    // getFaqUri is inside the try, but only ActivityNotFoundException and
                    // SecurityException are caught; anything else it throws propagates.
                    final Uri faqUri = prefsactivity.getAppContext().getFaqUri(prefsactivity);
                    final Intent myIntent = new Intent(Intent.ACTION_VIEW, faqUri);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AboutPrefsFragment.this.startActivity(myIntent);
                } catch (final ActivityNotFoundException anfe) {
                    // Same snackbar handling as the homepage entry, shown on the prefs activity.
                    SnackbarManager.show(
                            Snackbar.with(prefsactivity)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(org.calnenia.android.common.R.string.error_nobrowser)
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    .animation(true)
                            ,
                            prefsactivity);
                } catch (final SecurityException se) {
                    SnackbarManager.show(
                            Snackbar.with(prefsactivity)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(org.calnenia.android.common.R.string.error_browser_security)
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    .animation(true)
                            ,
                            prefsactivity);
                }
                return true;
            });
        }

        // lets users view the changelog
        final Preference changelogPreference = this.findPreference("changeLogPreference"); //$NON-NLS-1$
        if (changelogPreference != null) {
            changelogPreference.setOnPreferenceClickListener(pref -> {
                final FragmentActivity activity = this.getActivity();
                if ((activity == null) || activity.isFinishing()) {
                    return false;
                }

                // Starts the same loader as the version entry.
                new ChangeLogLoader(activity).execute();
                return true;
            });
        }

        // lets users edit an existing network consent
        final Preference editConsentPreference = this.findPreference("editConsentPreference"); //$NON-NLS-1$
        if (editConsentPreference != null) {
            // The consent entry is offered only when the app context says ads are displayed;
            // otherwise it is hidden, not removed.
            if (ourActivity.getAppContext().hasToDisplayAds(ourActivity)) {
                editConsentPreference.setOnPreferenceClickListener(pref -> {
                    final AboutPrefsActivity prefsactivity = (AboutPrefsActivity) this.getActivity();
                    if ((prefsactivity == null) || prefsactivity.isFinishing()) {
                        return false;
                    }

                    final AdMobUtil adMobUtil = prefsactivity.getAppContext().getAdMobUtil(prefsactivity);
                    // If the form cannot be shown, the tap does nothing but is still reported as
                    // handled.
                    if (adMobUtil.canShowConsentForm()) {
                        adMobUtil.showConsentForm(prefsactivity, true);
                    }
                    return true;
                });
            } else {
                editConsentPreference.setVisible(false);
            }
        }
    }

    /**
     * Handles a tap on diagnosis. The FULL and PURINE editions first get a yes/no/cancel backup
     * dialog, with 1125 as caller key and tag. Every other edition goes straight to the activity's
     * pressedDiagnosisPreference with false.
     */
    private void pressedDiagnosisPreference() {

        // The cast assumes an AboutPrefsActivity host; a missing or finishing activity makes the
        // tap a no-op.
        final AboutPrefsActivity prefsactivity = (AboutPrefsActivity) this.getActivity();
        if ((prefsactivity == null) || prefsactivity.isFinishing()) {
            return;
        }

        final ICcnfAppContext appContext = prefsactivity.getAppContext();
        final CcnfEdition edition = appContext.getEdition();

        // Calling equals on the constants stays safe if getEdition returns null; that case falls
        // to the else branch.
        if (CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition)) {

            // for full version display a dialog regarding the backup
            final Bundle bundle = new Bundle();
            bundle.putLong("callerKey", 1125L); //$NON-NLS-1$
            bundle.putString("titleString", this.getString(R.string.prefs_about_diagnosis_backup_title)); //$NON-NLS-1$
            bundle.putString("messageString", this.getString(R.string.prefs_about_diagnosis_backup_text)); //$NON-NLS-1$

            final AlertYesNoCancelDialogFragment infoDialog = new AlertYesNoCancelDialogFragment();
            infoDialog.setArguments(bundle);

            // display the above show dialog (possibly this will fail)
            try {
                // A failure to show the backup dialog is only logged.
                infoDialog.show(prefsactivity.getSupportFragmentManager(), Long.toString(1125L));
            } catch (final RuntimeException re) {
                Log.e(TAG, "Display of dialog failed", re); //$NON-NLS-1$
            }

        } else {

            // for other editions don't display backup dialog, just start diagnosis
            prefsactivity.pressedDiagnosisPreference(false);

        }

    }

    /**
     * @param preference the preference on this preference fragment to modify
     * @param currentVersion the version that are we going to use to update the preference
     */
    private void displayDbVersion(final Preference preference, final int currentVersion) {
        // Builds the reference string "25122056" by appending 56 to "251220"; it always starts the
        // summary.
        final String newESDSLocator = "251220" + String.valueOf(56); //$NON-NLS-1$
        final String newESDSLocatorString = String.valueOf(currentVersion);
        // Compares as strings. Only a currentVersion of exactly 25122056 gives the bare reference
        // value; for example, 7 gives "25122056 / 7", while 0 or -1 gives "25122056 / ---".
        if (newESDSLocator.equals(newESDSLocatorString)) {

            preference.setSummary(newESDSLocator);

        } else {

            // Values below 1, including the -1 passed on failure, are shown as "---".
            if (currentVersion < 1) {
                preference.setSummary(newESDSLocator + " / ---"); //$NON-NLS-1$
            } else {
                preference.setSummary(newESDSLocator + " / " + newESDSLocatorString); //$NON-NLS-1$
            }

        }
    }

    /**
     * @param fragment the preference fragment to modify
     * @param dbVersionPreference the current version preference
     * @param currentDbVersion the db version to use to update the dbVersion field
     */
    static void setDbVersionSummary(final AboutPrefsFragment fragment, final Preference dbVersionPreference, final int currentDbVersion) {
        // Static entry point used by the data-access callback in onCreate; it forwards to the
        // private displayDbVersion of the given fragment, which must not be null.
        fragment.displayDbVersion(dbVersionPreference, currentDbVersion);
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepareOptionsMenu2(final Menu menu) {
        // Lets the base class prepare the menu before entries are hidden.
        super.onPrepareOptionsMenu2(menu);

        //remove sync menu entry as it is not supported here
        final MenuItem syncItem = menu.findItem(R.id.syncButton);
        // Sync is hidden on this screen; the null check allows menus without that item.
        if (syncItem != null) {
            syncItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again on each resume; if no prefs activity is available, nothing is
        // registered.
        AbstractCalneNiaActivity prefsActivity = getPrefsActivity();
        if (prefsActivity != null) {
            // The cast assumes the app context is an ICcnfAppContext. Registration passes the
            // activity together with this fragment as the listener.
            ICcnfAppContext appContext = (ICcnfAppContext) prefsActivity.getAppContext();
            // register to be called when preferences are changed
            appContext.getPreferences().registerOnSharedPreferenceChangeListener(prefsActivity, this);
        }
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, matching the registration in onResume; with no
        // activity, nothing is removed.
        AbstractCalneNiaActivity prefsActivity = getPrefsActivity();
        if (prefsActivity != null) {
            ICcnfAppContext appContext = (ICcnfAppContext) prefsActivity.getAppContext();
            // unregister so that this is not called unnecessarily when another activity is active
            appContext.getPreferences().unregisterOnSharedPreferenceChangeListener(prefsActivity, this);
        }

        super.onStop();
    }

}
