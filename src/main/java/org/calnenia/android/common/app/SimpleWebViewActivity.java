package org.calnenia.android.common.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.calnenia.android.common.R;

import splash.SplashScreenHelper;

/**
 * Simple activity showing a web page in a {@link WebView}. Takes the following extra values:
 * <ul>
 * <li><code>title</code>: The page title (optional)</li>
 * <li><code>url</code>: Page URL</li>
 * <li><code>htmlCode</code>: HTML code (used if URL is null)</li>
 * </ul>
 *
 * @see IntentExtras
 */
public class SimpleWebViewActivity extends AppCompatActivity15 {
    private String pageTitle;
    private String pageUrl;
    private String pageHtml;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Runs before super.onCreate; a missing splash resource is only logged, so the page
            // still opens.
            SplashScreenHelper.install(this);
        } catch (Resources.NotFoundException e) {
            Log.e("SimpleWebViewActivity", "Splash screen failed", e);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_activity);

        // set our generic Toolbar as the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        try {
            // Any failure is swallowed; getSupportActionBar may then return null, which onResume
            // checks.
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
            // Ignore ...
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras all three fields stay null and onResume loads an empty HTML document.
        if (extras != null) {
            // A non-String value under one of these keys throws ClassCastException.
            pageTitle = (String) extras.get(IntentExtras.PAGE_TITLE);
            pageUrl = (String) extras.get(IntentExtras.PAGE_URL);
            pageHtml = (String) extras.get(IntentExtras.PAGE_HTML);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            // Restoring the view state may fail; we have no option but to ignore it!
            Log.e("SimpleWebViewActivity", "super.onRestoreInstanceState(...) failed", e);
        }
        // Runs after onCreate, so saved values replace the ones read from the intent.
        pageTitle = (String) savedInstanceState.getSerializable(IntentExtras.PAGE_TITLE);
        pageUrl = (String) savedInstanceState.getSerializable(IntentExtras.PAGE_URL);
        pageHtml = (String) savedInstanceState.getSerializable(IntentExtras.PAGE_HTML);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A missing title is shown as an empty string.
            actionBar.setTitle(pageTitle == null ? "" : pageTitle);
        }

        WebView webView = findViewById(R.id.webView);
        if (webView != null) {
            // The URL wins over HTML. Loading happens on every resume, so the page reloads
            // whenever the activity returns.
            if (pageUrl != null) {
                webView.loadUrl(pageUrl);
            } else {
                // The literal fallback is non-null, so firstNonNull cannot throw here.
                String pageHtmlNotNullNotEmpty = ObjectUtils.firstNonNull(pageHtml, "<html></html>");
                webView.loadDataWithBaseURL(null, pageHtmlNotNullNotEmpty, "text/html", "utf-8", null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the page across recreation even when the new intent lacks these extras.
        outState.putSerializable(IntentExtras.PAGE_TITLE, pageTitle);
        outState.putSerializable(IntentExtras.PAGE_URL, pageUrl);
        outState.putSerializable(IntentExtras.PAGE_HTML, pageHtml);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes the HTC linkify dispatcher component from the intent, so that the system resolves the intent itself. If no activity can handle the
     * intent, an application chooser is shown instead.
     */
    @Override
    public void startActivity(Intent intent) {
        try {
            // Clearing the component turns the intent implicit again, so the system picks a
            // handler.
            if ((intent.getComponent() != null)
                    && ".HtcLinkifyDispatcherActivity".equals(intent.getComponent().getShortClassName())) {
                intent.setComponent(null);
            }
            super.startActivity(intent);
        } catch (ActivityNotFoundException e0) {
            // fall back to a chooser when no app is found to open the link ...
            Log.e("SimpleWebViewActivity", "Starting another activity failed for " + intent, e0);
            try {
                // If the chooser also fails, the error is only logged, so a tapped link never
                // crashes the activity.
                Intent chooserIntent = Intent.createChooser(intent, null);
                super.startActivity(chooserIntent);
            } catch (RuntimeException e) {
                Log.e("SimpleWebViewActivity", "Starting another activity failed for " + intent, e);
            }
        }
    }

}
