package org.calnenia.ccnf.common.io.data.server;

/**
 * Each constant carries a numeric id. Lookup returns the first constant whose id matches, so ids
 * must stay unique.
 */
public enum LoginResult {
    SUCCESS(1),
    FAILURE(2),
    UNKNOWN_USER(3),
    CHANGE_PASSWORD(4),
    DEACTIVATED(5),
    VERIFICATION_PENDING(6),
    NOT_SUPPORTED(7),
    FAILURE_MAYBE_TOKEN_EXPIRED(8),
    BLACK_LIST(9);

    private final int id;

    private LoginResult(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the result for a given id.
     * @param id the id.
     * @return the result for this id, or {@code null} if no result matches.
     */
    public static LoginResult getResultForId(int id) {
        for (LoginResult result : LoginResult.values()) {
            if (result.getId() == id) {
                return result;
            }
        }
        return null;
    }
}
