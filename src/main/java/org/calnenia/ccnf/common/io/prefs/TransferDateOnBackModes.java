package org.calnenia.ccnf.common.io.prefs;

/**
 * Modes deciding whether the selected date is transferred to the predecessor screen when going back.
 */
public enum TransferDateOnBackModes {

    /** Never transfer the selected date to the predecessor screen */
    NEVER(0),
    /** Transfer selected date to the predecessor screen, but not if there is a date interval selection */
    NOT_FOR_DATE_INTERVALS(50),
    /** Transfer selected date to the predecessor screen, even if there is a date interval selection */
    ALWAYS(100);

    private final int code;

    private TransferDateOnBackModes(final int code) {
        this.code = code;
    }

    /**
     * Matches exact codes only, so any other int, e.g. 25, returns null. Codes are spaced by 50,
     * not ordinals, so reordering constants keeps lookups intact.
     */
    public static TransferDateOnBackModes getModeForCode(final int code) {
        for (final TransferDateOnBackModes value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

}
