package org.calnenia.ccnf.common.io.prefs;

/**
 * Activity rates / PAL classes / JAL classes.<br>
 * Each rate is identified by a short symbolic code (e.g. "LT", "LG", "MO", "HE", "VH").
 *
 */
public enum ActivityRate {

    LITTLE("LT"),
    LIGHT("LG"),
    MODERATE("MO"),
    HEAVY("HE"),
    VERY_HEAVY("VH");

    /**
     * Returns the activity rate object for a given string. The parameter is normally obtained via a call to
     * {@link #getCode()}.
     * @param code
     *      the code, e.g. "LT", "LG", "MO", "HE", "VH"
     * @return
     *      the corresponding activity rate or null if none matched
     */
    public static ActivityRate getActivityRateForCode(final String code) {
        if (code == null) {
            return null;
        }
        // Exact, case-sensitive match against each code in declaration order. An unknown code, or
        // a variant such as "lt" or " LT", yields null, so callers must handle a missing rate.
        for (final ActivityRate rate : values()) {
            if (code.equals(rate.getCode())) {
                return rate;
            }
        }
        return null;
    }

    /**
     * Codes must stay distinct, since the lookup returns the first constant whose code matches.
     */
    private final String code;

    private ActivityRate(final String _code) {
        this.code = _code;
    }

    /**
     * Returns the code, e.g. "LT", "LG", "MO", "HE", "VH".
     * @return
     *      the code, never null
     */
    public String getCode() {
        return this.code;
    }

}
