/*
 * Takes the downloaded interstitial-ad configuration text delivered in a Handler message, parses
 * it into key/value pairs and stores the chosen provider and the check time in preferences.
 * handleMessage acts only on messages whose what is 1 and whose obj is a String. It stamps the
 * check date first, then parses, then resolves the "provider" key. The resolved provider is kept
 * in a field that getInterstitialProvider returns, and that field is left unchanged when the text
 * has no provider key.
 */
package org.calnenia.android.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.android.common.util.Util;

public class GetInterstitialConfigHandler extends Handler {
	
	private static final String TAG = GetInterstitialConfigHandler.class.getName();
	private static final String CONFIG_LINE_DELIMITER = ",";
	private static final String CONFIG_PAIR_DELIMITER = "=";
	private static final String CONFIG_KEY_PROVIDER = "provider";
	
	private final Context context;
	private final CommonPreferences prefs;
	private InterstitialProviders provider;
	
	/**
	 * Constructor.
	 * @throws IllegalArgumentException if context or prefs is null
	 */
	public GetInterstitialConfigHandler(final Context context, final CommonPreferences prefs) {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (prefs == null) {
			throw new IllegalArgumentException("prefs was null");
		}
		this.context = context.getApplicationContext();
		this.prefs = prefs;
	}
	
	/**
	 * Splits the text on commas into entries and each entry on "=" into key and value, both
	 * trimmed; null gives an empty map and a repeated key keeps its last value. StringTokenizer
	 * drops empty tokens, so "a==b" still counts as a pair. Example: "provider = x, ,foo" yields
	 * {provider=x}; the blank entry is skipped silently and "foo" (one token) is logged as
	 * invalid.
	 */
	private Map<String, String> parseConfig(String config) {
		final Map<String, String> result = new HashMap<String, String>();
		if (config == null) {
			return result;
		}
		final StringTokenizer st = new StringTokenizer(config, CONFIG_LINE_DELIMITER);
		while (st.hasMoreTokens()) {
			final String line = st.nextToken();
			final StringTokenizer lineTok = new StringTokenizer(line, CONFIG_PAIR_DELIMITER);
			if (lineTok.countTokens() == 2) {
				final String key = lineTok.nextToken();
				final String value = lineTok.nextToken();
				result.put(key.trim(), value.trim());
			} else {
				if (!Util.isTrimEmpty(line)) {
					Log.w(TAG, "Invalid configuration file line: " + line);
				}
			}
		}
		return result;
	}
	
	public InterstitialProviders getInterstitialProvider() {
		return provider;
	}

	@Override
	public void handleMessage(final Message msg) {
		if (msg.what == 1) {
			final Object msgObj = msg.obj;
			if (msgObj instanceof String) {
				final String configStr = (String)msgObj;
				// The check date is recorded for every String message, even when the text is empty
				// or lacks a provider key.
				this.prefs.setLastInterstitialAdConfigCheckDate(this.context, Calendar.getInstance().getTime());
				final Map<String, String> config = this.parseConfig(configStr);
				final String providerStr = config.get(CONFIG_KEY_PROVIDER);
				if (providerStr != null) {
					this.provider = InterstitialProviders.getProviderForDesc(providerStr);
					// When the lookup returns null for the description, ADMOB is used instead of
					// the previous provider.
					if (this.provider == null) {
						this.provider = InterstitialProviders.ADMOB;
					}
				}
				// Persists the provider found now, or the one from an earlier message if this text
				// had no provider key.
				if (this.provider != null) {
					this.prefs.setLastInterstitialProvider(this.context, this.provider);
				}
			}
		}
	}

}
