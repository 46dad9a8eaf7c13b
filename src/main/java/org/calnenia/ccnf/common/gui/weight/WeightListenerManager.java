/*
 * Delivers weight change events: fireEvent casts each registered listener to EditFoodListener, so
 * every listener must implement that type or the cast throws. Only listeners that also implement
 * DateListener receive onWeightChanged, and only when the first event argument is a BodyWeight.
 * With no arguments, a null array or another first argument, nothing is called.
 */
package org.calnenia.ccnf.common.gui.weight;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.callbacks.EditFoodListener;

import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.io.data.BodyWeight;

public class WeightListenerManager extends AbstractListenerManager {

    public WeightListenerManager() {
        super(false, false, true);
    }

    public void notifyWeightListeners(final EditFoodListener listener, final @Nullable Object... eventArgs) {
        BodyWeight bodyWeight = null;
        if (eventArgs != null && eventArgs.length >= 1 && eventArgs[0] instanceof BodyWeight) {
            bodyWeight = (BodyWeight) eventArgs[0];
        }
        if (listener instanceof DateListener && bodyWeight != null) {
            ((DateListener) listener).onWeightChanged(bodyWeight);
        }
    }

    @Override
    public void fireEvent(final @NonNull Object listener, final @Nullable Object[] eventArgs) {
        notifyWeightListeners((EditFoodListener) listener, eventArgs);
    }

}
