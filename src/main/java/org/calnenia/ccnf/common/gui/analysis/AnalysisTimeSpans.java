/*
 * Lists the time spans an analysis can cover. Each one pairs a DateUtil.DateSpans value with a
 * short string code. Looking up by code returns null for a null or unknown code, while looking up
 * by date span falls back to USER_DEFINED.
 */
package org.calnenia.ccnf.common.gui.analysis;

import org.calnenia.android.common.util.DateUtil;

public enum AnalysisTimeSpans {
	
	ONE_DAY(DateUtil.DateSpans.ONE_DAY, "1day"),
	CALENDAR_WEEK(DateUtil.DateSpans.CALENDAR_WEEK, "calweek"),
	SEVEN_DAYS(DateUtil.DateSpans.SEVEN_DAYS, "7days"),
	FOURTEEN_DAYS(DateUtil.DateSpans.FOURTEEN_DAYS, "14days"),
	CALENDAR_MONTH(DateUtil.DateSpans.CALENDAR_MONTH, "calmonth"),
	THIRTY_DAYS(DateUtil.DateSpans.THIRTY_DAYS, "30days"),
	USER_DEFINED(DateUtil.DateSpans.USER_DEFINED, "user");
	
	private final DateUtil.DateSpans dateSpan;
	
	private final String code;
	
	private AnalysisTimeSpans(final DateUtil.DateSpans dateSpan, final String code) {
		this.dateSpan = dateSpan;
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public DateUtil.DateSpans getDateSpan() {
		return this.dateSpan;
	}
	
	/**
	 * Codes are compared exactly and case-sensitively. For example, "7days" gives SEVEN_DAYS,
	 * while "7Days" gives null.
	 */
	public static AnalysisTimeSpans getTimeSpanForCode(final String code) {
		if (code == null) {
			return null;
		}
		for (final AnalysisTimeSpans next : AnalysisTimeSpans.values()) {
			if (code.equals(next.getCode())) {
				return next;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first constant in declaration order whose span equals the argument. A null or
	 * unmatched span yields USER_DEFINED, never null.
	 */
	public static AnalysisTimeSpans getTimeSpanForDateSpan(final DateUtil.DateSpans dateSpan) {
		if (dateSpan != null) {
			for (final AnalysisTimeSpans next : AnalysisTimeSpans.values()) {
				if (dateSpan.equals(next.getDateSpan())) {
					return next;
				}
			}
		}
		return USER_DEFINED;
	}
	
}
