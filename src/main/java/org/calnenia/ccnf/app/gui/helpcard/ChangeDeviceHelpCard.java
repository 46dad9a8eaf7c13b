/*
 * Help card about changing devices, offered only when the food database locale is German; its
 * action opens a web page in a browser. Headline, text, action label and image come from string
 * and drawable resources, and the id comes from CcnfHelpCardId. If no browser can take the intent,
 * or starting it raises a SecurityException, a short multi-line snackbar shows an error instead.
 */
package org.calnenia.ccnf.app.gui.helpcard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.helpcard.CcnfHelpCardId;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Help card about changing the device.
 */
public class ChangeDeviceHelpCard implements IHelpCard {

	/**
	 * Constructor.
	 */
	public ChangeDeviceHelpCard() {
	}

	@Override
	public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> context) {
		if (context == null) {
			return false;
		}
		
		// only displayed for the German database
		final ICcnfAppContext appContext = (ICcnfAppContext)context.getAppContext();
		// Calling equals on the constant makes a null database locale yield false.
		return AppLocale.DE.equals(appContext.getPreferences().getDbLocale(context));
	}

	@Override
	public String getActionText(final Context context) {
		return context.getString(R.string.helpcard_homepage_action);
	}

	@Override
	public String getHeadline(final Context context) {
		return context.getString(R.string.helpcard_changedevice_title);
	}

	@Override
	public int getId() {
		return CcnfHelpCardId.FULL_CHANGE_DEVICE.getId();
	}

	@Override
	public String getText(final Context context) {
		return context.getString(R.string.helpcard_changedevice_text);
	}

	@Override
	public void performAction(final AbstractCalneNiaActivity<?> context) {
		try {
			final String urlString = context.getString(R.string.helpcard_changedevice_url);
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			// NEW_TASK starts the browser in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			Snackbar snackbar = Snackbar.with(context).type(SnackbarType.MULTI_LINE).text(R.string.error_nobrowser).duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
			snackbar.animation(true);
			SnackbarManager.show(snackbar, context);
		} catch (final SecurityException e) {
			Snackbar snackbar = Snackbar.with(context).type(SnackbarType.MULTI_LINE).text(R.string.error_browser_security).duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
			snackbar.animation(true);
			SnackbarManager.show(snackbar, context);
		}
	}

	@Override
	public int getImageResId() {
		return R.drawable.helpcard_sync;
	}
	
}
