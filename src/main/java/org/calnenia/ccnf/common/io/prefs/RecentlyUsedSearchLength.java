/*
 * Maps each of three sizes to a count of recently used items and to a one-letter abbreviation,
 * which toString returns and getSearchLengthForAbbreviation turns back into the constant.
 */
package org.calnenia.ccnf.common.io.prefs;

/**
 * Represents the number of recently used food items to consider for search. Search scopes are declared in three
 * sizes.
 */
public enum RecentlyUsedSearchLength {

    SHORT("S", 20),
    MEDIUM("M", 50),
    LONG("L", 100);

    private final String abbreviation;
    private final int searchLength;

    private RecentlyUsedSearchLength(final String abbreviation, final int searchLength) {
        this.abbreviation = abbreviation;
        this.searchLength = searchLength;
    }

    /**
     * The match is case-sensitive and uses the abbreviation, not the constant name: "M" gives
     * MEDIUM with a search length of 50, while "MEDIUM", "m" or null give null.
     */
    public static RecentlyUsedSearchLength getSearchLengthForAbbreviation(final String abbreviation) {
        if (abbreviation == null) {
            return null;
        }
        for (final RecentlyUsedSearchLength value : values()) {
            if (abbreviation.equals(value.abbreviation)) {
                return value;
            }
        }
        return null;
    }

    public int getSearchLength() {
        return searchLength;
    }

    @Override
    public String toString() {
        return abbreviation;
    }

}
