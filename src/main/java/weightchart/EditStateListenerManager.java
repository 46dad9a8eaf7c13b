package weightchart;

import datetime.LoadingListener;

import org.calnenia.android.common.util.listener.AbstractListenerManager;

/**
 * Tells the registered LoadingListeners that the edit state changed; the first event argument, a
 * Boolean, is the loading flag (true when missing).
 */
public class EditStateListenerManager extends AbstractListenerManager<LoadingListener> {

    public EditStateListenerManager() {
        super();
    }

    @Override
    public void fireEvent(final LoadingListener listener, final Object... args) {
        boolean loading = true;
        if (args != null && args.length >= 1 && args[0] instanceof Boolean) {
            loading = (Boolean) args[0];
        }
        listener.onLoadingChanged(loading);
    }
}
