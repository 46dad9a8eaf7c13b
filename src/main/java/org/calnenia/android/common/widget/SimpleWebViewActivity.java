/*
 * Shows a title and either a URL, an HTML string or an empty page, all taken from the launching
 * intent's extras and carried across recreation through the instance-state bundle. onCreate reads
 * the extras, and onResume applies the title and reloads the content each time the activity comes
 * to the front. The home button is enabled only when a class name was passed, and pressing it
 * starts that class through reflection. startActivity is overridden so that a link no activity can
 * handle falls back to a chooser.
 */
package org.calnenia.android.common.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.calnenia.android.common.R;
import org.holoeverywhere.app.Activity;

/**
 * Simple activity showing a web page or HTML code.
 * 
 */
public class SimpleWebViewActivity extends Activity {
	private String title;
	private String url;
	private String htmlCode;
	private String homeClassName;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.holoeverywhere.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Values are cast directly, so a non-String extra under one of these keys throws
			// ClassCastException; a missing key leaves its field null.
			this.title = (String) extras.get("title");
			this.url = (String) extras.get("url");
			this.htmlCode = (String) extras.get("htmlCode");
			this.homeClassName = (String) extras.get("homeClassName");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(this.title == null ? "" : this.title);
		actionBar
				.setHomeButtonEnabled(this.homeClassName != null);
		final WebView webView = (WebView) findViewById(R.id.webView);
		// The URL wins over htmlCode when both are set; with neither, an empty html page is
		// loaded.
		if (this.url != null) {
			webView.loadUrl(this.url);
		} else if (this.htmlCode != null) {
			webView.loadDataWithBaseURL(null, this.htmlCode, "text/html",
					"utf-8", null);
		} else {
			webView.loadDataWithBaseURL(null, "<html></html>", "text/html",
					"utf-8", null);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putSerializable("title", this.title);
		outState.putSerializable("url", this.url);
		outState.putSerializable("htmlCode", this.htmlCode);
		outState.putSerializable("homeClassName", this.homeClassName);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			this.title = (String) savedInstanceState.getSerializable("title");
			this.url = (String) savedInstanceState.getSerializable("url");
			this.htmlCode = (String) savedInstanceState
					.getSerializable("htmlCode");
			this.homeClassName = (String) savedInstanceState
					.getSerializable("homeClassName");
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handled;

		switch (item.getItemId()) {
			case android.R.id.home: {
				handled = true;
				if (this.homeClassName != null) {
					final Class<?> cls;
					try {
						cls = Class.forName(this.homeClassName);
					} catch (final ClassNotFoundException e) {
						Log
								.e(
										"SimpleWebViewActivity.onOptionsItemSelected(...)",
										"Unknown class " + this.homeClassName, e);
						// For an unknown class the event still counts as handled, but nothing is
						// started.
						break;
					}

					final Intent intent = new Intent(this, cls);
					startActivity(intent);
				}
			}
				break;
			default: {
				handled = super.onOptionsItemSelected(item);
			}
				break;
		}

		return handled;
	}

	@Override
	public void startActivity(final Intent intent) {
		try {
			// A null component skips this check; clearing the component makes the intent implicit
			// so the system chooses the handler.
			if (intent.getComponent() != null
					&& ".HtcLinkifyDispatcherActivity".equals(intent
							.getComponent().getShortClassName())) {
				// Workaround for HTC link handling: let the system resolve the link
				intent.setComponent(null);
			}
			super.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			// If no activity matches, a chooser without a title is shown instead; a failure there
			// is not caught.
			super.startActivity(Intent.createChooser(intent, null));
		}
	}

}
