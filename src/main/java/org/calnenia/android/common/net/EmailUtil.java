package org.calnenia.android.common.net;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static utility methods for eMail addresses.
 */
public final class EmailUtil {

    /**
     * Utility class.
     */
    private EmailUtil() {
    }

    /**
     * @param address
     *            eMail address to validate
     * @return true if it's valid
     */
    public static boolean isValidEmailAddress(final String address) {
        // An IllegalArgumentException raised while matching counts as invalid, so the caller gets
        // false instead of an exception.
        try {
            // Null or empty input is rejected without running the pattern.
            if (TextUtils.isEmpty(address)) {
                return false;
            }
            final Pattern pattern = Patterns.EMAIL_ADDRESS;
            final Matcher matcher = pattern.matcher(address);
            // matches() requires the whole string to be an address, so extra surrounding text
            // fails.
            return matcher.matches();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

}
