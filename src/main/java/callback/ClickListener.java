package callback;

import android.view.View;

/**
 * A click listener that forwards the click with its id to a binding, as the data binding compiler
 * would generate it.
 */
public final class ClickListener implements View.OnClickListener {

    private final ClickCallback callback;
    private final int sourceId;

    public ClickListener(final ClickCallback callback, final int sourceId) {
        this.callback = callback;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(final View view) {
        callback.onClick(sourceId, view);
    }

    public interface ClickCallback {
        void onClick(int sourceId, View view);
    }
}
