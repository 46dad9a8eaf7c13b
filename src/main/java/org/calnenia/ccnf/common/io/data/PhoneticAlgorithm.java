/*
 * Lists the phonetic encoding algorithms the app supports. Each one has a display name, table
 * names for foods and sports, an encoder class and the app locales it supports.
 * getSupportedAlgorithms filters the constants by locale. encode creates the encoder by reflection
 * on first use, caches it in the constant and returns null for null input or any failure.
 */
package org.calnenia.ccnf.common.io.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.calnenia.android.common.phonetic.DoubleMetaphone;
import org.calnenia.android.common.phonetic.EncoderException;
import org.calnenia.android.common.phonetic.PhoneticEncoder;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public enum PhoneticAlgorithm {

    /**
     * Single constant, usable for English, German, Spanish, Italian and French.
     */
    DOUBLE_METAPHONE(
            "Double Metaphone", //$NON-NLS-1$
            "phoneticCodeDoubleMetaphone", //$NON-NLS-1$
            "sportsPhoneticCodeDoubleMetaphone", //$NON-NLS-1$
            DoubleMetaphone.class, AppLocale.EN, AppLocale.DE, AppLocale.ES, AppLocale.IT, AppLocale.FR);

    private static final String TAG = PhoneticAlgorithm.class.getName();

    private final String name;
    private final String dbTableNameFoods;
    private final String dbTableNameSports;
    private final Class<? extends PhoneticEncoder> encoderClass;
    private final AppLocale[] supportedLocales;
    /**
     * Created on first encode and then reused. Since enum constants are singletons, every caller
     * shares this one instance.
     */
    private PhoneticEncoder encoder;

    private PhoneticAlgorithm(final String name, final String dbTableNameFoods, final String dbTableNameSports,
            final Class<? extends PhoneticEncoder> encoderClass, final AppLocale... supportedLocales) {
        this.name = name;
        this.dbTableNameFoods = dbTableNameFoods;
        this.dbTableNameSports = dbTableNameSports;
        this.encoderClass = encoderClass;
        this.supportedLocales = supportedLocales;
    }

    /**
     * A null locale gives null rather than an empty list. Otherwise the list keeps declaration
     * order, and the break adds each algorithm at most once even if a locale is listed twice.
     */
    public static Collection<PhoneticAlgorithm> getSupportedAlgorithms(final AppLocale locale) {
        if (locale == null) {
            return null;
        }
        final PhoneticAlgorithm[] values = PhoneticAlgorithm.values();
        final List<PhoneticAlgorithm> result = new ArrayList<>(values.length);
        for (final PhoneticAlgorithm algo : values) {
            final AppLocale[] locales = algo.supportedLocales;
            if (locales != null) {
                for (final AppLocale l : locales) {
                    if (locale.equals(l)) {
                        result.add(algo);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public String encode(final String text) {
        if (text == null) {
            return null;
        }
        if (encoder == null) {
            try {
                // Requires an accessible no-argument constructor. On failure the cache stays null,
                // so the next call tries again.
                encoder = encoderClass.newInstance();
            } catch (final Exception e) {
                Log.e(TAG, "Unable to instantiate encoder class: " + encoderClass.getCanonicalName(), e);
                return null;
            }
        }
        try {
            return encoder.encode(text);
        } catch (final EncoderException e) {
            // Encoding errors are logged with the input text, and null is returned instead of
            // throwing.
            Log.e(TAG, "Unable to encode text \"" + text + "\" using encoder " + encoderClass.getCanonicalName(), e);
            return null;
        }
    }

    public String getDatabaseTableNameFoods() {
        return dbTableNameFoods;
    }

    public String getDatabaseTableNameSports() {
        return dbTableNameSports;
    }

    @Override
    public String toString() {
        // Returns the display name, e.g. "Double Metaphone", not the constant name.
        return this.name;
    }
}
