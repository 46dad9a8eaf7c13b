/*
 * Pairs each supported unit system with a two-letter code and turns codes back into constants.
 */
package org.calnenia.ccnf.common.io.prefs;

/**
 * Enumeration for the supported unit systems.
 */
public enum UnitSystem {

    METRIC("ME"),
    IMPERIAL("IM"),
    US("US");

    private final String code;

    private UnitSystem(final String code) {
        this.code = code;
    }

    /**
     * The match on the code is exact and case-sensitive; null or an unmatched code such as "me"
     * yields null rather than an exception.
     */
    public static UnitSystem getUnitSystemForCode(final String code) {
        if (code == null) {
            return null;
        }
        for (final UnitSystem value : values()) {
            if (code.equals(value.getCode())) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

}
