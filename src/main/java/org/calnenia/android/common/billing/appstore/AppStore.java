package org.calnenia.android.common.billing.appstore;

import android.content.Context;

import org.calnenia.android.common.R;

/**
 * Constants for Android app stores.
 */
public enum AppStore {
	/** unknown/not specified/default app store */
	UNKNOWN("unknown", R.string.app_store_unknown),

	/** Google Play */
	GOOGLE("Google", R.string.app_store_google),

	/** Samsung Apps */
	SAMSUNG("Samsung", R.string.app_store_samsung),

	/** Amazon Appstore */
	AMAZON("Amazon", R.string.app_store_amazon);

	/**
	 * Exact, case-sensitive value that is matched against the "name" attribute read by
	 * AppStoreManager.
	 */
	private final String xmlName;
	/**
	 * String resource id that getName uses to show the store's name to users.
	 */
	private final int resId;

	private AppStore(final String xmlName, final int resId) {
		this.xmlName = xmlName;
		this.resId = resId;
	}

	/**
	 * Returns the {@link AppStore} that has as name the given value. If no such
	 * app store exists the default is returned.
	 *
	 * @param xmlName
	 *            The name of the requested app store.
	 * @return The {@link AppStore} or {@link #UNKNOWN}.
	 */
	public static AppStore getAppStoreForXmlName(final String xmlName) {
		if (xmlName == null) {
			return UNKNOWN;
		}
		// The match is exact and case-sensitive. A null or unmatched name falls back to UNKNOWN
		// rather than failing.
		for (final AppStore curAppStore : values()) {
			if (xmlName.equals(curAppStore.xmlName)) {
				return curAppStore;
			}
		}
		return UNKNOWN;
	}

	/**
	 * Returns the (translated) name of the app store.
	 *
	 * @param context
	 *            A {@link Context} reference, not {@code null}
	 */
	public String getName(final Context context) {
		return context.getText(resId).toString();
	}

	public String getXmlName() {
		return xmlName;
	}

}
