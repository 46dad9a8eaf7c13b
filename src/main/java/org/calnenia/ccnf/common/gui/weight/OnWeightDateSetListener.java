/*
 * Callback for weight-chart dates that signals a change and returns the date stored for a given
 * ListenerContext.
 */
package org.calnenia.ccnf.common.gui.weight;

import org.calnenia.android.common.util.DateNoTime;

public interface OnWeightDateSetListener {
    enum ListenerContext {
        WEIGHT_CHART_START_DATE,
        WEIGHT_CHART_END_DATE,
        WEIGHT_DISPLAY_WEIGHT_VALUE_NUMBERS
    }

    void onDatesChanged();
    DateNoTime getDate(final ListenerContext source);
}
