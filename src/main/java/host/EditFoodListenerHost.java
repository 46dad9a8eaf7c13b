package host;

import app.ui.callbacks.EditFoodListener;

/**
 * A screen that tells its registered fragments about the food being edited.
 */
public interface EditFoodListenerHost {

    void addEditFoodListener(EditFoodListener listener);

    void removeEditFoodListener(EditFoodListener listener);
}
