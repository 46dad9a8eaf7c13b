/*
 * Body fat categories, each pairing a label string resource with a display color resource. UNKNOWN
 * has a 0 text id and a transparent color. TOO_SLIM and TOO_HIGH share the same red, so only their
 * labels tell them apart, and PREGNANCY is shown in gray.
 */
package org.calnenia.ccnf.common.logic.weight;

import org.calnenia.android.common.R;

public enum BodyFatStates {

    UNKNOWN(0, R.color.transparent),
    TOO_SLIM(org.calnenia.ccnf.common.R.string.main_metrics_slim,
            org.calnenia.ccnf.common.R.color.metrics_red),
    NORMAL_RANGE(org.calnenia.ccnf.common.R.string.main_metrics_normal_range,
            org.calnenia.ccnf.common.R.color.metrics_green),
    TOO_HIGH(org.calnenia.ccnf.common.R.string.main_metrics_high,
            org.calnenia.ccnf.common.R.color.metrics_red),
    PREGNANCY(org.calnenia.ccnf.common.R.string.main_metrics_pregnancy,
            org.calnenia.ccnf.common.R.color.metrics_gray);

    private final int textResId;
    private final int colorResId;

    BodyFatStates(final int textResId, final int colorResId) {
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
