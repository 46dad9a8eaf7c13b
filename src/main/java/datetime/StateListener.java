package datetime;

/**
 * Interface for listeners to state changes
 *
 */
public interface StateListener {

    /**
     * Is called when the state has changed
     *
     * @param loading
     *            whether loading is in progress
     * @param idle
     *            second state flag
     */
    void onStateChanged(boolean loading, boolean idle);

}
