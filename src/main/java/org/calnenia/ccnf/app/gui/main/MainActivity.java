/*
 * Runs the app's main menu screen. onCreate picks a layout by store type and, while the listed
 * products are not unlocked, schedules the ad view to load. onResume, and refreshState when it is
 * called, update the button states and run checkDailyPrompts at most once a minute, sharing
 * lastRefreshTime. checkDailyPrompts counts the days the app is used, and either opens the
 * reference criteria screen for pending days or shows rating dialog 2938. That dialog is built in
 * onCreateDialog, and its buttons come back to onClick, which sends feedback by email or opens the
 * store page.
 */
package org.calnenia.ccnf.app.gui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import org.calnenia.android.common.util.DateUtils;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.billing.BillingActivity;
import org.calnenia.ccnf.app.gui.caloriecounter.ListConsumptionsActivity;
import org.calnenia.ccnf.app.gui.datadisplay.BrowseDatabaseActivity;
import org.calnenia.ccnf.app.gui.dataedit.AddFoodActivity2;
import org.calnenia.ccnf.app.gui.dataedit.AddRecipeActivity2;
import org.calnenia.ccnf.app.gui.main.actionbarcompat.AbstractDbAccessingABActivity;
import org.calnenia.ccnf.app.gui.prefs.PrefsActivity2;
import org.calnenia.ccnf.app.gui.refcriteria.DisplayReferenceCriteriaRatingActivity;
import org.calnenia.ccnf.app.gui.weight.WeightActivity;
import org.calnenia.ccnf.app.io.data.AmountBasis;
import org.calnenia.ccnf.app.io.data.ConcludedDay;
import org.calnenia.ccnf.app.io.data.ConfigLoader;
import org.calnenia.ccnf.app.io.data.PortionUnit;
import org.calnenia.ccnf.app.io.data.ProductId;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.io.settings.EnergyUnit;
import org.calnenia.ccnf.app.io.settings.Preferences;
import org.calnenia.ccnf.app.io.settings.StoreType;
import org.calnenia.ccnf.app.logic.ads.AdManager;
import org.calnenia.ccnf.app.logic.diary.DayTransfer;

public class MainActivity extends AbstractDbAccessingABActivity implements DialogInterface.OnClickListener {

    /**
     * The help dialog shown last, kept so that a new help request or a state save can close it
     * first; null until help is first pressed.
     */
    private HelpDialog helpDisplay;
    
    /**
     * When checkDailyPrompts last ran from onResume or refreshState; null means it has not yet run
     * in this instance, so the next of those calls runs it at once.
     */
    private Date lastRefreshTime = null;

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The context must be initialised before the getStoreType and isProductUnlocked calls
        // below use it.
        super.onCreate(savedInstanceState);
        this.getCcnfContext().init(this.getApplication());
        // The Google store gets the main layout and any other store gets main_noshop; later code
        // null-checks adView and billingButton, so a layout may lack them.
        if (StoreType.GOOGLE.equals(this.getCcnfContext().getStoreType(this))) {
            this.setContentView(R.layout.main);
        } else {
            this.setContentView(R.layout.main_noshop);
        }
        this.findViewById(R.id.mainDummy).setVisibility(View.GONE);

        // Ads are only set up when isProductUnlocked returns false for these products.
        if (!this.getCcnfContext().isProductUnlocked(this, ProductId.VINCENT, ProductId.JULES, ProductId.MIA, ProductId.BUTCH, ProductId.KOONS)) {

            // The Timer thread is not a daemon, and it runs the task once, 500 ms after
            // scheduling, with a callback that holds this activity.
            final AdViewTask adTask = new AdViewTask(new AdViewCallback(this));
            new Timer("AdView Timer", false).schedule(adTask, 500);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // These lookups are re-initialised with the application context on every resume, before
        // the checks below can use them.
        AmountBasis.init(this.getApplication());
        EnergyUnit.init(this.getApplication());
        ConfigLoader.init(this.getApplication());
        PortionUnit.init(this.getApplication());
        // findViewById returns null when the current layout has no adView, and then nothing is
        // attached.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        if (adView != null) {
            AdManager.getInstance().attach(this, adView);
        }

        this.updateButtonStates();
        // Daily checks need the database; if it is null, lastRefreshTime stays unset, so a later
        // resume still counts as the first. Example: a run at t=0 s sets the time, a resume at
        // t=45 s (45000 ms, not over 60000) skips, and one at t=90 s runs and resets the time.
        if (this.getDatabase() != null) {
            final Date currentTime = new Date();
            if (this.lastRefreshTime == null) {
                this.lastRefreshTime = currentTime;
                this.checkDailyPrompts();
            } else {
                long timeDiff = currentTime.getTime() - this.lastRefreshTime.getTime();
                if (timeDiff > 60000) {
                    this.lastRefreshTime = currentTime;
                    this.checkDailyPrompts();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        // Returns the base class's result, so the base class decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Any open help dialog is closed before the state is saved; the field keeps its reference,
        // and closing it again later is harmless to this code.
        if (this.helpDisplay != null) {
            this.helpDisplay.close();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Before super.onDestroy, the ad view is taken out of mainLayout, cleared of children and
        // destroyed, so it is not left attached to the destroyed activity.
        AdView adView = (AdView) this.findViewById(R.id.adView);
        if (adView != null) {
            // destroy AdView
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.mainLayout);
            if (layout != null) {
                layout.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getTitleResId() {
        return R.string.app_name;
    }

    /**
     * handler for "listConsumptionsButton".
     * 
     * @param v button that was pressed
     */
    public void pressedListConsumptionsButton(final View v) {
        // Each handler below is referenced by name from the layout and opens one screen with an
        // explicit intent.
        this.startActivity(new Intent(MainActivity.this, ListConsumptionsActivity.class));
    }

    /**
     * handler for "concludeButton".
     * 
     * @param v button that was pressed
     */
    public void pressedConcludeButton(final View v) {
        // Without a database the transfer cannot run: a failure toast is shown, and the
        // pending-day preference stays set.
        final CcnfDatabase db = this.getDatabase();
        if (db == null) {
            Toast.makeText(this, R.string.daysummary_toast_transfer_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        final ConcludedDay pd = db.getConcludedDay();
        // The database has no concluded day, so the stored pending-day marker is stale; clearing
        // it hides the conclude controls.
        if (pd == null) {
            Preferences.setPendingDay(this, (Calendar) null);
            this.updateButtonStates();
        } else {
            // Only a successful transfer clears the pending day; on failure the button stays
            // visible so the user can retry.
            if (DayTransfer.transfer(db, pd.getDay())) {
                Preferences.setPendingDay(this, (Calendar) null);
                Toast.makeText(this, R.string.daysummary_toast_transfer, Toast.LENGTH_SHORT).show();
                this.updateButtonStates();
            } else {
                Toast.makeText(this, R.string.daysummary_toast_transfer_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * handler for "refCriteriaButton".
     * 
     * @param v button that was pressed
     */
    public void pressedRefCriteriaButton(final View v) {
        this.startActivity(new Intent(MainActivity.this, DisplayReferenceCriteriaRatingActivity.class));
    }

    /**
     * handler for "browseButton".
     * 
     * @param v button that was pressed
     */
    public void pressedBrowseButton(final View v) {
        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        // The browser is opened with the picker-mode extra set to false, so it browses rather than
        // picks.
        intent.putExtra("extraPickerMode", false);
        this.startActivity(intent);
    }

    /**
     * handler for "addFoodButton".
     * 
     * @param v button that was pressed
     */
    public void pressedAddFoodButton(final View v) {
        this.startActivity(new Intent(MainActivity.this, AddFoodActivity2.class));
    }

    /**
     * handler for "addRecipeButton".
     * 
     * @param v button that was pressed
     */
    public void pressedAddRecipeButton(final View v) {
        this.startActivity(new Intent(MainActivity.this, AddRecipeActivity2.class));
    }
    
    /**
     * handler for "prefsButton".
     * 
     * @param v button that was pressed
     */
    public void pressedPrefsButton(final View v) {
        this.startActivity(new Intent(MainActivity.this, PrefsActivity2.class));
    }
    
    /**
     * handler for "backupButton".
     * 
     * @param v button that was pressed
     */
    public void pressedBackupButton(final View v) {
        this.startActivity(new Intent(MainActivity.this, BackupAndRestoreActivity.class));
    }

    /**
     * handler for "aboutButton".
     * 
     * @param v button that was pressed
     */
    public void pressedAboutButton(final View v) {
        this.startActivity(new Intent(MainActivity.this, AboutActivity.class));
    }

    /**
     * handler for "weightButton".
     * 
     * @param v button that was pressed
     */
    public void pressedWeightButton(final View v) {
        this.startActivity(new Intent(MainActivity.this, WeightActivity.class));
    }
    
    /**
     * handler for "billingButton".
     * 
     * @param v button that was pressed
     */
    public void pressedBillingButton(final View v) {
        // Billing is prepared with this activity before the billing screen starts.
        this.getCcnfContext().getBilling().prepare(this);
        this.startActivity(new Intent(MainActivity.this, BillingActivity.class));
    }
    
    /**
     * handler for action bar's "help" button.
     */
    public void pressedHelpButton() {
        // Records help version "2.0" as seen before showing the topics.
        Preferences.setHelpVersionSeen(this, "2.0");
        // A HashSet keeps no insertion order, so the order of the topics is left to HelpDialog.
        final Set<HowtoTopic> dialogTopics = new HashSet<HowtoTopic>();
        dialogTopics.add(HowtoTopic.HOWTO_SEARCH);
        dialogTopics.add(HowtoTopic.HOWTO_BROWSER);
        dialogTopics.add(HowtoTopic.HOWTO_ANALYZE);
        dialogTopics.add(HowtoTopic.HOWTO_LIST_CONSUMPTIONS);
        dialogTopics.add(HowtoTopic.HOWTO_ADD_FOOD);
        dialogTopics.add(HowtoTopic.HOWTO_FAVORITES);
        dialogTopics.add(HowtoTopic.HOWTO_WEIGHTDIARY);
        dialogTopics.add(HowtoTopic.HOWTO_STORE);
        // The previous help dialog is closed so that only one is open and referenced at a time.
        if (this.helpDisplay != null) {
            this.helpDisplay.close();
        }
        this.helpDisplay = new HelpDialog(this, null, dialogTopics);
        this.helpDisplay.show();
    }
    
    /**
     * updates the states of the buttons.
     */
    private void updateButtonStates() {
        // A stored pending day shows both controls; otherwise the text is GONE and frees its
        // space, while the conclude button is INVISIBLE and keeps its place in the layout.
        final boolean isPendingDay = Preferences.getPendingDay(this) != null;
        final TextView editYesterdayTextView = (TextView) this.findViewById(R.id.editYesterdayTextView);
        editYesterdayTextView.setVisibility(isPendingDay ? View.VISIBLE : View.GONE);
        final Button concludeButton = (Button) this.findViewById(R.id.concludeButton);
        concludeButton.setVisibility(isPendingDay ? View.VISIBLE : View.INVISIBLE);
        final Button billingButton = (Button) this.findViewById(R.id.billingButton);
        if (billingButton != null) {
            // The billing icon switches to its attention version when needsAttention reports true;
            // layouts without the button skip this.
            if (this.getCcnfContext().getBilling().needsAttention(this)) {
                billingButton.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.layout.billing_icon_attention), null, null);
            } else {
                billingButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bill, 0, 0);
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // 2938: dialog asking for a rating
        if (2938 == id) {
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(this.getString(R.string.main_init_dialog_vote_title))
                    .setMessage(this.getString(R.string.main_init_dialog_vote_text)).setPositiveButton(this.getString(R.string.main_init_dialog_vote_button_vote), this)
                    .setNeutralButton(this.getString(R.string.main_init_dialog_vote_button_email), this)
                    .setNegativeButton(this.getString(R.string.main_init_prefs_button_cancel), this).create();
        } else {
            // Other ids go to the help dialog first; a null result or an IllegalArgumentException
            // falls through to the superclass.
            if (this.helpDisplay != null) {
                try {
                    dialog = this.helpDisplay.createDialog(id);
                    if (dialog != null) {
                        return dialog;
                    }
                } catch (final IllegalArgumentException e) {
                }
            }
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // A failure while dismissing is ignored, so the chosen button's action still runs.
        try {
            dialog.dismiss();
        } catch (final Exception e) {
            // ignore
        }
        // BUTTON3 is the neutral (email) button. It builds a message/rfc822 send intent addressed
        // to about_email_text, with the feedback subject and the app name, and offers it through a
        // chooser; if no app can take it, a toast is shown.
        if (DialogInterface.BUTTON3 == which) {
            try {
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.getString(R.string.about_email_text)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.about_feedback_subject) + " " + this.getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                this.startActivity(Intent.createChooser(emailIntent, this.getString(R.string.about_feedback_chooser)));
            } catch (final ActivityNotFoundException e2) {
                Toast.makeText(this, R.string.about_email_noactivity, Toast.LENGTH_SHORT).show();
            }
        } else if (DialogInterface.BUTTON1 == which) {
            final StoreType storeType = this.getCcnfContext().getStoreType(this);
            // Only the Google store has a rating action; for other stores the click only dismisses
            // the dialog.
            if (StoreType.GOOGLE.equals(storeType)) {
                // The rating is marked as shown before any launch, so checkDailyPrompts will not
                // ask again even if neither store link opens.
                Preferences.setRatingShown(this);
                try {
                    // The market URL is tried first; if no activity handles it, the https URL is
                    // tried, then a toast is shown.
                    final Intent gotoAppPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.about_app_store_google_url_market)));
                    gotoAppPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(gotoAppPageIntent);
                } catch (final ActivityNotFoundException e) {
                    try {
                        final Intent gotoAppPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.about_app_store_google_url_https)));
                        gotoAppPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(gotoAppPageIntent);
                    } catch (final ActivityNotFoundException e2) {
                        Toast.makeText(this, R.string.about_homepage_noactivity, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Help shows the help dialog, home is consumed with no action, and every other item
            // goes to the superclass.
            case R.id.helpButton:
                this.pressedHelpButton();
                break;
            case android.R.id.home:
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public final void refreshState() {
        // Uses the same once-a-minute throttle and field as onResume, so a refresh within a minute
        // of a resume does not repeat the checks; unlike onResume it does not check for a database
        // first.
        this.updateButtonStates();

        final Date currentTime = new Date();
        if (this.lastRefreshTime == null) {
            this.lastRefreshTime = currentTime;
            this.checkDailyPrompts();
        } else {
            long timeDiff = currentTime.getTime() - this.lastRefreshTime.getTime();
            if (timeDiff > 60000) {
                this.lastRefreshTime = currentTime;
                this.checkDailyPrompts();
            }
        }
    }

    /**
     * checks for daily prompts.
     */
    private void checkDailyPrompts() {
        // count the days on which the app was used
        final Date lastDailyCheck = Preferences.getLastDailyCheck(this);
        // The first run only stores the time, and the counter is not incremented.
        if (lastDailyCheck == null) {
            // first run
            Preferences.setLastDailyCheck(this, new Date());
        } else {
            final Date now = new Date();
            DateUtils.init();
            // DateUtils is initialised before daysBetween is used.
            final long daysBetween = DateUtils.daysBetween(lastDailyCheck, now);
            // A gap of one day or more adds exactly one: a last check 3 days ago raises the
            // counter by 1, not 3, so it counts days of use rather than elapsed days.
            if (daysBetween > 0) {
                Preferences.setDailyCounter(this, Preferences.getDailyCounter(this) + 1);
                Preferences.setLastDailyCheck(this, now);
            }
        }
        final CcnfDatabase db = this.getDatabase();
        if (db != null) {
            final int pendingDays = DayTransfer.countPending(db);
            // Pending days in the database with no stored pending day open the reference criteria
            // screen, and the return skips the rating prompt on this run.
            if ((pendingDays > 0) && (Preferences.getPendingDay(this) == null)) {
                this.startActivity(new Intent(MainActivity.this, DisplayReferenceCriteriaRatingActivity.class));
                return;
            }
        }

        // prompt for Google Play Store rating
        if (StoreType.GOOGLE.equals(this.getCcnfContext().getStoreType(this))) {
            // Once the rating has been shown, it is never prompted again.
            if (Preferences.isRatingShown(this)) {
                return;
            }
            final int dailyCounter = Preferences.getDailyCounter(this);
            // Only from the third counted day onward: a counter of 2 skips and a counter of 3
            // continues.
            if (dailyCounter > 2) {
            	String availableVersion = Preferences.getAvailableVersion(this);
                final String seenVersion = Preferences.getSeenVersion(this);
                // A non-null available version that differs from the seen one, on an activity that
                // is not finishing, is needed. The version is stored as seen before the dialog
                // opens, so the dialog appears at most once per available version.
                if ((availableVersion != null) && (!availableVersion.equals(seenVersion)) && (!this.isFinishing())) {
                    Preferences.setSeenVersion(this, availableVersion);
                    // showDialog routes this id to onCreateDialog, which builds the rating dialog.
                    this.showDialog(2938);
                    return;
                }
            }
        }
    }

}
