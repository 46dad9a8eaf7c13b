/*
 * Drives the purchase screen: it reads the billing state and inventory from the app context, shows
 * a status notification for each state, and fills each product row with either a price button or a
 * sold label. Button handlers start purchases through the inventory, which reports back through
 * onPurchaseFinished or onPurchaseFailed; both refresh the rows. Info buttons open a price dialog
 * whose list button, handled in onDialogButtonClicked, opens a filtered database list. Codes typed
 * into the redeem field are either mailed or redeemed through the app context. The fields
 * billingState, crouton and progressTask are changed under LOCK in updateBillingStateDisplay and
 * onDestroy.
 */
package org.calnenia.ccnf.app.gui.billing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import java.util.Locale;

import org.calnenia.android.common.listener.ResultListener;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.app.ListDialogFragment;
import org.calnenia.android.common.util.SyncHelper;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.context.AppContext;
import org.calnenia.ccnf.app.gui.billing.store.BillingInventory;
import org.calnenia.ccnf.app.gui.billing.store.BillingListener;
import org.calnenia.ccnf.app.gui.billing.store.BillingProduct;
import org.calnenia.ccnf.app.gui.billing.store.BillingState;
import org.calnenia.ccnf.app.gui.main.InitActivity;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.app.io.billing.ProductId;
import org.calnenia.ccnf.app.io.preferences.Preferences;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.io.database.WhereClauseFactory;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * The activity allowing to purchase new features.
 * 
 */
public class BillingActivity extends AbstractDbAccessingActivity implements ResultListener, BillingListener {

    /**
     * Caller keys tell onDialogButtonClicked which dialog a click came from, so each one must
     * differ from the others.
     */
    private static final long DB_SELECTION_LIST_FOR_BASE_CALLING_BUTTON_KEY = 24851;
    private static final long TIP_DIALOG_KEY = 24852;
    private static final long DB_SELECTION_LIST_FOR_EUROPE_CALLING_BUTTON_KEY = 24853;
    private static final long DB_SELECTION_LIST_FOR_FASTFOOD_CALLING_BUTTON_KEY = 24854;

    /** Synchronization lock. */
    static final Object LOCK = new Object();

    /**
     * Applied to every notification shown in updateBillingStateDisplay.
     */
    static final a.a.a.a.a.a_2 CNF_CONFIGURATION = new a.a.a.a.a.b().a(-1).a();

    /** The billing state last shown to the user. */
    BillingState billingState;

    /** The notification currently shown for the billing state. */
    a.a.a.a.a.c crouton;

    /** The task running while the billing state is in progress. */
    CountdownTask progressTask;

    /**
     * Shows the notification fitting the current billing state, if that state
     * has changed since the last call.
     */
    void updateBillingStateDisplay() {
        // equals is called on the fresh state, so getBillingState must not return null; on the
        // first call billingState is still null, so the check passes and a notification is chosen.
        final BillingState state = ((AppContext) getCcnfContext()).getBillingState();
        if (!state.equals(this.billingState)) {
            synchronized (LOCK) {
                // The previous progress task and notification are stopped before a new one is
                // chosen, so this activity never keeps two of either.
                if (this.progressTask != null) {
                    this.progressTask.cancel();
                    this.progressTask = null;
                }
                if (this.crouton != null) {
                    a.a.a.a.a.c.a(this.crouton);
                    this.crouton = null;
                }
                switch (state) {
                    case IN_PROGRESS:
                        this.crouton = a.a.a.a.a.c.a(this, R.string.billing_crouton_inprogress, a.a.a.a.a.h.c);
                        this.crouton.a(CNF_CONFIGURATION);
                        this.crouton.b();
                        this.progressTask = new CountdownTask(this);
                        this.progressTask.start();
                        break;
                    case OFFLINE:
                        this.crouton = a.a.a.a.a.c.a(this, R.string.billing_crouton_offline, a.a.a.a.a.h.a_3);
                        this.crouton.a(CNF_CONFIGURATION);
                        this.crouton.b();
                        break;
                    // A successful state only clears the previous notification and shows nothing
                    // new.
                    case SUCCESS:
                        break;
                    // Any state other than the three above shows the error notification without a
                    // progress task.
                    default:
                        this.crouton = a.a.a.a.a.c.a(this, R.string.billing_crouton_error, a.a.a.a.a.h.a_3);
                        this.crouton.a(CNF_CONFIGURATION);
                        this.crouton.b();
                        break;
                }
                // Recorded inside the lock, after the display has switched, so
                // onPrepareOptionsMenu sees the state that is actually shown.
                this.billingState = state;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.main_menu_button_billing);
        actionBar.setHomeButtonEnabled(true);
        // The fast food rows start hidden, and updateProductRows never touches them, so they stay
        // hidden.
        enableRow(R.id.databaseFastFoodAvailableRow, false);
        enableRow(R.id.databaseFastFoodSoldRow, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppContext ctx = (AppContext) getCcnfContext();
        final BillingState state = ctx.getBillingState();
        // reload starts true, so every state except IN_PROGRESS reloads unless the SUCCESS branch
        // clears it; while a purchase is in progress only the status is checked.
        boolean reload = true;
        switch (state) {
            case IN_PROGRESS:
                reload = false;
                break;
            case SUCCESS:
                // With SUCCESS, reload stays true unless a sync is required; in that case it needs
                // a recorded last check older than one hour.
                SyncHelper.getInstance();
                if (SyncHelper.isSyncRequired(this)) {
                    final Date now = new Date();
                    final Date lastCheck = Preferences.getLastBillingCheck(this);
                    // Example: a last check 90 minutes ago gives 5,400,000 ms, which is above the
                    // 3,600,000 ms limit, so it reloads; a null last check never reloads here.
                    reload = lastCheck != null && now.getTime() - lastCheck.getTime() > 1 * 60 * 60 * 1000L;
                }
                break;
            default:
                break;
        }

        if (reload) {
            new ReloadTask(this).start();
        } else {
            new StatusCheckTask(this).start();
        }
    }

    @Override
    protected void onDestroy() {
        // Holds the same lock as updateBillingStateDisplay, so the task is not cancelled halfway
        // through a display change.
        synchronized (LOCK) {
            if (this.progressTask != null) {
                this.progressTask.cancel();
                this.progressTask = null;
            }
            this.crouton = null;
            a.a.a.a.a.c.a();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.billing, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.reloadButton);
        if (item != null) {
            // Uses the state last shown, not the live state from the context, to hide the reload
            // item during a purchase.
            item.setVisible(!BillingState.IN_PROGRESS.equals(this.billingState));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void refreshDatabase() {
        // getDatabase may return null, and then nothing is refreshed.
        CcnfDatabase db = getDatabase();
        if (db != null) {
            db.refresh(this);
        }
    }

    /**
     * Each call maps one visible row pair to its product IDs; the small tip row covers two IDs, so
     * buying either one marks it as donated.
     */
    final void updateProductRows() {
        updateFeatureLines(R.id.databaseEuropeAvailableRow, R.id.databaseEuropeSoldRow, R.id.europeDbSoldTextView,
                R.id.europeDbAvailableButton, R.string.billing_state_purchased,
                ProductId.WINSTON.getId());
        updateFeatureLines(R.id.tipSmallAvailableRow, R.id.tipSmallSoldRow, R.id.smallTipSoldTextView,
                R.id.smallTipAvailableButton, R.string.billing_state_donated,
                ProductId.JULES.getId(), ProductId.KOONS.getId());
        updateFeatureLines(R.id.tipMediumAvailableRow, R.id.tipMediumSoldRow, R.id.mediumTipSoldTextView,
                R.id.mediumTipAvailableButton, R.string.billing_state_donated,
                ProductId.MIA.getId());
        updateFeatureLines(R.id.tipHugeAvailableRow, R.id.tipHugeSoldRow, R.id.hugeTipSoldTextView,
                R.id.hugeTipAvailableButton, R.string.billing_state_donated,
                ProductId.BUTCH.getId());

    }

    /**
     * Hidden rows use GONE, so they take no space in the layout; a missing ID is only logged.
     */
    private void enableRow(final int rowResourceId, final boolean enabled) {
        View rowView = findViewById(rowResourceId);
        if (rowView == null) {
            Log.e("BillingActivity.enableRow(...)", "resId not found: " + rowResourceId);
        } else {
            rowView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    private void updateFeatureLines(final int availableRowRid, final int soldRowRid, final int soldTextRid,
            final int buttonRid, final int soldTextStringRid, final String... productIds) {
        // Returns without changing any view when no ID is given or a needed view is missing.
        if (productIds == null || productIds.length <= 0) {
            Log.e("BillingActivity.updateFeatureLines(...)", "No feature ID given!");
            return;
        }

        TextView textView = (TextView) findViewById(soldTextRid);
        if (textView == null) {
            Log.e("BillingActivity.updateFeatureLines(...)", "TextView not found: " + soldTextRid);
            return;
        }

        Button button = (Button) findViewById(buttonRid);
        if (button == null) {
            Log.e("BillingActivity.updateFeatureLines(...)", "Botton not found: " + buttonRid);
            return;
        }

        AppContext ctx = (AppContext) getCcnfContext();
        BillingInventory inventory = ctx.getBillingInventory();

        String priceString = null;
        boolean purchased = false;
        String productId;
        BillingProduct product;
        // The price comes from the first ID found in the inventory, and purchased becomes true if
        // any found ID is purchased; IDs missing from the inventory are skipped.
        for (int i = 0; i < productIds.length; i++) {
            productId = productIds[i];
            product = inventory.getProduct(productId);
            if (product != null) {
                if (priceString == null) {
                    priceString = product.getPrice().trim();
                }
                purchased = purchased || inventory.isPurchased(productId);
            }
        }

        // Example: if neither JULES nor KOONS is in the inventory, the price stays null, the buy
        // row hides and the sold row shows the unknown-state text.
        if (priceString == null) {
            enableRow(availableRowRid, false);
            enableRow(soldRowRid, true);
            textView.setText(R.string.billing_state_unknown);
        } else {
            // Otherwise exactly one of the two rows is visible: the sold label once purchased, or
            // else the button labelled with the trimmed price.
            enableRow(availableRowRid, !purchased);
            enableRow(soldRowRid, purchased);
            if (purchased) {
                textView.setText(soldTextStringRid);
            } else {
                button.setText(priceString);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.reloadButton:
                // The reload item is hidden by onPrepareOptionsMenu while a purchase runs, so this
                // branch is reached only in other states.
                new ReloadTask(this).start();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result, whatever its request code, is also handed to the billing inventory after
        // the default handling.
        super.onActivityResult(requestCode, resultCode, data);
        ((AppContext) getCcnfContext()).getBillingInventory().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDialogButtonClicked(final long callerKey, final DialogInterface dialog, final int whichButton) {
        // The dialog shown by onPurchaseFinished uses this key, so confirming it restarts the app.
        if (callerKey == TIP_DIALOG_KEY) {
            // Trigger a complete restart:
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 200174, new Intent(this,
                    InitActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            // The alarm launches InitActivity 150 ms from now, and it must be set before
            // System.exit ends the process or nothing would relaunch; FLAG_CANCEL_CURRENT replaces
            // any pending intent with the same request code.
            final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 150, pendingIntent);
            System.exit(0);
        } else if (callerKey == DB_SELECTION_LIST_FOR_BASE_CALLING_BUTTON_KEY) {
            // The negative button is the list button added by FoodDatabaseInfoDialogFragment; it
            // opens the database list for the same key, and the base database uses a null product.
            if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                WhereClauseFactory.reset();
                showFoodListDialog(DB_SELECTION_LIST_FOR_BASE_CALLING_BUTTON_KEY, R.string.billing_feature_db_base,
                        WhereClauseFactory.forProduct(null));
            }
        } else if (callerKey == DB_SELECTION_LIST_FOR_EUROPE_CALLING_BUTTON_KEY) {
            if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                WhereClauseFactory.reset();
                showFoodListDialog(DB_SELECTION_LIST_FOR_EUROPE_CALLING_BUTTON_KEY, R.string.billing_feature_db_europe,
                        WhereClauseFactory.forProduct(ProductId.WINSTON));
            }
        } else if (callerKey == DB_SELECTION_LIST_FOR_FASTFOOD_CALLING_BUTTON_KEY) {
            if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                WhereClauseFactory.reset();
                showFoodListDialog(DB_SELECTION_LIST_FOR_FASTFOOD_CALLING_BUTTON_KEY,
                        R.string.billing_feature_db_fastfood, WhereClauseFactory.forProduct(ProductId.MARSELLUS));
            }
        }
    }

    /**
     * When the info button for the base database is pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedBaseDbInfoButton(final View v) {
        showFoodInfoDialog(DB_SELECTION_LIST_FOR_BASE_CALLING_BUTTON_KEY, null, R.string.billing_feature_db_base,
                R.string.billing_feature_db_base_info);
    }

    /**
     * When the europe database button has been pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedEuropeDbButton(final View v) {
        purchaseProduct(ProductId.WINSTON.getId());
    }

    /**
     * When the info button for the europe database is pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedEuropeDbInfoButton(final View v) {
        showFoodInfoDialog(DB_SELECTION_LIST_FOR_EUROPE_CALLING_BUTTON_KEY, ProductId.WINSTON.getId(),
                R.string.billing_feature_db_europe, R.string.billing_feature_db_europe_info);
    }

    /**
     * When the fast food database button has been pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedFastFoodDbButton(final View v) {
        purchaseProduct(ProductId.MARSELLUS.getId());
    }

    /**
     * When the info button for the fast food database is pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedFastFoodDbInfoButton(final View v) {
        showFoodInfoDialog(DB_SELECTION_LIST_FOR_FASTFOOD_CALLING_BUTTON_KEY, ProductId.MARSELLUS.getId(),
                R.string.billing_feature_db_fastfood, R.string.billing_feature_db_fastfood_info);
    }

    /**
     * When the small tip button has been pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedSmallTipButton(final View v) {
        purchaseProduct(ProductId.JULES.getId());
    }

    /**
     * When the Medium tip button has been pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedMediumTipButton(final View v) {
        purchaseProduct(ProductId.MIA.getId());
    }

    /**
     * When the Huge tip button has been pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedHugeTipButton(final View v) {
        purchaseProduct(ProductId.BUTCH.getId());
    }

    /**
     * When the "redeem code" button has been pressed.
     * 
     * @param v
     *            Not needed here.
     */
    public void pressedRedeemButton(final View v) {
        // The findViewById result is used unchecked, so the layout must contain redeemEditText;
        // empty or blank input does nothing.
        EditText redeemET = (EditText) findViewById(R.id.redeemEditText);
        String code = redeemET.getText().toString().trim();

        if (code.length() > 0) {
            // The expected phrase is three name strings joined by single spaces; an exact match
            // mails the device ID instead of redeeming a code.
            StringBuilder codeOnSuccess = new StringBuilder();
            codeOnSuccess.append(getString(R.string.characters_name2));
            codeOnSuccess.append(' ');
            codeOnSuccess.append(getString(R.string.characters_name1));
            codeOnSuccess.append(' ');
            codeOnSuccess.append(getString(R.string.characters_name4));

            if (codeOnSuccess.toString().equals(code)) {
                StringBuilder deviceStringBuilder = new StringBuilder();
                deviceStringBuilder.append("UID: ");
                // A null ANDROID_ID is replaced by a fixed fallback string; the body is uppercased
                // with Locale.US, so it does not depend on the device locale.
                String deviceIdString = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                deviceStringBuilder.append(deviceIdString == null ? "20011974" : deviceIdString);

                try {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    emailIntent.setType("message/rfc822"); // mail client only

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        getString(R.string.about_email_text)
                    });
                    emailIntent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            getString(R.string.app_name) + " " + codeOnSuccess.toString());
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                            deviceStringBuilder.toString().toUpperCase(Locale.US));

                    // When no mail app exists, ActivityNotFoundException is shown as a toast; the
                    // field is cleared either way.
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.about_feedback_chooser)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.about_email_noactivity, Toast.LENGTH_SHORT).show();
                }

                redeemET.setText("");

            } else {
                long codeToRedeem;
                try {
                    // Any other input is read as hexadecimal, so "1a" becomes 26; anything
                    // unparsable, including values beyond a long, becomes 0, which is rejected
                    // before redeemCode is called.
                    codeToRedeem = Long.parseLong(code, 16);
                } catch (NumberFormatException e) {
                    codeToRedeem = 0L;
                }
                if (codeToRedeem != 0L && ((AppContext) getCcnfContext()).redeemCode(this, codeToRedeem)) {
                    redeemET.setText("");
                    // A null product ID makes onPurchaseFinished show the redeem success texts
                    // instead of the purchase ones.
                    onPurchaseFinished((String) null);
                } else {
                    Toast.makeText(this, R.string.characters_failure, Toast.LENGTH_SHORT).show();
                    updateProductRows();
                }
            }
        }
    }

    private void showFoodInfoDialog(final long callingKey, final String productId, final int titleId,
            final int messageId) {
        String priceString;
        // A null product ID means the free base database; a product missing from the inventory
        // shows the unknown-price text.
        if (productId == null) {
            priceString = getString(R.string.billing_state_free);
        } else {
            AppContext ctx = (AppContext) getCcnfContext();
            BillingInventory inventory = ctx.getBillingInventory();
            BillingProduct product = inventory.getProduct(productId);
            priceString = product == null ? getString(R.string.billing_state_unknown) : product.getPrice();
        }
        String dialogMessage = getString(messageId);
        String priceLabel = getString(R.string.billing_price);
        priceString = priceString.trim();

        final Bundle args = new Bundle();
        args.putLong("callerKey", callingKey);
        args.putString("titleString", getString(titleId));
        // The message is the info text, a blank line, then the price label, a space and the
        // trimmed price.
        args.putString("messageString", dialogMessage + "\n\n" + priceLabel + " " + priceString);

        final InfoDialogFragment dialog = new FoodDatabaseInfoDialogFragment();
        dialog.setArguments(args);
        // show throws IllegalStateException when a fragment transaction is not allowed, for
        // example after the activity has saved its state; the failure is then only logged.
        try {
            dialog.show(getSupportFragmentManager());
        } catch (IllegalStateException ex) {
            Log.e("BillingActivity.displayInfoDialogFragment(...)", "Display of info dialog failed.", ex);
        }
    }

    private void showFoodListDialog(final long callingKey, final int titleId, final String whereClause) {
        final Bundle args = new Bundle();
        args.putLong("callerKey", callingKey);
        args.putString("titleString", getString(titleId));
        // The whereClause key is required, and FoodDatabaseListDialogFragment throws when it is
        // missing.
        args.putString("whereClause", whereClause);

        final ListDialogFragment dialog = new FoodDatabaseListDialogFragment();
        dialog.setArguments(args);
        try {
            dialog.show(getSupportFragmentManager());
        } catch (IllegalStateException ex) {
            Log.e("BillingActivity.displayListDialogFragment(...)", "Display of list dialog failed.", ex);
        }
    }

    private void purchaseProduct(final String productId) {
        AppContext ctx = (AppContext) getCcnfContext();
        BillingInventory inventory = ctx.getBillingInventory();

        // This activity is passed both as the launching activity and as the BillingListener that
        // gets the outcome.
        inventory.startPurchase(this, productId, this);
    }

    @Override
    public final void onPurchaseFinished(final String productId) {
        // The rows are refreshed first, so the purchase already shows as sold behind the dialog.
        updateProductRows();
        final Bundle args = new Bundle();
        // With TIP_DIALOG_KEY, the dialog's button restarts the app through onDialogButtonClicked.
        args.putLong("callerKey", TIP_DIALOG_KEY);
        if (productId == null) {
            args.putString("titleString", getString(R.string.characters_success_title));
            args.putString("messageString", getString(R.string.characters_success_text));
        } else {
            args.putString("titleString", getString(R.string.billing_purchase_success_title));
            args.putString("messageString", getString(R.string.billing_purchase_success_text));
        }
        final InfoDialogFragment dialog = new InfoDialogFragment();
        dialog.setArguments(args);
        try {
            dialog.show(getSupportFragmentManager());
        } catch (IllegalStateException ex) {
            Log.e("BillingActivity.purchaseFinished(...)", "Display of info dialog failed.", ex);
        }
    }

    @Override
    public final void onPurchaseFailed(boolean purchaseListenerSuccess) {
        // When true, nothing happens here; only false shows the failure toast and refreshes the
        // rows.
        if (!purchaseListenerSuccess) {
            Toast.makeText(this, R.string.billing_purchase_failure, Toast.LENGTH_SHORT).show();
            updateProductRows();
        }
    }
}
