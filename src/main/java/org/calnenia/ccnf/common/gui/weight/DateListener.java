package org.calnenia.ccnf.common.gui.weight;

import app.ui.callbacks.EditFoodListener;

import org.calnenia.ccnf.common.io.data.BodyWeight;

/**
 * Listener that is notified about a changed weight entry.
 */
interface DateListener extends EditFoodListener {

    /**
     * WeightListenerManager calls this only with a non-null BodyWeight.
     */
    void onWeightChanged(final BodyWeight bodyWeight);

}
