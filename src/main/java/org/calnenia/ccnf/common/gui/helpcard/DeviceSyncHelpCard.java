/*
 * Help card pointing users to the separate world edition of the app for syncing between devices.
 * It is hidden on the Amazon store. Its action picks a store deep link and a web fallback for the
 * current store, tries the store link first and then the web page, and reports a missing or
 * blocked browser in a snackbar.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;

/**
 * HelpCard for device syncs.
 */
public class DeviceSyncHelpCard implements IHelpCard {

	/**
	 * Package name appended to every store link and web link built in performAction.
	 */
	private static final String WORLD_PACKAGE_NAME = "org.calnenia.ccnf.world";

	@Override
	public int getId() {
		return CcnfHelpCardId.OFFLINE_DEVICES.getId();
	}

	@Override
	public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
		final AppStore appStore = activity.getAppContext().getCurrentAppStore(activity);
		// Not offered on the Amazon app store
		return !AppStore.AMAZON.equals(appStore);
	}

	@Override
	public int getImageResId() {
		return R.drawable.helpcard_sync;
	}

	@Override
	public String getHeadline(final Context context) {
		return context.getString(R.string.helpcard_sync_title);
	}

	@Override
	public String getText(final Context context) {
		return context.getString(R.string.helpcode_devices_text);
	}

	@Override
	public String getActionText(final Context context) {
		return context.getString(R.string.helpcode_barcode_action);
	}

	@Override
	public void performAction(final AbstractCalneNiaActivity<?> activity) {
		String storeUri = null;
		String webUrl = null;
		switch (activity.getAppContext().getCurrentAppStore(activity)) {
			case GOOGLE:
				storeUri = "market://details?id=" + WORLD_PACKAGE_NAME;
				webUrl = "https://play.google.com/store/apps/details?id=" + WORLD_PACKAGE_NAME;
				break;
			case AMAZON:
				storeUri = "amzn://apps/android?p=" + WORLD_PACKAGE_NAME;
				webUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + WORLD_PACKAGE_NAME;
				break;
			case SAMSUNG:
				storeUri = "samsungapps://ProductDetail/" + WORLD_PACKAGE_NAME;
				// no web uri known
				break;
			default:
				// no action here
				break;
		}
		
		if (storeUri != null) {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} catch (final ActivityNotFoundException anfe) {
				// Falls back to the web page only when one is known, so on SAMSUNG a missing store
				// app ends here without any message.
				if (webUrl != null) {
					// try browser if store is not installed
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					} catch (final ActivityNotFoundException anfe2) {
						// Neither the store nor a browser could handle the link, so the user is
						// told with a short multi-line snackbar; a SecurityException from the
						// browser launch gets its own message.
						SnackbarManager.show(Snackbar.with(activity)
								.type(SnackbarType.MULTI_LINE)
								.text(R.string.error_nobrowser)
								.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
								.animation(true), activity);
					} catch (final SecurityException se) {
						SnackbarManager.show(Snackbar.with(activity)
								.type(SnackbarType.MULTI_LINE)
								.text(R.string.error_browser_security)
								.duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
								.animation(true), activity);
					}
				}
			}
		}
	}

}
