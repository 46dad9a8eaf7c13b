/*
 * Enumerates quick-login states, each pairing a stored numeric id with a string resource for
 * display; getStateForId maps a stored id back to its constant by scanning values() in declaration
 * order.
 */
package org.calnenia.ccnf.common.io.data.server;

import org.calnenia.ccnf.common.R;

public enum QuickLoginStates {
    OFF_UNSET(0, R.string.prefs_server_quicklogin_state_unset),
    PASS_AUTH_EMAIL(1, R.string.prefs_server_quicklogin_state_email),
    OFF_DETECTION_PHASE(2, R.string.prefs_server_quicklogin_state_detection),
    OFF_MULTIPLE_DEVICES(3, R.string.prefs_server_quicklogin_state_multipledevices),
    PASS_SINGLE_DEVICE(4, R.string.prefs_server_quicklogin_state_singledevice),
    ;

    private final int id;
    private final int resId;

    private QuickLoginStates(int id, int resId) {
        this.id = id;
        this.resId = resId;
    }

    /**
     * Returns null for any id outside 0 to 4, so callers reading a stored id must handle that
     * case.
     */
    public static QuickLoginStates getStateForId(int id) {
        for (QuickLoginStates possibleState : QuickLoginStates.values()) {
            if (id == possibleState.getId()) {
                return possibleState;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public int getResId() {
        return resId;
    }
}
