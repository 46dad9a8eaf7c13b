package org.calnenia.ccnf.common.io.prefs;

/**
 * Order for the result from a 'recently used' search.
 */
public enum RecentlyUsedOrder {
    /**
     * The results are ordered by their frequency. This is the default order.
     */
    FREQUENCY("F"),
    /**
     * The results are listed with the most recently used foods on top.
     */
    DATE("D"),
    /**
     * The results are ordered alphabetically.
     */
    ALPHABETICAL("A");
    /**
     * Internal representation of enum value.
     */
    private final String abbreviation;

    /**
     * Initializes this instance.
     *
     * @param abbr Internal representation of enum value.
     */
    RecentlyUsedOrder(final String abbr) {
        // Abbreviations must stay unique and unchanged, since lookup by abbreviation returns the
        // first match.
        abbreviation = abbr;
    }

    /**
     * Gets the recently used order for the given abbreviation.
     *
     * @param pAbbr The abbreviation that should internally be used to represent the enum value.
     * @return The according enum value for the given abbreviation.
     */
    public static RecentlyUsedOrder getOrderForAbbreviation(final String pAbbr) {
        // Returns null for null or an unknown abbreviation, never a default order.
        if (pAbbr == null) {
            return null;
        }
        for (final RecentlyUsedOrder order : values()) {
            if (pAbbr.equals(order.abbreviation)) {
                return order;
            }
        }
        return null;
    }

    /**
     * Returns the abbreviation, not the constant name. DEFAULT_RECENTLY_USED_ORDER_CODE is built
     * from this, so FREQUENCY gives "F", which getOrderForAbbreviation reads back.
     */
    @Override
    public String toString() {
        return abbreviation;
    }

}
