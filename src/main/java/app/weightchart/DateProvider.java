package app.weightchart;

import org.calnenia.android.common.util.DateNoTime;

/**
 * Holds the date that a weight entry screen shows; the date picker of the host reads and sets it.
 */
public interface DateProvider {

    DateNoTime getDate();

    void setDate(DateNoTime date);
}
