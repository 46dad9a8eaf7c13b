/*
 * Names three points systems, each with a short abbreviation that is both the toString output and
 * the lookup key.
 */
package org.calnenia.ccnf.common.io.prefs;

/**
 * Enumeration for the supported WW points systems.
 */
public enum WwPointsSystem {

    FLEXPOINTS("FLEX"),
    PROPOINTS("PRO"),
    PLUSPOINTS("PLUS");
    
    private final String abbreviation;

    private WwPointsSystem(final String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * The abbreviation must match exactly: "PRO" gives PROPOINTS, but the constant name
     * "PROPOINTS" or null give null.
     */
    public static WwPointsSystem getSystemForAbbreviation(final String abbreviation) {
        if (abbreviation == null) {
            return null;
        }
        for (final WwPointsSystem value : values()) {
            if (abbreviation.equals(value.abbreviation)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return abbreviation;
    }

}
