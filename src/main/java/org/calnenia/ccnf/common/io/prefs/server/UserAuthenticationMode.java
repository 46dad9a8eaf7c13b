/*
 * Numbers each way of authenticating a user from 1 to 4 and turns numbers back into modes.
 */
package org.calnenia.ccnf.common.io.prefs.server;

public enum UserAuthenticationMode {

    EMAIL(1),
    GOOGLE(2),
    @Deprecated
    FACEBOOK(3),
    @Deprecated
    AMAZON(4);

    private final int id;

    private UserAuthenticationMode(final int id) {
        this.id = id;
    }

    /**
     * Deprecated modes still resolve; ids outside 1 to 4 return null.
     */
    public static UserAuthenticationMode getModeForId(final int id) {
        for (final UserAuthenticationMode mode : values()) {
            if (mode.getId() == id) {
                return mode;
            }
        }
        return null;
    }
    
    public int getId() {
        return id;
    }

}
