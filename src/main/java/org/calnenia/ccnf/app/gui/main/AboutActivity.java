/*
 * Shows an about screen with the app version, a fixed database version label and the app store
 * name, and answers its buttons with dialogs, web links and a feedback email. The disclaimer and
 * license dialogs go through the managed showDialog/onCreateDialog mechanism, keyed by two
 * constant IDs. Any other ID goes first to the HelpDialog built by the help button, then to the
 * superclass. Before state is saved, the managed dialogs are removed and the help dialog is
 * dismissed. Every launch made here passes through the startActivity override, which clears one
 * linkify dispatcher component and falls back to a chooser.
 */
package org.calnenia.ccnf.app.gui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.main.actionbarcompat.AbstractActionBarActivity;
import org.calnenia.ccnf.app.io.settings.Preferences;

/**
 * "About" screen, for displaying general version information and offering help (very basic) and user feedback (i.e. send email).
 * 
 */
public class AboutActivity extends AbstractActionBarActivity {

    /**
     * ID of the disclaimer dialog.
     */
    private static final int DIALOG_DISCLAIMER = 2074;

    /**
     * ID of the license dialog.
     */
    private static final int DIALOG_LICENSE = 11212;

    /**
     * Text for the "database version" field, for display only.
     */
    private static final String DB_VERSION = "27";

    /**
     * Dialog instance for displaying help.
     */
    private HelpDialog helpDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        // Stays "N/A" when the package lookup throws, because the catch block is empty.
        String version = "N/A";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        TextView versionTextView = (TextView) findViewById(R.id.versionTextView);
        versionTextView.setText(getString(R.string.about_version_text) + " " + version);
        TextView dbVersionTextView = (TextView) findViewById(R.id.dbVersionTextView);
        // The label gets DB_VERSION plus a fixed "-9" suffix, so the text reads as the label, a
        // space, then "27-9".
        dbVersionTextView.setText(getString(R.string.about_db_version_text) + " " + DB_VERSION + "-9");
        TextView appStoreTextView = (TextView) findViewById(R.id.appStoreTextView);
        appStoreTextView.setText(getString(R.string.about_app_store_text) + " " + getCcnfContext().getAppStore(this).getName(this));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Removing the managed dialogs, rather than only dismissing them, keeps the system from
        // recreating them after a restart. Each call sits in its own try so that a failure on the
        // first still lets the second run.
        try {
            removeDialog(DIALOG_DISCLAIMER);
        } catch (Exception e) {
            // under some circumstances, this may throw an exception, ignore
        }
        try {
            removeDialog(DIALOG_LICENSE);
        } catch (Exception e) {
            // under some circumstances, this may throw an exception, ignore
        }
        // The help dialog is not part of the managed set, so it is dismissed by hand; the field
        // keeps its reference.
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
        // Called last so the dialogs removed above are not part of the saved state.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog result;
        switch (dialogId) {
            case DIALOG_DISCLAIMER:
                result = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.about_disclaimer_button)
                    .setMessage(R.string.about_disclaimer_dialog_text)
                    .setNeutralButton(getString(R.string.common_ok), new NeutralButtonListener())
                    .create();
                break;
            case DIALOG_LICENSE:
                // The fourteen parts are joined with no separator, so any spaces or line breaks
                // must come from the string resources themselves.
                String line1 = getString(R.string.about_license_dialog_text01);
                String line2 = getString(R.string.about_license_dialog_text02);
                String line3 = getString(R.string.about_license_dialog_text03);
                String line4 = getString(R.string.about_license_dialog_text04);
                String line5 = getString(R.string.about_license_dialog_text05);
                String line6 = getString(R.string.about_license_dialog_text06);
                String line7 = getString(R.string.about_license_dialog_text07);
                String line8 = getString(R.string.about_license_dialog_text08);
                String line9 = getString(R.string.about_license_dialog_text09);
                String line10 = getString(R.string.about_license_dialog_text10);
                String line11 = getString(R.string.about_license_dialog_text11);
                String line12 = getString(R.string.about_license_dialog_text12);
                String line13 = getString(R.string.about_license_dialog_text13);
                String line14 = getString(R.string.about_license_dialog_text14);
                result = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.about_license_button)
                    .setMessage(line1 + line2 + line3 + line4 + line5 + line6 + line7 + line8 + line9 + line10 + line11 + line12 + line13 + line14)
                    .setNeutralButton(getString(R.string.common_ok), new NeutralButtonListener())
                    .create();
                break;
            default:
                // Unknown IDs are offered to the help dialog first. A null helpDialog, a null
                // result or an IllegalArgumentException all fall through to the superclass.
                try {
                    if (helpDialog != null) {
                        result = helpDialog.createDialog(dialogId);
                        if (result != null) {
                            break;
                        }
                    }
                } catch (final IllegalArgumentException e) {
                }
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    @Override
    public final int getTitleResId() {
        return R.string.about_title;
    }

    /**
     * The user pressed the help button.
     * 
     * @param v the "help button" view itself
     */
    public void pressedHelpButton(final View v) {
        // Stores "2.0" through Preferences before the topic set for the help dialog is built.
        Preferences.setWhatsNewVersion(this, "2.0");

        final Set<HowtoTopic> whatsNewTopics = new HashSet<HowtoTopic>();
        whatsNewTopics.add(HowtoTopic.HOWTO_SEARCH);
        whatsNewTopics.add(HowtoTopic.HOWTO_BROWSER);
        whatsNewTopics.add(HowtoTopic.HOWTO_ANALYZE);
        whatsNewTopics.add(HowtoTopic.HOWTO_LIST_CONSUMPTIONS);
        whatsNewTopics.add(HowtoTopic.HOWTO_ADD_FOOD);
        whatsNewTopics.add(HowtoTopic.HOWTO_FAVORITES);
        whatsNewTopics.add(HowtoTopic.HOWTO_WEIGHTDIARY);
        whatsNewTopics.add(HowtoTopic.HOWTO_STORE);

        // Dismisses any earlier help dialog so that the field always refers to the one now on
        // screen.
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
        helpDialog = new HelpDialog(this, null, whatsNewTopics);
        helpDialog.show();
    }

    /**
     * The user pressed the FAQ button.
     * 
     * @param v the FAQ button
     */
    public void pressedFaqButton(final View v) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_faq_url)));
            // NEW_TASK opens the page in a separate task. The overridden startActivity already
            // retries with a chooser, so the toast shows only if that retry also throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.about_homepage_noactivity, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The user pressed the "Feedback" button. This feature offers the user to send feedback per email.
     * 
     * @param v the feedback button
     */
    public void pressedFeedbackButton(final View v) {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The rfc822 type narrows the choice to apps that handle email; EXTRA_EMAIL must be a
            // String array, even for a single address.
            intent.setType("message/rfc822");
            final String emailAddress = getString(R.string.about_email_text);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
            final String appName = getString(R.string.app_name);
            final String feedback = getString(R.string.about_feedback_subject);
            // For example, a subject text of "Feedback" and an app name of "X" give "Feedback X".
            intent.putExtra(Intent.EXTRA_SUBJECT, feedback + " " + appName);
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // The chooser lets the user pick the mail app; the override below still receives this
            // chooser intent.
            startActivity(Intent.createChooser(intent, getString(R.string.about_feedback_chooser)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.about_email_noactivity, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The user pressed the news button.
     * 
     * @param v the news button
     */
    public void pressedNewsButton(final View v) {
        // Works like the FAQ button, including the same toast text when no activity is found.
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_news_url)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.about_homepage_noactivity, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The user pressed the "License" button. This shows a dialog with license content (text only).
     * 
     * @param v the "License" button
     */
    public void pressedLicenseButton(final View v) {
        // The first call builds the dialog in onCreateDialog; later calls reuse that instance
        // until removeDialog drops it.
        showDialog(DIALOG_LICENSE);
    }

    /**
     * The user pressed the "Disclaimer" button. This shows a disclaimer (as dialog with text only).
     * 
     * @param v the "Disclaimer" button
     */
    public void pressedDisclaimerButton(final View v) {
        showDialog(DIALOG_DISCLAIMER);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation starts MainActivity through a new explicit intent rather than
                // finishing this screen.
                startActivity(new Intent(this, MainActivity.class));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void startActivity(final Intent intent) {
        try {
            // The null check matters because implicit intents have no component, and
            // getShortClassName would otherwise be called on null.
            if (intent.getComponent() != null) {
                // drop HTC's linkify dispatcher component so that the system resolves the intent itself
                if (".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
                    // With the component cleared, the intent becomes implicit and is resolved by
                    // its action and data.
                    intent.setComponent(null);
                }
            }
            super.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The retry calls super directly, so a second ActivityNotFoundException is not caught
            // here and reaches the caller, such as the toast handlers above.
            super.startActivity(Intent.createChooser(intent, null));
        }
    }
}
