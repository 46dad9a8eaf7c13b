/*
 * Shows one Belbelix enhancement and collects the email address it should be sent to. The
 * enhancement, the headline and the address come in as intent extras in onCreate, and they go
 * through the saved-instance bundle under the same three keys. In both paths a zero-length address
 * becomes null, so getEmailAddress then falls back to Preferences. Views that register through
 * addListener are refreshed on each onResume. They are also asked for the typed address when state
 * is saved or a send is triggered. If no enhancement arrives, the activity finishes itself.
 */
package org.calnenia.ccnf.app.gui.util.belbelix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.belbelix.avocarrotsdk.Enhancement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.calnenia.android.common.widget.SimpleWebViewActivity;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.io.prefs.Preferences;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

/**
 * The activity for displaying details of an Belbelix enhancement.
 * 
 */
public class BelbelixEnhancementActivity extends Activity {
    
    /** The regular expression pattern for validating email addresses. */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    
    /** The system line separator. */
    static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /** The information about the enhancement. */
    private Enhancement enhancement;
    /** The internal headline. */
    private String internalHeadline;
    /** The listeners for the data view refreshing. */
    private final List listeners = new ArrayList();
    /** The email address. */
    private String emailAddress;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.belbelix_enhancement_activity);
        
        final ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setTitle(R.string.app_name);
        // Enables the home button; a hosted BelbelixEnhancementFragment handles that item by
        // opening MainActivity.
        ab.setHomeButtonEnabled(true);
        
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final Parcelable parcel = extras.getParcelable("enhancement");
            // instanceof also rejects null, so a missing or foreign parcel leaves enhancement
            // unset.
            if (parcel instanceof Enhancement) {
                enhancement = (Enhancement) parcel;
            }
            Serializable ser = extras.getSerializable("internalHeadline");
            // A missing key gives null here, while a stored value that is not a String makes the
            // cast throw ClassCastException.
            internalHeadline = (String) ser;
            ser = extras.getSerializable("emailAddress");
            emailAddress = (String) ser;
            // An empty address counts as none, so getEmailAddress later loads the stored
            // preference instead.
            if ((emailAddress != null) && (emailAddress.length() <= 0)) {
                emailAddress = null;
            }
        }
        
        if (enhancement == null) {
            Log.e("BelbelixEnhancementActivity.onCreate(...)", "No enhancement given!");
            // finish() only schedules the close, so onCreate still returns normally with the
            // layout already set.
            finish();
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Listeners refresh in registration order, after the activity itself has resumed.
        final Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((EnhancementListener) it.next()).refresh();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        
        // Cleared first so that a lookup that throws leaves the field empty rather than holding an
        // older address.
        emailAddress = null;
        try {
            emailAddress = findEmailFromListeners();
        } catch (IllegalStateException ex) {
            // ignored, the email address stays empty
        }
        if (emailAddress == null) {
            // Null is saved as an empty string, which onRestoreInstanceState turns back into null,
            // so a restored empty entry falls back to the preference.
            emailAddress = "";
        }
        
        // These keys must match the ones read in onCreate and onRestoreInstanceState.
        outState.putParcelable("enhancement", enhancement);
        outState.putSerializable("internalHeadline", internalHeadline);
        outState.putSerializable("emailAddress", emailAddress);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Cleared first so that a null bundle also leaves no earlier address behind.
        emailAddress = null;
        if (savedInstanceState != null) {
            final Parcelable parcel = savedInstanceState.getParcelable("enhancement");
            if (parcel instanceof Enhancement) {
                enhancement = (Enhancement) parcel;
            }
            Serializable ser = savedInstanceState.getSerializable("internalHeadline");
            internalHeadline = (String) ser;
            ser = savedInstanceState.getSerializable("emailAddress");
            emailAddress = (String) ser;
            if ((emailAddress != null) && (emailAddress.length() <= 0)) {
                emailAddress = null;
            }
        }
        
        // Same rule as in onCreate: without an enhancement the screen closes.
        if (enhancement == null) {
            Log.e("BelbelixEnhancementActivity.onRestoreInstanceState(...)", "No enhancement given!");
            finish();
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Drops the references to the registered views so no refresh or email lookup reaches them
        // afterwards.
        listeners.clear();
        super.onDestroy();
    }
    
    /**
     * @return The information about the enhancement.
     */
    public final Enhancement getEnhancement() {
        return enhancement;
    }
    
    /***
     * @return The headline.
     */
    public final String getInternalHeadline() {
        return internalHeadline;
    }
    
    /**
     * @return The email address.
     */
    public final String getEmailAddress() {
        // Loaded lazily and then cached in the field until restored state or a send replaces it.
        if (emailAddress == null) {
            emailAddress = Preferences.getEmailAddress(this);
        }
        return emailAddress;
    }
    
    /**
     * Handler method for the policy button.
     * 
     * @param v
     *            The view where the action occured.
     */
    public void pressedPolicyButton(final View v) {
        
        final StringBuilder policyHtml = new StringBuilder();
        
        try {
            // The policy HTML is read from the app assets line by line; readLine strips the line
            // ends and none are added back, so the lines are joined directly.
            final InputStream is = getAssets().open("belbelix_anti-spam-policy.html");
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            do {
                line = br.readLine();
                if (line != null) {
                    policyHtml.append(line);
                }
            } while (line != null);
            br.close();
        } catch (IOException e) {
            // On failure the text read so far, possibly empty, is still passed on and the viewer
            // opens anyway.
            Log.e("BelbelixEnhancementActivity.pressedPolicyButton(...)", "Reading the policy file failed.", e);
        }
        
        final Intent policyActivity = new Intent(this, SimpleWebViewActivity.class);
        policyActivity.putExtra("title", getString(R.string.belbelix_policy_button));
        policyActivity.putExtra("htmlCode", policyHtml.toString());
        policyActivity.putExtra("homeClassName", MainActivity.class.getName());
        // Goes through this class's startActivity override below.
        startActivity(policyActivity);
        
    }
    
    /**
     * Validates the entered email address, stores it and requests the
     * enhancement for it.
     */
    public final void sendEnhancementEmail() {
        // The address is taken from the listeners rather than the field, so the latest typed text
        // is checked; the field keeps it even if validation fails.
        emailAddress = findEmailFromListeners();
        try {
            // Null or blank text is rejected first, but the pattern test uses the untrimmed text,
            // so surrounding spaces make an otherwise valid address fail.
            if ((emailAddress == null) || (emailAddress.trim().length() <= 0)) {
                throw new IllegalStateException("email address is null or empty");
            }
            // The pattern needs a local part, an at sign and a domain that ends in a dot plus at
            // least two letters, so a domain without any dot fails.
            if (!EMAIL_PATTERN.matcher(emailAddress).matches()) {
                throw new IllegalStateException("email address is invalid");
            }
        } catch (IllegalStateException ex) {
            // Both failures end in the same short toast, shown only while the activity is not
            // finishing, and nothing is stored or sent.
            if (!isFinishing()) {
                Toast.makeText(this, R.string.belbelix_email_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Stored only after validation passes, so an invalid entry never replaces the saved
        // preference.
        Preferences.setEmailAddress(this, emailAddress);
        com.belbelix.avocarrotsdk.a_2.a().a(enhancement.b(), emailAddress, new EnhancementRequestListener(this));
    }
    
    /**
     * Registers an enhancement listener.
     * 
     * @param listener
     *            The enhancement listener. Should not be null.
     */
    public final void addListener(final EnhancementListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }
        // Duplicates are detected with contains, that is by equals, so registering the same
        // listener twice keeps a single entry and one refresh per resume.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Gets the value of the email address from the listeners.
     * 
     * @return The first email address a listener delivers, or null if none
     *         does.
     */
    private String findEmailFromListeners() {
        // Listeners are asked in registration order and the first non-null text wins, even if it
        // is empty; null means no listener gave any text.
        final Iterator it = listeners.iterator();
        String email;
        while (it.hasNext()) {
            email = ((EnhancementListener) it.next()).getEmailText();
            if (email != null) {
                return email;
            }
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startActivity(final Intent intent) {
        try {
            // drop the HTC link dispatcher component so that the system resolves the intent itself
            if ((intent.getComponent() != null) && ".HtcLinkifyDispatcherActivity".equals(
                    intent.getComponent().getShortClassName())) {
                intent.setComponent(null);
            }
            super.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When no activity matches, the same intent is offered again through a system chooser
            // with no title.
            super.startActivity(Intent.createChooser(intent, null));
        }
    }
    
}
