/*
 * Base activity for the app's screens, combining a splash screen, banner, house and interstitial
 * ads, runtime permission prompts, a navigation drawer, help cards and data access error dialogs.
 * In onCreate it installs the splash screen, registers with the character manager and adds a back
 * callback; onResume then replays the state captured in onPause, decides between an interstitial
 * and a banner, and either reports denied mandatory permissions or requests missing ones. onPause
 * undoes the ad views and dismisses a pending error dialog. Each dialog is a fragment built from a
 * bundle holding "callerKey", "titleString" and "messageString", and its button comes back to
 * onClick, which dispatches on caller key 100 (data access error), 101 (permission explanation) or
 * 102 (permission denied). The interstitial wrapper is a static field shared by every instance,
 * and the time of its last display is kept in the common preferences.
 */
package org.calnenia.android.common.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.nispok.snackbar.SnackbarManager;

import app.util.FileUtil;

import ads.AdListenerCallback;
import ads.AdMobBanner;
import ads.AdMobUtil;
import ads.HouseAdConfig;
import ads.InterstitialWrapper;

import dialog.DialogClickListener;

import splash.SplashScreenHelper;

import sections.SectionVisibility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.calnenia.android.common.R;
import org.calnenia.android.common.billing.characters.ICharacterManagerListener;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.context.SupportConfiguration;
import org.calnenia.android.common.dataaccess.error.DataAccessErrorResolveStrategy;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.android.common.helpcard.IHelpCardDisplayer;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.CatchedLinearLayout;

/**
 * <p>Abstract activity which provides some common functions & components.</p>
 * <ul>
 * <li>Installs a splash screen.</li>
 * <li>Manages (optional) banner ads.</li>
 * <li>Allows to display (optional) interstitial ads.</li>
 * <li>Allows to add a navigation drawer with a toolbar.</li>
 * </ul>
 *
 * @param <T> the concrete application context implementation class.
 */
public abstract class AbstractCalneNiaActivity<T extends IAppContext> extends AppCompatActivity15 implements
        DialogClickListener, ICharacterManagerListener, IHelpCardDisplayer {
    /**
     * Delay in milliseconds that removeBannerAd waits before destroying a banner it has already
     * detached from the layout.
     */
    public static final long DEFAULT_POST_DELAYED_DELAY = 200L;
    /**
     * While false, checkForInterstitialDisplay stores the current time on the first eligible
     * check, so the first interstitial waits a full pause. When true, that date stays unset and
     * every check takes the first-run branch again.
     */
    protected static final boolean DEBUG_INTERSTITIAL_ADS = false;

    private static final String TAG = "AbstractCalneNiaActivity";

    /**
     * Platform line separator used to build every dialog message in this class.
     */
    private static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();

    /**
     * View ids given to the banner view and the house ad image, so that later calls can find them
     * again in the main layout and remove them.
     */
    static final int AD_VIEW_ID = R.id.adView;
    static final int IMAGE_VIEW_ID = R.id.adImageView;

    /**
     * Bundle key under which performActionAfterDataAccessErrorDialog survives a save and restore
     * of instance state.
     */
    private static final String KEY_PERFORM_ACTION_AFTER_DATA_ACCESS_ERROR_DIALOG =
            "performActionAfterDataAccessErrorDialog";
    /**
     * 5 * 60 * 60 * 1000 = 18,000,000 ms. An interstitial is loaded only when more than this has
     * passed since the last recorded display.
     */
    private static final long MIN_INTERSTITIAL_PAUSE = 5 * 60 * 60 * 1000L; // 5 hours
    /**
     * Read in onCreate and again in featureChanged. It gates interstitial display, ad loading in
     * onResume and ad removal in onPause; while false, showInterstitialAd drops the cached
     * interstitial.
     */
    protected boolean hasToDisplayAds = true;
    /**
     * Set by setSupportActionBar and handed to the drawer toggle in initNavDrawer; it stays null
     * if no toolbar was set first.
     */
    private Toolbar toolbar;
    /**
     * True once a loaded banner is attached, false after removeBannerAd detaches it. A failed load
     * swaps in the house ad only while this is false.
     */
    private boolean displayingBannerAd;

    /**
     * Set only by onRequestPermissionsResult when a request comes back denied, and read by
     * onResume. It is reset at the start of requestAppPermissions and when the denied dialog (key
     * 102) is confirmed.
     */
    private boolean permissionRequestFailed;

    /**
     * The drawer fields stay null until initNavDrawer finds both views, so every user of them
     * checks for null first.
     */
    protected DrawerLayout navDrawerLayout;
    protected ActionBarDrawerToggle navDrawerToggle;
    protected View navDrawerView;

    /**
     * Sends debug output through the app context's dev log instead of calling Log directly.
     */
    protected void devLog(String tag, String msg) {
        getAppContext().getDevLog().d(tag, msg);
    }

    /**
     * Displays the data access error in a dialog.
     *
     * @param error               the error to be handled.
     * @param supportConfiguration the application specific support data needed to resolve certain data access errors.
     */
    public void handleDataAccessError(final IDataAccessError error, final SupportConfiguration supportConfiguration) {
        // Uses false, so confirming this dialog never triggers performAfterDataAccessError.
        handleDataAccessError(error, supportConfiguration, false);
    }

    /**
     * Dismisses the snackbar and falls back to a chooser if no activity was found for the given Intent.
     */
    @Override
    public void startActivity(Intent intent) {
        // Dismisses any visible snackbar before the next screen starts.
        cancelSnackbar();
        // A null intent becomes an empty one, so the super call always gets a non-null argument.
        if (intent == null) {
            intent = new Intent();
        }
        try {
            // When the target component has this dispatcher's short class name, the component is
            // removed so the intent is resolved from its action and data instead.
            if (intent.getComponent() != null) {
                if (".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
                    intent.setComponent(null);
                }
            }
            super.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            Log.e(TAG, "Starting another activity failed for " + intent, ex);
            try {
                super.startActivity(Intent.createChooser(intent, null));
            } catch (final RuntimeException ex2) {
                Log.e(TAG, "Starting another activity failed for " + intent, ex2);
                return;
            }
        }
    }

    /**
     * Same as the two-argument devLog, but it also passes the throwable to the dev log.
     */
    protected void devLog(String tag, String msg, Throwable throwable) {
        getAppContext().getDevLog().d(tag, msg, throwable);
    }

    /**
     * Displays the data access error in a dialog.
     *
     * @param error                              the error to be handled.
     * @param supportConfiguration               the application specific support data needed to resolve certain data access errors.
     * @param performActionAfterDataAccessError  true if this activity shall perform an action after the error was handled.
     */
    public void handleDataAccessError(final IDataAccessError error, final SupportConfiguration supportConfiguration,
                                      boolean performActionAfterDataAccessError) {
        // A finishing activity or a null error shows nothing and leaves the pending-action flag as
        // it was.
        if (this.isFinishing() || error == null) {
            return;
        }
        // The flag is read in onClick for caller key 100 and is kept across recreation through
        // onSaveInstanceState.
        this.performActionAfterDataAccessErrorDialog = performActionAfterDataAccessError;
        final StringBuilder messageText = new StringBuilder();
        // The message is built as: general heading, a blank line, the error's description, then a
        // line with the category label and the category's description.
        messageText.append(getString(R.string.dataaccess_error_general_head)).append(SYSTEM_LINE_SEPARATOR)
                .append(SYSTEM_LINE_SEPARATOR).append(error.getDescription(this)).append(SYSTEM_LINE_SEPARATOR)
                .append(getString(R.string.dataaccess_error_general_category)).append(' ')
                .append(error.getCategory().getDescription(this));
        final DataAccessErrorResolveStrategy resolveStrategy = error.getResolveStrategy();
        // For any strategy other than NONE, its description follows a blank line. A support mail
        // address is added only for the two contact strategies, so supportConfiguration is used
        // only in those two cases.
        if (!DataAccessErrorResolveStrategy.NONE.equals(resolveStrategy)) {
            messageText.append(SYSTEM_LINE_SEPARATOR).append(SYSTEM_LINE_SEPARATOR)
                    .append(resolveStrategy.getDescription(this));
            String mailAddress = null;
            if (DataAccessErrorResolveStrategy.CONTACT_APP_SUPPORT.equals(resolveStrategy)) {
                mailAddress = supportConfiguration.getAppSupportEMail(this);
            } else if (DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT.equals(resolveStrategy)) {
                mailAddress = supportConfiguration.getRemoteServerSupportEMail(this);
            }
            if (mailAddress != null) {
                messageText.append(SYSTEM_LINE_SEPARATOR).append(mailAddress);
            }
        }
        final Bundle args = new Bundle();
        // Caller key 100 marks this as the data access error dialog both in onClick and in the
        // fragment tag "100".
        args.putLong("callerKey", 100);
        args.putString("titleString",
                getString(R.string.dataaccess_error_general_title));
        args.putString("messageString", messageText.toString());
        final DialogFragment dialog = new ErrorDialogFragment();
        dialog.setArguments(args);
        try {
            // The dialog is stored before the commit so that onPause can dismiss it. If the
            // transaction throws, the reference is cleared again and the message is logged instead
            // of shown.
            curDataAccessErrorDialog = dialog;
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, Long.toString(100));
            transaction.commit();
        } catch (final RuntimeException ex) {
            curDataAccessErrorDialog = null;
            Log.e(TAG, "Display of error dialog failed.", ex);
            // Line breaks are turned into spaces, and a double space into a single one, so the
            // logged message fits on one log line.
            Log.e(TAG, "Original message to be displayed was: "
                    + messageText.toString().replace('\n', ' ').replace("  ", " "));
        }
    }

    @Override
    @SuppressLint("IntentWithNullActionLaunch")
    public void startActivity(Intent intent, Bundle options) {
        // Applies the same snackbar dismissal and null-to-empty replacement as the one-argument
        // overload, but without the chooser fallback.
        cancelSnackbar();
        if (intent == null) {
            intent = new Intent();
        }
        super.startActivity(intent, options);
    }

    // inner class to use a WeakReference to prevent a memory leak
    private static class AdLoadRetryTask implements Runnable {
        private final WeakReference activityRef;

        AdLoadRetryTask(final AbstractCalneNiaActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void run() {
            final AbstractCalneNiaActivity activity = (AbstractCalneNiaActivity) activityRef.get();
            // Does nothing once the activity has been collected or is finishing.
            if (activity != null && !activity.isFinishing()) {
                final AdMobUtil adUtil = activity.getAppContext().getAdMobUtil(activity);
                if (adUtil.isSupported()) {
                    final View adView = activity.findViewById(AD_VIEW_ID);
                    // Reloads only when the view with AD_VIEW_ID is an ad view; an
                    // IllegalArgumentException during loading is logged and ignored.
                    if (adUtil.isAdView(adView)) {
                        try {
                            adUtil.wrapAdView(adView).loadAd(activity);
                        } catch (final IllegalArgumentException e) {
                            Log.d(TAG, "Loading an ad failed. Ignoring.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Listener attached to each banner created in loadAdMobBanner; it switches between the banner
     * and the house ad depending on load results.
     */
    private final class BannerAdListener implements AdListenerCallback {
        @Override
        public void onAdFailedToLoad(final int errorCode) {
            Log.e(TAG, "error code " + errorCode);
            // The house ad replaces the banner only while no banner is displayed.
            if (!displayingBannerAd) {
                // The banner is removed and replaced by the house ad image, which addHouseAdView
                // adds only when a house ad config exists.
                removeBannerAd();
                addHouseAdView();
            }
        }

        @Override
        public void onAdLoaded() {
            // Handles three cases: no view with AD_VIEW_ID, so a new banner is loaded; a view with
            // that id that is not an ad view, so it is removed and a banner is loaded; or a real
            // ad view, which is marked as displayed while the house ad is removed.
            if (!supportsBannerAds()) {
                return;
            }
            final AdMobUtil adUtil = getAppContext().getAdMobUtil(AbstractCalneNiaActivity.this);
            if (!adUtil.isSupported()) {
                return;
            }
            final View adView = findViewById(AD_VIEW_ID);
            if (adView == null) {
                loadAdMobBanner(InterstitialProviders.ADMOB);
            } else if (!adUtil.isAdView(adView)) {
                removeBannerAd();
                loadAdMobBanner(InterstitialProviders.ADMOB);
            } else {
                displayingBannerAd = true;
                removeHouseAdView();
            }
        }
    }

    /**
     * Dialog to display an error message after a data access error.
     */
    public static class ErrorDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

        /**
         * {@inheritDoc}
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The default dialog from the superclass is returned unchanged when the fragment is
            // not attached or the activity is finishing.
            Dialog result = super.onCreateDialog(savedInstanceState);
            final FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                devLog(activity, "ErrorDialogFragment", "onCreateDialog");
                final Bundle args = getArguments();
                // Missing arguments, title or message throw at once instead of showing an empty
                // dialog.
                if (args == null) {
                    throw new IllegalArgumentException("getArguments() returned null");
                }
                final String title = args.getString("titleString");
                if (title == null) {
                    throw new IllegalStateException("title was not set");
                }
                final String message = args.getString("messageString");
                if (message == null) {
                    throw new IllegalStateException("message was not set");
                }
                result = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                        .setMessage(message).setPositiveButton(R.string.common_ok, this).create();
            }
            return result;
        }
    }

    /**
     * Static, so one cached interstitial is shared by all instances. loadInterstitialAd creates
     * it; showInterstitialAd, the load-failure listener, clearInterstitials and a false
     * hasToDisplayAds set it back to null.
     */
    private static InterstitialWrapper interstitialAdMob;

    /**
     * The data access error dialog currently shown, if any, so onPause can dismiss it.
     */
    private DialogFragment curDataAccessErrorDialog;
    /**
     * Snapshot of instance state taken in onPause and applied once in onResume.
     * onRestoreInstanceState and onStop clear it, so it is used only when the activity resumes
     * without having been stopped.
     */
    private volatile Bundle savedBundle;
    /**
     * True while confirming the data access error dialog should run performAfterDataAccessError;
     * onClick clears it before running the action, so the action runs at most once per dialog.
     */
    private boolean performActionAfterDataAccessErrorDialog;

    /**
     * Helper function to access the {@link IAppContext} implementation from the central
     * {@link CalneNiaStaticApplication} implementation within the activity implementation class.
     *
     * @return the application context implementation class.
     */
    @SuppressWarnings("unchecked")
    public T getAppContext() {
        // Unchecked cast: the result has type T only if the application delegate's context really
        // is that class.
        return (T) CalneNiaStaticApplication.getInstance(this.getApplication(), this).getApplicationDelegate()
                .getAppContext();
    }

    protected abstract boolean supportsBannerAds();

    /**
     * Whether interstitial ads of the given provider are supported.
     *
     * @param provider the interstitial advertisement provider from which to query supportsInterstitialAds
     * @return whether interstitial ads are supported.
     */
    protected boolean supportsInterstitialAds(InterstitialProviders provider) {
        // Returning false by default keeps interstitials off, because checkForInterstitialDisplay
        // needs true for the current provider.
        return false;
    }

    /**
     * Get the unit id of the banner ad displayed on {@link AbstractCalneNiaActivity} instances. Return
     * {@code null} if you do not use banner ads.
     * 
     * @return the unit id for the AdMob banner ad.
     */
    protected abstract String getAdMobUnitId();

    /**
     * Get the int id of the main layout element on {@link AbstractCalneNiaActivity} instances.
     * 
     * @return the R.id of the main layout element that contains the banner ad.
     */
    protected abstract int getMainLayoutId();

    /**
     * Suppress interstitial display.
     * 
     * @return whether to suppress interstitial ad display or not.
     */
    protected boolean suppressInterstitialDisplay() {
        // When true, showInterstitialAd returns without showing the ad and without dropping the
        // cached one.
        return false;
    }

    /**
     * Suppress the initial interstitial display.
     * 
     * @return whether to suppress the initial interstitial ad display or not.
     */
    protected boolean hideInitialInterstitialAd() {
        // With true, the first check that finds no recorded display only stores the current time,
        // so no interstitial appears before one full pause has passed.
        return true;
    }

    /**
     * Disable the ask for permissions on the app start.
     */
    protected boolean disableAskForPermissions() {
        // Returning true makes requestAppPermissions return at once, so no explanation dialog or
        // system prompt appears.
        return false;
    }

    /**
     * Provides a list of app permissions which are required by this activity.
     *
     * @return list of permissions (must not be {@code null})
     */
    protected List<AppPermission> getLocalAppPermissions() {
        // Default with no local permissions; requestAppPermissions and the mandatory checks
        // iterate this list directly.
        return Collections.emptyList();
    }

    private void disableAutofill() {
        // Marks the decor view and all its descendants as unimportant for autofill; this runs on
        // every resume.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        // Request code 100 belongs to requestAppPermissions. The request counts as denied when
        // there are no results, when the arrays differ in length, or when any entry is not
        // granted; for example grants of [GRANTED, DENIED] are denied. Other codes go to the
        // superclass.
        if (requestCode == 100) {
            boolean denied = (grantResults.length == 0) || (permissions.length != grantResults.length);
            for (int i = 0; !denied && i < grantResults.length; i++) {
                denied = (grantResults[i] != PackageManager.PERMISSION_GRANTED);
            }
            if (denied) {
                // The flag is only ever set to true here; onResume then checks the mandatory
                // permissions instead of asking again.
                permissionRequestFailed = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private long getMinInterstitialPause() {
        return MIN_INTERSTITIAL_PAUSE;
    }

    /**
     * Null-safe check on the shared interstitial.
     */
    private boolean isInterstitialAdLoaded() {
        return interstitialAdMob != null && interstitialAdMob.isAdLoaded();
    }

    /**
     * Increase the size of texts in case the user selected larger font scale in the Android settings app.
     */
    private void applyFontScale() {
        // Reads the system font scale, defaulting to 1.0; at exactly 1.0 the resources are left
        // unchanged.
        final float currentFontScale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
        if (currentFontScale == 1.0f) {
            return;
        }
        final Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = currentFontScale;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scaled density follows the chosen scale; for example a scale of 1.3 at density 2.0 gives
        // 2.6.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Two-step flow: onResume calls this with true, which shows an explanation dialog (key 101)
     * when any collected permission wants a rationale. Confirming that dialog calls this again
     * with false, which skips the rationale step and asks the system directly.
     */
    private void requestAppPermissions(final boolean shouldShowRequestPermissionRationaleCheck) {
        if (disableAskForPermissions()) {
            return;
        }
        // Clears any earlier failure so that a new system result decides the flag again.
        permissionRequestFailed = false;
        final List<AppPermission> globalAppPermissions = getAppContext().getGlobalAppPermissions(this);
        final List<AppPermission> localAppPermissions = getLocalAppPermissions();
        if (globalAppPermissions.isEmpty() && localAppPermissions.isEmpty()) {
            return;
        }
        final PackageManager packageManager = getPackageManager();
        final String packageName = getPackageName();
        boolean foundGlobalPermission = false;
        final List<AppPermission> permissionsToRequest = new ArrayList<>();
        for (final AppPermission appPermission : globalAppPermissions) {
            // A permission is collected only when the device's API level meets its required level,
            // it is not yet granted and policy has not revoked it.
            if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(appPermission) && ContextCompat.checkSelfPermission(this, appPermission.getPermission()) != PackageManager.PERMISSION_GRANTED && !packageManager.isPermissionRevokedByPolicy(appPermission.getPermission(), packageName)) {
                permissionsToRequest.add(appPermission);
                // Any global permission selects the global heading for the explanation text;
                // otherwise the local one is used.
                foundGlobalPermission = true;
            }
        }
        for (final AppPermission appPermission : localAppPermissions) {
            if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(appPermission) && ContextCompat.checkSelfPermission(this, appPermission.getPermission()) != PackageManager.PERMISSION_GRANTED && !packageManager.isPermissionRevokedByPolicy(appPermission.getPermission(), packageName)) {
                permissionsToRequest.add(appPermission);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            final List<AppPermission> itemsToCheck = new ArrayList<>(permissionsToRequest.size());
            if (shouldShowRequestPermissionRationaleCheck) {
                for (final AppPermission appPermission : permissionsToRequest) {
                    try {
                        if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, appPermission)) {
                            itemsToCheck.add(appPermission);
                        }
                    } catch (final RuntimeException ex) {
                        return;
                    }
                }
            }
            if (!itemsToCheck.isEmpty()) {
                final Set<String> systemPermissionStrings = new HashSet<>();
                final Set<String> localPermissionDescriptions = new HashSet<>();
                final StringBuilder messageText = new StringBuilder();
                if (foundGlobalPermission) {
                    messageText.append(getString(R.string.permission_dialog_global_message_top));
                } else {
                    messageText.append(getString(R.string.permission_dialog_local_message_top));
                }
                // The message lists every collected permission, not just those needing a
                // rationale. askedForPermission runs for each entry before duplicates are skipped,
                // and a repeated permission string or description adds no second paragraph.
                for (final AppPermission appPermission : permissionsToRequest) {
                    AppPermissionUtil.INSTANCE.askedForPermission(this, getAppContext(), appPermission);
                    final String systemPermissionString = appPermission.getPermission();
                    if (systemPermissionStrings.contains(systemPermissionString)) {
                        continue;
                    }
                    systemPermissionStrings.add(systemPermissionString);
                    final String localPermissionDescription = appPermission.getDescription(this);
                    if (localPermissionDescriptions.contains(localPermissionDescription)) {
                        continue;
                    }
                    localPermissionDescriptions.add(localPermissionDescription);
                    messageText.append(SYSTEM_LINE_SEPARATOR).append(SYSTEM_LINE_SEPARATOR)
                            .append(localPermissionDescription);
                }
                messageText.append(SYSTEM_LINE_SEPARATOR).append(SYSTEM_LINE_SEPARATOR)
                        .append(getString(R.string.permission_dialog_global_message_bottom));
                final Bundle args = new Bundle();
                args.putLong("callerKey", 101);
                args.putString("titleString",
                        getAppContext().getAppName(this, false));
                args.putString("messageString", messageText.toString());
                final DialogFragment dialog = new InfoDialogFragment();
                dialog.setArguments(args);
                try {
                    // Tagged "101"; if the dialog cannot be shown, the activity finishes.
                    dialog.show(getSupportFragmentManager(), Long.toString(101));
                } catch (final RuntimeException ex) {
                    Log.e(TAG, "Display of permission explanation dialog failed.", ex);
                    finish();
                    return;
                }
            } else {
                // Removes duplicate permission strings while keeping their order before requesting
                // them with code 100, which onRequestPermissionsResult evaluates.
                final List<String> itemsToAsk = new ArrayList<>(permissionsToRequest.size());
                for (final AppPermission appPermission : permissionsToRequest) {
                    final String permission = appPermission.getPermission();
                    if (!itemsToAsk.contains(permission)) {
                        itemsToAsk.add(permission);
                    }
                }
                if (!itemsToAsk.isEmpty()) {
                    ActivityCompat.requestPermissions(this, itemsToAsk.toArray(new String[itemsToAsk.size()]), 100);
                }
            }
        }
    }

    /**
     * Builds a banner in the main layout and starts loading it; nothing happens without ad
     * support, a main layout view or a unit id.
     */
    private void loadAdMobBanner(final InterstitialProviders interstitialProviders) {
        final AdMobUtil adUtil = getAppContext().getAdMobUtil(this);
        if (!adUtil.isSupported()) {
            return;
        }
        final String adMobUnitId = getAdMobUnitId();
        final CatchedLinearLayout adLayout = findViewById(getMainLayoutId());
        if (adLayout != null && adMobUnitId != null) {
            // Gives the main layout a retry task and a main-thread handler before the banner is
            // created.
            adLayout.setRefresh(new AdLoadRetryTask(this),
                    new Handler(getMainLooper()));
            final AdMobBanner banner;
            try {
                banner = adUtil.createAdView(this);
            } catch (final IllegalStateException ex) {
                Log.d(TAG, "Creating an AdMob banner ad failed.");
                return;
            }
            banner.setAdListener(new BannerAdListener());
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Top margin of 2 pixels; setMargins takes pixel values, not dp.
            params.setMargins(0, 2, 0, 0);
            banner.setViewId(AD_VIEW_ID);
            banner.setDescription(getString(R.string.dummy_ad));
            try {
                // A finishing activity gets no banner attached.
                if (this.isFinishing()) {
                    return;
                }
                adLayout.addView(banner.getView(), params);
            } catch (final IllegalStateException ex) {
                // If adding the view fails with IllegalStateException, any leftover banner is
                // removed; a BadTokenException just stops the load.
                removeBannerAd();
                return;
            } catch (final WindowManager.BadTokenException ex) {
                return;
            }
            // Unit id and size are set only after the view is attached, and the ad is loaded last.
            banner.setAdUnitId(adMobUnitId);
            getAppContext();
            banner.setAdSizeFor(this);
            try {
                banner.loadAd(this);
            } catch (final IllegalArgumentException e) {
                Log.d(TAG, "Loading an ad failed. Deleting the cache...");
                // A load failure clears the cache; only if that fully succeeds is a retry posted
                // with zero delay, so it runs on a later pass of the main loop rather than inside
                // this call.
                if (FileUtil.clearCache(this)) {
                    Log.d(TAG, "Cache was deleted. Retrying to load an ad...");
                    final Handler h = new Handler(getMainLooper());
                    h.postDelayed(new AdLoadRetryTask(this), 0L);
                } else {
                    Log.d(TAG, "Cache was NOT (completely) deleted. Aborting.");
                }
            }
        }
    }

    /**
     * Adds a house ad image to the main layout; without a layout view or a config from
     * getImageViewForHouseAdConfig it does nothing.
     */
    private void addHouseAdView() {
        final CatchedLinearLayout adInnerLayout = findViewById(getMainLayoutId());
        final HouseAdConfig config = getImageViewForHouseAdConfig();
        if (adInnerLayout == null || config == null) {
            return;
        }
        final ImageView adImageView = new ImageView(this);
        adImageView.setId(IMAGE_VIEW_ID);
        // The config's image is set as background, and its click listener is attached only when it
        // is non-null.
        adImageView.setBackgroundResource(config.getImageResourceId());
        final View.OnClickListener onClickListener = config.getOnClickListener();
        if (onClickListener != null) {
            adImageView.setOnClickListener(onClickListener);
        }
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, 2, 0, 0);
        if (!isFinishing()) {
            adInnerLayout.addView(adImageView, lp);
        }
    }

    /**
     * Default with no house ad, so a failed banner leaves the slot empty unless a subclass returns
     * a config.
     */
    protected HouseAdConfig getImageViewForHouseAdConfig() {
        return null;
    }

    /**
     * Static setter, used by the interstitial load-failure listener to drop the shared ad.
     */
    static void setInterstitialAdMob(InterstitialWrapper ad) {
        interstitialAdMob = ad;
    }

    /**
     * When ads are off the cached interstitial is dropped. Otherwise it is shown only when loaded
     * and not suppressed.
     */
    private void showInterstitialAd() {
        if (!hasToDisplayAds) {
            interstitialAdMob = null;
            return;
        }
        if (suppressInterstitialDisplay()) {
            return;
        }
        final IAppContext appContext = getAppContext();
        if (interstitialAdMob == null || !interstitialAdMob.isAdLoaded()) {
            return;
        }
        // The display time is stored before the show, so the next five-hour pause counts from now;
        // it is stored even if the activity turns out to be finishing.
        appContext.getCommonPreferences(this).setLastDisplayOfInterstitialAdDate(this, new Date());
        if (!isFinishing()) {
            // The shared reference is cleared before showAd, so one loaded ad is never shown
            // twice.
            final InterstitialWrapper interstitialAd = interstitialAdMob;
            interstitialAdMob = null;
            interstitialAd.showAd(this);
        }
    }

    /**
     * Extract the current navigation drawer state via {@link DrawerLayout#isDrawerOpen(View)}.
     * 
     * @return true if and only if the layout elements are initialized and the navigation drawer is open.
     * @see #initNavDrawer(int, int)
     */
    public boolean isNavDrawerOpen() {
        // False until initNavDrawer has found both views.
        return navDrawerLayout != null && navDrawerView != null && navDrawerLayout.isDrawerOpen(navDrawerView);
    }

    /**
     * Update the enabled state of the rows of the navigation drawer.
     */
    protected abstract void updateEnableStateNavDrawerRows();

    /**
     * Update navigation drawer row counters.
     */
    protected abstract void updateNavDrawerCounters();

    /**
     * Open the navigation drawer via {@link DrawerLayout#openDrawer(int)}.
     */
    @SuppressLint("RtlHardcoded")
    public void openNavDrawer() {
        // Gravity.START picks the side that follows the layout direction.
        if (navDrawerLayout != null) {
            navDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * @param navDrawerLayoutId the view id of the navigation drawer layout
     * @param navDrawerViewId   the view id of the navigation drawer view
     *
     * @return true - if success
     */
    protected boolean initNavDrawer(int navDrawerLayoutId, int navDrawerViewId) {
        // Id 0 counts as invalid and throws. A missing view returns false and leaves
        // navDrawerLayout null, so the other drawer methods do nothing.
        if (navDrawerLayoutId == 0) {
            throw new IllegalArgumentException("navDrawerLayoutId was invalid");
        }
        if (navDrawerViewId == 0) {
            throw new IllegalArgumentException("navDrawerViewId was invalid");
        }
        navDrawerLayout = findViewById(navDrawerLayoutId);
        if (navDrawerLayout == null) {
            Log.e(TAG, "Navigation drawer layout no found!");
            return false;
        }
        navDrawerView = findViewById(navDrawerViewId);
        if (navDrawerView == null) {
            Log.e(TAG, "Navigation drawer view no found!");
            navDrawerLayout = null;
            return false;
        }
        // Row enabled states are set once here; the counters are refreshed each time the drawer
        // opens.
        updateEnableStateNavDrawerRows();
        // noinspection ConstantConditions
        navDrawerToggle = new ActionBarDrawerToggle(this, navDrawerLayout, toolbar,
                R.string.navdrawer_open, R.string.navdrawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // The options menu is rebuilt whenever the drawer opens or closes.
                invalidateOptionsMenu();
                updateNavDrawerCounters();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }
        };
        navDrawerLayout.addDrawerListener(navDrawerToggle);
        return true;
    }

    @Override
    public void onClick(long callerKey, DialogInterface dialog, int which) {
        // Key 100 runs the follow-up action once, and only if it was requested. Key 101 asks the
        // system for the permissions without the rationale step. Key 102 resets the failure flag
        // and then leaves: the whole app exits if a mandatory global permission is still missing,
        // and only this activity finishes if a mandatory local one is.
        if (callerKey == 100 && this.performActionAfterDataAccessErrorDialog) {
            this.performActionAfterDataAccessErrorDialog = false;
            performAfterDataAccessError();
        } else if (callerKey == 101) {
            requestAppPermissions(false);
        } else if (callerKey == 102) {
            permissionRequestFailed = false;
            for (final AppPermission appPermission : getAppContext().getGlobalAppPermissions(this)) {
                if (appPermission.isMandatory() && Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(appPermission) && ContextCompat.checkSelfPermission(this, appPermission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                    Util.exitApp();
                    return;
                }
            }
            for (final AppPermission appPermission : getLocalAppPermissions()) {
                if (appPermission.isMandatory() && Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(appPermission) && ContextCompat.checkSelfPermission(this, appPermission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the toggle after the state restore so the drawer indicator matches whether the
        // drawer is open.
        super.onPostCreate(savedInstanceState);
        if (navDrawerToggle != null) {
            navDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (navDrawerToggle != null) {
            navDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The splash screen is installed before super.onCreate; missing resources are only
            // logged.
            SplashScreenHelper.install(this);
        } catch (final Resources.NotFoundException ex) {
            Log.e(TAG, "Splash screen failed", ex);
        }
        super.onCreate(savedInstanceState);
        // Registration is undone in onDestroy, and featureChanged re-reads the ad flag.
        getAppContext().getCharacterManager().addCharacterManagerListener(this);
        hasToDisplayAds = getAppContext().hasToDisplayAds(this);
        final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // close an open navigation drawer first, otherwise pass the back press on
                if (!isFinishing() && navDrawerLayout != null && isNavDrawerOpen()) {
                    navDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    if (hasToDisplayAds && isInterstitialAdLoaded() && !isTaskRoot()) {
                        showInterstitialAd();
                    }
                    try {
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    } catch (final IllegalStateException e) {
                        // If re-dispatching throws IllegalStateException, the activity simply
                        // finishes.
                        finish();
                    }
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onDestroy() {
        // Removes this listener and any snackbar before super.onDestroy; IllegalArgumentException
        // and ClassCastException from the superclass are only logged.
        getAppContext().getCharacterManager().removeCharacterManagerListener(this);
        cancelSnackbar();

        try {
            super.onDestroy();
        } catch (final IllegalArgumentException ex) {
            Log.e(TAG, "Caught exception:", ex);
        } catch (final ClassCastException ex) {
            Log.e(TAG, "Caught exception:", ex);
        }

    }

    @Override
    protected void onPause() {
        // The error dialog is dismissed and forgotten; an IllegalStateException from dismiss is
        // only logged.
        if (this.curDataAccessErrorDialog != null) {
            try {
                this.curDataAccessErrorDialog.dismiss();
            } catch (final IllegalStateException ex) {
                Log.w(TAG, "Exception when closing the error dialog", ex);
            }
            this.curDataAccessErrorDialog = null;
        }
        // Ads are removed on pause, and onResume loads them again.
        if (hasToDisplayAds) {
            removeBannerAd();
            removeHouseAdView();
        }
        SectionVisibility.update(getSupportFragmentManager());
        // The current state goes into savedBundle, which onResume applies if no stop or restore
        // clears it first.
        Bundle ss = new Bundle();
        onSaveInstanceState(ss);
        savedBundle = ss;
        super.onPause();
    }

    /**
     * If the container can remove children, the banner is detached, cleared and destroyed after a
     * delay. Otherwise it is only paused and hidden, so it stays in the layout.
     */
    private void removeBannerAd() {
        if (supportsBannerAds()) {
            final AdMobUtil adUtil = getAppContext().getAdMobUtil(this);
            if (adUtil.isSupported()) {
                final View adView = findViewById(AD_VIEW_ID);
                if (adView != null && adUtil.isAdView(adView)) {
                    final int adViewContainerId = this.getMainLayoutId();
                    final View adViewContainerView = adViewContainerId == 0 ? null : findViewById(adViewContainerId);
                    final AdMobBanner banner = adUtil.wrapAdView(adView);
                    if (adViewContainerView instanceof ViewManager) {
                        ((ViewManager) adViewContainerView).removeView(adView);
                        displayingBannerAd = false;
                        banner.clear();
                        banner.clearAdListener();
                        // destroy the ad view with a small delay
                        new Handler(getMainLooper()).postDelayed(() -> {
                            try {
                                banner.destroy();
                            } catch (final IllegalArgumentException ex) {
                                Log.w(TAG, "Exception when destroying an AdView", ex);
                            }
                        }, DEFAULT_POST_DELAYED_DELAY);
                    } else {
                        banner.pause();
                        adView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Removes the house ad image and its click listener, but only when the main layout can remove
     * children.
     */
    private void removeHouseAdView() {
        ImageView adImageView = findViewById(IMAGE_VIEW_ID);
        if (adImageView != null) {
            final int mainLayoutId = this.getMainLayoutId();
            final View mainLayoutView = mainLayoutId == 0 ? null : findViewById(mainLayoutId);
            if (mainLayoutView instanceof ViewManager) {
                ((ViewManager) mainLayoutView).removeView(adImageView);
                adImageView.setOnClickListener(null);
            }
        }
    }

    /**
     * Stores the dismissal time under this displayer's id, then hides the card layout if there is
     * one.
     */
    private void dismissHelpCard(final View helpCardLayout, final View closeButtonView) {
        final IAppContext appContext = getAppContext();
        appContext.getCommonPreferences(this).setHelpCardDisplayerLastDismissDate(this, getHelpCardDisplayerId(),
                new Date());
        if (helpCardLayout != null) {
            helpCardLayout.setVisibility(View.GONE);
        }
    }

    public final void cancelSnackbar() {
        // Dismisses directly on the main thread and posts the dismissal there from any other
        // thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            SnackbarManager.dismiss();
        } else {
            final Handler mainHandler = new Handler(getMainLooper());
            mainHandler.post(SnackbarManager::dismiss);
        }
    }

    /**
     * Executes the given runnable delayed via {@link View#postDelayed(Runnable, long)} directly after the layout pass.
     *
     * @param viewWithViewTree the view with the view tree.
     * @param delayMillis      the delay in ms.
     * @param runnable         the runnable to execute.
     */
    protected void executeOnGlobalLayoutDelayed(@Nonnull final View viewWithViewTree, final long delayMillis,
            @Nonnull final Runnable runnable) {
        // One-shot listener: on the first global layout it removes itself and then posts the
        // runnable with the given delay.
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewWithViewTree.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewWithViewTree.postDelayed(runnable, delayMillis);
            }
        };
        viewWithViewTree.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Display the given {@link IHelpCard}.
     *
     * @param helpCard              the help card to display.
     * @param helpCardLayoutId      View id of the root {@link View}.
     * @param closeButtonId         View id of the (optional) close button view.
     * @param helpCardImageViewId   View id of the {@link ImageView} view.
     * @param helpCardHeadlineViewId View id of the {@link TextView} with the headline.
     * @param helpCardViewId        View id of the {@link TextView} with the message.
     * @param helpCardActionViewId  View id of the {@link TextView} with the action text.
     */
    public void displayHelpCard(final IHelpCard helpCard, final int helpCardLayoutId, final int closeButtonId, final int helpCardImageViewId,
                                final int helpCardHeadlineViewId, final int helpCardViewId, final int helpCardActionViewId) {
        // A null card hides the layout and skips the rest. Views with id 0 or not found are
        // skipped, and each optional view is hidden when its content is 0 or null.
        final View helpCardLayout = findViewById(helpCardLayoutId);
        if (helpCardLayout != null) {
            helpCardLayout.setVisibility(helpCard == null ? View.GONE : View.VISIBLE);
        }
        if (helpCard != null) {
            if (closeButtonId != 0) {
                final TextView closeButtonView = findViewById(closeButtonId);
                if (closeButtonView != null) {
                    closeButtonView.setOnClickListener(view -> AbstractCalneNiaActivity.this.dismissHelpCard(helpCardLayout, view));
                }
            }
            if (helpCardImageViewId != 0) {
                final ImageView imageView = findViewById(helpCardImageViewId);
                if (imageView != null) {
                    final int imageResId = helpCard.getImageResId();
                    if (imageResId == 0) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        imageView.setImageResource(imageResId);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (helpCardHeadlineViewId != 0) {
                final TextView headlineView = findViewById(helpCardHeadlineViewId);
                if (headlineView != null) {
                    final String headline = helpCard.getHeadline(this);
                    if (headline == null) {
                        headlineView.setVisibility(View.GONE);
                    }
                    else {
                        headlineView.setText(headline);
                        headlineView.setVisibility(View.VISIBLE);
                    }
                }
            }
            final TextView helpCardView = findViewById(helpCardViewId);
            if (helpCardView != null) {
                helpCardView.setText(helpCard.getText(this));
            }
            if (helpCardActionViewId != 0) {
                final TextView helpCardActionView = findViewById(helpCardActionViewId);
                if (helpCardActionView != null) {
                    final String actionText = helpCard.getActionText(this);
                    if (actionText == null) {
                        helpCardActionView.setVisibility(View.GONE);
                    } else {
                        helpCardActionView.setText(actionText);
                        helpCardActionView.setVisibility(View.VISIBLE);
                        // The action view gets a click listener only when there is action text;
                        // the listener runs the card's action.
                        helpCardActionView.setOnClickListener(view -> AbstractCalneNiaActivity.this.performHelpCardAction(helpCard, view));
                    }
                }
            }
        }
    }

    @Override
    public int getHelpCardDisplayerId() {
        // Default id -1, used as the key for the dismissal date in dismissHelpCard.
        return -1;
    }

    private void performHelpCardAction(final IHelpCard helpCard, @SuppressWarnings("unused") final View view) {
        helpCard.performAction(this);
    }

    /**
     * Without a cached interstitial, one is created and loading starts, but it is not shown here;
     * a later check or back press shows it. With a cached one that is already loaded, it is shown
     * at once.
     */
    private void loadInterstitialAd() {
        final AdMobUtil adUtil = getAppContext().getAdMobUtil(this);
        if (!adUtil.isSupported()) {
            return;
        }

        if (interstitialAdMob == null) {
            final AdListenerCallback listener = new AdListenerCallback() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(final int loadAdErrorCode) {

                    // A failed load drops the shared interstitial, so the next check creates a new
                    // one.
                    setInterstitialAdMob(null);
                }
            };
            final InterstitialWrapper interstitialAd;
            try {
                interstitialAd = interstitialAdMob = adUtil.createAdLoader(this,
                        getAppContext().getAdMobInterstitialUnitId(), listener);
            } catch (final IllegalStateException ex) {
                Log.d(TAG, "Creating an interstitial ad failed.");
                return;
            }
            try {
                interstitialAd.loadAd(this);
            } catch (final IllegalArgumentException e) {
                Log.d(TAG, "Loading an interstitial ad failed. Deleting the cache...");
                // A synchronous load failure drops the ad and clears the cache, but no retry is
                // scheduled.
                interstitialAdMob = null;
                if (!FileUtil.clearCache(this)) {
                    Log.d(TAG, "Cache was NOT (completely) deleted.");
                }
            }
        } else {
            if (isInterstitialAdLoaded()) {
                showInterstitialAd();
            }
        }
    }

    protected boolean checkForInterstitialDisplay(InterstitialProviders interstitialProviders) {
        final IAppContext appContext = getAppContext();
        // Every condition must hold: ads on, interstitials enabled, a provider other than OFF, and
        // subclass support for that provider.
        if (hasToDisplayAds && appContext.areInterstitialAdsEnabled(this) && !InterstitialProviders.OFF.equals(interstitialProviders) && supportsInterstitialAds(interstitialProviders)) {
            final Date lastInterstitialDate = appContext.getCommonPreferences(this)
                    .getLastDisplayOfInterstitialAdDate(this);
            // A missing date counts as 0, meaning never shown.
            final long lastInterstitialTime = lastInterstitialDate == null ? 0 : lastInterstitialDate.getTime();
            if (lastInterstitialTime == 0 && hideInitialInterstitialAd()) {
                if (!DEBUG_INTERSTITIAL_ADS) {
                    appContext.getCommonPreferences(this).setLastDisplayOfInterstitialAdDate(this,
                            new Date());
                }
            } else if (new Date().getTime() - getMinInterstitialPause() > lastInterstitialTime) {
                loadInterstitialAd();
            }
            // Returns true whenever the conditions pass, even when nothing was loaded or shown, so
            // onResume then skips the banner.
            return true;
        }
        return false;
    }

    public void clearInterstitials() {
        // Clears the static field, which drops the cached interstitial for every instance.
        interstitialAdMob = null;
    }

    /**
     * Hook that runs when a data access error dialog opened with the follow-up flag is confirmed;
     * it does nothing by default.
     */
    protected void performAfterDataAccessError() {}

    /**
     * Stores the toolbar for use by {@link AbstractCalneNiaActivity#initNavDrawer(int, int)}.
     */
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // The toolbar is stored before the super call, so initNavDrawer can use it even if the
        // superclass throws, which is ignored.
        this.toolbar = toolbar;
        try {
            super.setSupportActionBar(toolbar);
        } catch (final Throwable t) {
            // failures of the super implementation are ignored
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The snapshot is taken and cleared before the restore, so it is applied at most once.
        final Bundle bundleBackup = savedBundle;
        savedBundle = null;
        if (bundleBackup != null) {
            onRestoreInstanceState(bundleBackup);
        }
        disableAutofill();
        applyFontScale();
        if (hasToDisplayAds) {
            final InterstitialProviders interstitialProvider = getAppContext().getInterstitialProvider(this);
            // The banner loads only when checkForInterstitialDisplay returned false.
            final boolean showingInterstitialAd = checkForInterstitialDisplay(interstitialProvider);
            if (!showingInterstitialAd && supportsBannerAds()) {
                loadAdMobBanner(interstitialProvider);
            }
        }
        // After a denied request, the mandatory permissions are checked again; a global one takes
        // priority in choosing the message. If none is missing, the flag stays set, so later
        // resumes repeat this check instead of requesting again.
        if (permissionRequestFailed) {
            boolean handlePermissionsDenied = false;
            for (final AppPermission appPermission : getAppContext().getGlobalAppPermissions(this)) {
                if (appPermission.isMandatory() && Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(appPermission) && ContextCompat.checkSelfPermission(this, appPermission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                    handlePermissionsDenied = true;
                    break;
                }
            }
            boolean mustExit = false;
            for (final AppPermission appPermission : getLocalAppPermissions()) {
                if (appPermission.isMandatory() && Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(appPermission) && ContextCompat.checkSelfPermission(this, appPermission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                    mustExit = true;
                    break;
                }
            }
            if (handlePermissionsDenied || mustExit) {
                final Bundle args = new Bundle();
                args.putLong("callerKey", 102);
                args.putString("titleString", getAppContext().getAppName(this, false));
                if (handlePermissionsDenied) {
                    args.putString("messageString", getString(R.string.permission_dialog_global_message_denied));
                } else {
                    args.putString("messageString", getString(R.string.permission_dialog_local_message_denied));
                }
                final DialogFragment dialog = new InfoDialogFragment();
                dialog.setArguments(args);
                try {
                    // Tagged "102"; if it cannot be shown, the activity finishes.
                    dialog.show(getSupportFragmentManager(), Long.toString(102));
                } catch (final RuntimeException ex) {
                    Log.e(TAG, "Display of permission denied dialog failed.", ex);
                    finish();
                }
            }
        } else {
            requestAppPermissions(true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Clears the snapshot from onPause so it is not applied again over a state the system is
        // restoring.
        savedBundle = null;
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (final IllegalStateException ex) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", ex);
        } catch (final IllegalArgumentException ex) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", ex);
        } catch (final BadParcelableException ex) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", ex);
        }
        // Read after the superclass restore, with false when the key is missing.
        this.performActionAfterDataAccessErrorDialog = savedInstanceState
                .getBoolean(KEY_PERFORM_ACTION_AFTER_DATA_ACCESS_ERROR_DIALOG, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before the super call, so the flag is saved even if the superclass throws.
        outState.putBoolean(KEY_PERFORM_ACTION_AFTER_DATA_ACCESS_ERROR_DIALOG,
                this.performActionAfterDataAccessErrorDialog);
        try {
            super.onSaveInstanceState(outState);
        } catch (final AndroidRuntimeException ex) {
            Log.e(TAG, "super.onSaveInstanceState(...) failed", ex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Localized strings are set up again on every start.
        this.getAppContext().initLocalizedStrings(this);
    }

    @Override
    protected void onStop() {
        // After a stop, the pause snapshot is discarded and the system's own state handling is
        // used.
        savedBundle = null;
        super.onStop();
    }

    @Override
    public void featureChanged(IFeature feature) {
        // Only updates the flag; ads change on the next pause or resume.
        this.hasToDisplayAds = getAppContext().hasToDisplayAds(this);
    }
}
