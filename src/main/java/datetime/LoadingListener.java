package datetime;

/**
 * Interface for listeners to loading state changes
 *
 */
public interface LoadingListener {

    /**
     * Is called when the loading state has changed
     *
     * @param loading
     *            whether loading is in progress
     */
    void onLoadingChanged(boolean loading);
}
