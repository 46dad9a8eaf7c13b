/*
 * Lists the time spans the weight views can use, each tied to a DateUtil span and a short string
 * code; each lookup walks values() in declaration order and returns the first match.
 */
package org.calnenia.ccnf.common.gui.weight;

import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.DateUtil.DateSpans;

public enum WeightTimeSpans {

    CALENDAR_MONTH(DateSpans.CALENDAR_MONTH, "calmonth"),
    THIRTY_DAYS(DateSpans.THIRTY_DAYS, "30days"),
    CALENDAR_QUARTER_YEAR(DateSpans.CALENDAR_QUARTER_YEAR, "calquarter"),
    NINETY_DAYS(DateSpans.NINETY_DAYS, "90days"),
    ONEHUNDREDEIGHTY_DAYS(DateSpans.ONEHUNDREDEIGHTY_DAYS, "180days"),
    CALENDAR_YEAR(DateSpans.CALENDAR_YEAR, "calyear"),
    THREEHUNDREDSIXTYFIVE_DAYS(DateSpans.THREEHUNDREDSIXTYFIVE_DAYS, "365days"),
    ALL_VALUES(DateSpans.ALL_VALUES, "allvalues"),
    USER_DEFINED(DateUtil.DateSpans.USER_DEFINED, "user");

    private final DateUtil.DateSpans dateSpan;
    /**
     * The string form of the span, matched by getTimeSpanForCode.
     */
    private final String code;

    WeightTimeSpans(final DateUtil.DateSpans dateSpan, final String code) {
        this.dateSpan = dateSpan;
        this.code = code;
    }

    /**
     * Exact, case-sensitive match: for example "90days" gives NINETY_DAYS, while null or an
     * unknown code gives null.
     */
    public static WeightTimeSpans getTimeSpanForCode(final String code) {
        if (code != null) {
            for (WeightTimeSpans dateSpans : WeightTimeSpans.values()) {
                if (code.equals(dateSpans.getCode())) {
                    return dateSpans;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the code lookup, a null or unmatched span falls back to USER_DEFINED instead of null.
     */
    public static WeightTimeSpans getTimeSpanForDateSpan(final DateSpans dateSpan) {
        if (dateSpan != null) {
            for (WeightTimeSpans weightSpan : WeightTimeSpans.values()) {
                if (dateSpan.equals(weightSpan.getDateSpan())) {
                    return weightSpan;
                }
            }
        }
        return USER_DEFINED;
    }

    public String getCode() {
        return code;
    }
    public DateSpans getDateSpan() {
        return dateSpan;
    }

}
