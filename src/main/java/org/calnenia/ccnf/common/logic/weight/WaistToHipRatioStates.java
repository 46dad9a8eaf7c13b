/*
 * Waist-to-hip ratio categories, each giving a label string resource and a display color resource.
 * The three measured states step from green through orange to red. UNKNOWN has a 0 text id with a
 * transparent color, and PREGNANCY is shown in gray.
 */
package org.calnenia.ccnf.common.logic.weight;

import org.calnenia.android.common.R;

public enum WaistToHipRatioStates {

    UNKNOWN(0, R.color.transparent),
    NORMAL_WEIGHT(org.calnenia.ccnf.common.R.string.main_metrics_normal_range,
            org.calnenia.ccnf.common.R.color.metrics_green),
    OVERWEIGHT(org.calnenia.ccnf.common.R.string.main_metrics_overweight,
            org.calnenia.ccnf.common.R.color.metrics_orange),
    OBESE(org.calnenia.ccnf.common.R.string.main_metrics_obese,
            org.calnenia.ccnf.common.R.color.metrics_red),
    PREGNANCY(org.calnenia.ccnf.common.R.string.main_metrics_pregnancy,
            org.calnenia.ccnf.common.R.color.metrics_gray);

    private final int textResId;
    private final int colorResId;

    WaistToHipRatioStates(final int textResId, final int colorResId) {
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
