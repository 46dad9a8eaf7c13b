/*
 * Handles the answer of a feature-flag config download on the main thread, using only message 1
 * with a String. The text is parsed into a key-to-value map. Each flag in the given list is then
 * written to the preferences from that map, converted by the flag's type. The cached flag values
 * are flushed once at the end. Keys in the file that match no listed flag are ignored.
 */
package org.calnenia.android.common.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.android.common.util.Util;

/**
 * Stores the feature flag values of a downloaded configuration file. The file holds key=value pairs,
 * one per line; only the keys of the known feature flags are taken, as their type says.
 */
public class FeatureFlagConfigHandler extends Handler {

    private static final String TAG = "FeatureFlagConfigHandler";
    private static final String CONFIG_LINE_DELIMITER = "\n";
    private static final String CONFIG_PAIR_DELIMITER = "=";

    private final Context context;
    private final CommonPreferences prefs;
    private final List<FeatureFlag<?>> featureFlags;

    /**
     * Constructor.
     *
     * @throws IllegalArgumentException if an argument is null
     */
    public FeatureFlagConfigHandler(final Context activity, final CommonPreferences prefs, final List<FeatureFlag<?>> featureFlags) {
        super(Looper.getMainLooper());
        if (activity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (prefs == null) {
            throw new IllegalArgumentException("prefs was null");
        }
        if (featureFlags == null) {
            throw new IllegalArgumentException("featureFlags was null");
        }
        this.context = activity.getApplicationContext();
        this.prefs = prefs;
        this.featureFlags = featureFlags;
    }

    /**
     * StringTokenizer skips empty lines, because runs of delimiters give no empty tokens. Each
     * line is split at its first '=', so a value may contain '=': " beta = a=b " gives key "beta"
     * and value "a=b". A later line with the same key overwrites an earlier one.
     */
    private Map<String, String> parseConfig(final String config) {
        final Map<String, String> result = new HashMap<>();
        final StringTokenizer st = new StringTokenizer(config, CONFIG_LINE_DELIMITER);
        while (st.hasMoreTokens()) {
            final String line = st.nextToken();
            final int index = line.indexOf(CONFIG_PAIR_DELIMITER);
            // An index of -1 means there is no '=', and 0 means the key is empty. Both lines are
            // dropped, with a warning unless the line is only whitespace.
            if (index <= 0) {
                if (!Util.isTrimEmpty(line)) {
                    Log.w(TAG, "Invalid configuration file line: " + line);
                }
                continue;
            }
            result.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
        }
        return result;
    }

    @Override
    public void handleMessage(final Message msg) {
        if ((msg.what != 1) || !(msg.obj instanceof String)) {
            return;
        }
        // Stored before parsing, so a file with no usable line still counts as a check.
        this.prefs.setLastFeatureFlagConfigCheckDate(this.context, new Date());
        final Map<String, String> config = parseConfig((String) msg.obj);
        for (final FeatureFlag<?> featureFlag : this.featureFlags) {
            final String value = config.get(featureFlag.getKey());
            final Class<?> type = featureFlag.getType();
            try {
                if (value == null) {
                    // A flag missing from the file goes back to its default value.
                    this.prefs.setFeatureFlagValue(this.context, featureFlag.getKey(), (String) null);
                } else if ((type == Boolean.class) || (type == boolean.class)) {
                    // Boolean.valueOf never throws: "true" in any letter case gives true, and any
                    // other text, such as "yes" or "1", gives false.
                    this.prefs.setFeatureFlagValue(this.context, featureFlag.getKey(), Boolean.valueOf(value));
                } else if ((type == Integer.class) || (type == int.class)) {
                    // Integer.valueOf throws for text like "12a" or for numbers beyond the int
                    // range. The catch below then logs it, leaves that flag's stored value as it
                    // was, and goes on with the next flag.
                    this.prefs.setFeatureFlagValue(this.context, featureFlag.getKey(), Integer.valueOf(value));
                } else {
                    this.prefs.setFeatureFlagValue(this.context, featureFlag.getKey(), value);
                }
            } catch (final NumberFormatException e) {
                Log.w(TAG, "Invalid value of feature flag " + featureFlag.getKey() + ": " + value);
            }
        }
        // Runs once, after every flag has been written.
        this.prefs.flushCachedFeatureFlagValues();
    }
}
