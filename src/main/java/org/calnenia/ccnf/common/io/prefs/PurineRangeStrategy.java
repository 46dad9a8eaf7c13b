/*
 * Maps each purine range strategy to a one-letter description code and resolves a code back to its
 * strategy, returning null when the code is null or unmatched.
 */
package org.calnenia.ccnf.common.io.prefs;

public enum PurineRangeStrategy {
    MINIMUM("M"),
    WORST_CASE("W"),
    AVERAGE("A");
    private final String desc;

    PurineRangeStrategy(String desc) {
        this.desc = desc;
    }

    public static PurineRangeStrategy getStrategyForDesc(String desc) {
        if (desc == null) {
            return null;
        }
        for (PurineRangeStrategy value : PurineRangeStrategy.values()) {
            // The match is case-sensitive, so "w" finds no strategy.
            if (value.getDescription().equals(desc)) {
                return value;
            }
        }
        return null;
    }

    public String getDescription() {
        return desc;
    }
}
