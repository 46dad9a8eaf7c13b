package app.ui.callbacks;

import java.util.EventListener;

/**
 * Common type of the screen listeners that the edit activities keep and notify; each
 * sub-interface names the callback it receives.
 */
public interface EditFoodListener extends EventListener {
}
