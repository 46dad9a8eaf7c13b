/*
 * Waist-to-height ratio categories, each holding a label string resource and a display color
 * resource for callers to resolve. UNKNOWN carries a 0 text id and a transparent color. OVERWEIGHT
 * and ADIPOSITAS use the same label string and differ only in color, orange against red, so color
 * is what separates them on screen. ADIPOSITAS_HEAVY is shown in dark red and PREGNANCY in gray.
 */
package org.calnenia.ccnf.common.logic.weight;

import org.calnenia.android.common.R;

public enum WaistToHeightRatioStates {

    UNKNOWN(0, R.color.transparent),
    UNDERWEIGHT(org.calnenia.ccnf.common.R.string.main_metrics_thinness,
            org.calnenia.ccnf.common.R.color.metrics_orange),
    NORMAL(org.calnenia.ccnf.common.R.string.main_metrics_normal_range,
            org.calnenia.ccnf.common.R.color.metrics_green),
    OVERWEIGHT(org.calnenia.ccnf.common.R.string.main_metrics_overweight,
            org.calnenia.ccnf.common.R.color.metrics_orange),
    ADIPOSITAS(org.calnenia.ccnf.common.R.string.main_metrics_overweight,
            org.calnenia.ccnf.common.R.color.metrics_red),
    ADIPOSITAS_HEAVY(org.calnenia.ccnf.common.R.string.main_metrics_very_overweight,
            org.calnenia.ccnf.common.R.color.metrics_dark_red),
    PREGNANCY(org.calnenia.ccnf.common.R.string.main_metrics_pregnancy,
            org.calnenia.ccnf.common.R.color.metrics_gray);

    private final int textResId;
    private final int colorResId;

    WaistToHeightRatioStates(final int textResId, final int colorResId) {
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
