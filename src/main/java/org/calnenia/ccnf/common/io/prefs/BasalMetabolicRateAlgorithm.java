package org.calnenia.ccnf.common.io.prefs;

/**
 * The algorithms to calculate the basic energy needs ("Grundumsatz").
 *
 */
public enum BasalMetabolicRateAlgorithm {

    HARRIS_BENEDICT_1919("HB-1919"),
    HARRIS_BENEDICT_1984("HB-1984"),
    HARRIS_BENEDICT_BROCA_INDEX_ADAPTION("HB-BIA"),
    MIFFLIN_STJEOR("MSJ"),
    MIFFLIN_STJEOR_BROCA_INDEX_ADAPTION("MSJ-BIA"),
    MIFFLIN_STJEOR_LEAN_BODY_MASS("MSJ-LBM"),
    KATCH_MCARDLE("KMA"),
    CUNNINGHAM("CU");

    /**
     * Returns the algorithm object for a given string. The parameter is normally obtained via a call to
     * {@link #getCode()}.
     * @param code
     *      the code, e.g. "HB-1919", "MSJ",...
     * @return
     *      the corresponding algorithm or null if none matched
     */
    public static BasalMetabolicRateAlgorithm getAlgorithmForCode(final String code) {
        if (code == null) {
            return null;
        }
        // Linear scan with exact, case-sensitive comparison. An unknown or null code returns null
        // rather than a default algorithm, so callers must choose a fallback themselves.
        for (final BasalMetabolicRateAlgorithm algorithm : values()) {
            if (algorithm.getCode().equals(code)) {
                return algorithm;
            }
        }
        return null;
    }

    /**
     * Codes must stay unique, because the first constant in declaration order with a matching code
     * is returned.
     */
    private final String code;

    private BasalMetabolicRateAlgorithm(final String _code) {
        this.code = _code;
    }

    /**
     * Returns the code, e.g. "HB-1919", "MSJ",...
     * @return
     *      the code, never null
     */
    public String getCode() {
        return this.code;
    }

}
