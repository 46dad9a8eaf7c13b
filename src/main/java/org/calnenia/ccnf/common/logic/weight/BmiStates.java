/*
 * Lists the BMI categories a measurement can fall into, each pairing a label string resource with
 * a display color resource. UNKNOWN has 0 as its text id and a transparent color from a different
 * R class than the rest, and 0 is not a valid resource id, so label lookups have to skip it. The
 * thinness and obese levels mirror each other in color: dark red at both extremes, then red and
 * orange, and green for NORMAL_RANGE. PREGNANCY is set apart in gray.
 */
package org.calnenia.ccnf.common.logic.weight;

import org.calnenia.android.common.R;

public enum BmiStates {

    UNKNOWN(0, R.color.transparent),
    SEVERE_THINNESS(org.calnenia.ccnf.common.R.string.main_metrics_severe_thinness,
            org.calnenia.ccnf.common.R.color.metrics_dark_red),
    MODERATE_THINNESS(org.calnenia.ccnf.common.R.string.main_metrics_moderate_thinness,
            org.calnenia.ccnf.common.R.color.metrics_red),
    MILD_THINNESS(org.calnenia.ccnf.common.R.string.main_metrics_mild_thinness,
            org.calnenia.ccnf.common.R.color.metrics_orange),
    NORMAL_RANGE(org.calnenia.ccnf.common.R.string.main_metrics_normal_range,
            org.calnenia.ccnf.common.R.color.metrics_green),
    PREOBESE_OVERWEIGHT(org.calnenia.ccnf.common.R.string.main_metrics_preobese_overweight,
            org.calnenia.ccnf.common.R.color.metrics_orange),
    OBESE_I(org.calnenia.ccnf.common.R.string.main_metrics_obese_i,
            org.calnenia.ccnf.common.R.color.metrics_dark_orange),
    OBESE_II(org.calnenia.ccnf.common.R.string.main_metrics_obese_ii,
            org.calnenia.ccnf.common.R.color.metrics_red),
    OBESE_III(org.calnenia.ccnf.common.R.string.main_metrics_obese_iii,
            org.calnenia.ccnf.common.R.color.metrics_dark_red),
    PREGNANCY(org.calnenia.ccnf.common.R.string.main_metrics_pregnancy,
            org.calnenia.ccnf.common.R.color.metrics_gray);

    /**
     * Both are resource ids that the caller resolves. textResId is 0 only for UNKNOWN.
     */
    private final int textResId;
    private final int colorResId;

    BmiStates(final int textResId, final int colorResId) {
        this.textResId = textResId;
        this.colorResId = colorResId;
    }

    public int getColorResId() {
        return colorResId;
    }

    public int getTextResId() {
        return textResId;
    }

}
