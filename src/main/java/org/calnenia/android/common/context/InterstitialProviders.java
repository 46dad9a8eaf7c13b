/*
 * Names the interstitial ad providers, each with a string key; getProviderForDesc maps a key back
 * to its constant and toString returns that key.
 */
package org.calnenia.android.common.context;

/**
 * Interstitial providers.
 */
public enum InterstitialProviders {
	OFF("off"),

	ADMOB("admob");

	private final String desc;

	private InterstitialProviders(final String desc) {
		this.desc = desc;
	}

	/**
	 * Case-sensitive match; returns null for a null or unknown key, for example "AdMob".
	 */
	public static InterstitialProviders getProviderForDesc(final String desc) {
		if(desc == null)
			return null;
		for(final InterstitialProviders provider : InterstitialProviders.values())
			if(desc.equals(provider.desc))
				return provider;
		return null;
	}

	@Override
	public String toString() {
		return this.desc;
	}
}
