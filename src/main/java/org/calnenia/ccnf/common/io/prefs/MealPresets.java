package org.calnenia.ccnf.common.io.prefs;

/**
 * The configuration of meal presets. Possible values are: off(no presets for meals), on meals(with user-specified
 * meals) and on times(with times that represent standard meals).
 */
public enum MealPresets {
    /**
     * No presets for meals.
     */
    OFF(0),
    /**
     * User-configured presets for meals.
     */
    ON_MEALS(1),
    /**
     * Predefined meal times.
     */
    ON_TIMES(2);
    /**
     * The code associated with the preset. This number is stored in the shared preferences
     * ({@linkplain IPreferenceKeysVisible#PREFS_KEY_MEAL_PRESET}).
     */
    private final int code;

    /**
     * Initializes this instance.
     *
     * @param pCode The code of the preset.
     */
    private MealPresets(final int pCode) {
        // Codes are stored in the preferences, so existing codes must not be renumbered or reused.
        code = pCode;
    }

    /**
     * Gets the preset for the given code, which can be saved in the preferences as int accessible by
     * {@link IPreferenceKeysVisible#PREFS_KEY_MEAL_PRESET}.
     *
     * @param pCode The code containing the type of the meal preset.
     * @return A type of meal preset based on the given code.
     */
    public static MealPresets getPreset(final int pCode) {
        for (final MealPresets value : values()) {
            if (pCode == value.getCode()) {
                return value;
            }
        }
        // An unknown code gives null, not OFF, so callers must handle null.
        return null;
    }

    /**
     * Gets the code of this meal preset.
     *
     * @return The code of this meal preset.
     */
    public int getCode() {
        return code;
    }
}
