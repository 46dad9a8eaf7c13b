/*
 * Maps the string ids "0" to "4" to targets, each carrying a fixed category id, so a target can be
 * found from a stored string value.
 */
package org.calnenia.ccnf.common.io.prefs;

import org.calnenia.android.common.util.Util;

public enum WidgetAddConsumptionTarget {

    TOP_LEVEL("0", 0L),
    FAVORITES("1", -2L),
    RECENTLY_USED("2", -3L),
    USER_DEFINED("3", -1L),
    IMPORTED("4", -4L);

    private final String id;
    private final long categoryId;

    private WidgetAddConsumptionTarget(final String id, final long categoryId) {
        this.id = id;
        this.categoryId = categoryId;
    }

    /**
     * Ids that Util.isNullOrEmpty rejects return null, as do unmatched ids; "2" resolves to
     * RECENTLY_USED, whose getCategoryId is -3.
     */
    public static WidgetAddConsumptionTarget getTargetForId(final String id) {
        if (Util.isNullOrEmpty(id)) {
            return null;
        }
        for (final WidgetAddConsumptionTarget target : values()) {
            if (target.id.equals(id)) {
                return target;
            }
        }
        return null;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getId() {
        return id;
    }

}
