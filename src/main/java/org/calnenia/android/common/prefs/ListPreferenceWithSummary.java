/*
 * Shows the label of the selected list entry, passed through PrefsUtil.maskSummary, as this
 * preference's summary. The summary is refreshed on every setValue call and on every updateSummary
 * call, and both look up the entry index of the currently held value.
 */
package org.calnenia.android.common.prefs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class ListPreferenceWithSummary extends ListPreference implements IUpdateSummaryPreference {

    public ListPreferenceWithSummary(final Context context) {
        super(context);
    }

    public ListPreferenceWithSummary(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(final String value) {
        super.setValue(value);
        // The value kept, which a listener of the stored value may have set back while it was stored.
        final int foundIndex = findIndexOfValue(getValue());
        final CharSequence[] entries = getEntries();
        if (entries != null && foundIndex >= 0 && foundIndex < entries.length) {
            setSummary(PrefsUtil.maskSummary(entries[foundIndex].toString()));
        }
    }

    @Override
    public void updateSummary() {
        final String currentValue = getValue();
        final int foundIndex = findIndexOfValue(currentValue);
        final CharSequence[] entries = getEntries();
        // findIndexOfValue gives -1 for a null value or one without a matching entry value; in
        // that case, or with no entries, the previous summary stays as it was.
        if (entries != null && foundIndex >= 0 && foundIndex < entries.length) {
            setSummary(PrefsUtil.maskSummary(entries[foundIndex].toString()));
        }
    }

}
