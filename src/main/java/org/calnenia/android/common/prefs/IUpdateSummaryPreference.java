package org.calnenia.android.common.prefs;

/**
 * Interface for preferences the summary of which can be updated.
 */
public interface IUpdateSummaryPreference {

    /**
     * Updates the summary of the preference.
     */
    public void updateSummary();

}
