package org.calnenia.android.common.util;

import java.util.Locale;

/**
 * Gives the default locale for displaying texts or for formatting values.
 */
public final class LocaleUtil {

    public enum Category {
        DISPLAY, FORMAT
    }

    private LocaleUtil() {
    }

    public static Locale getDefault(final Category category) {
        return Locale.getDefault(Category.FORMAT.equals(category) ? Locale.Category.FORMAT : Locale.Category.DISPLAY);
    }
}
