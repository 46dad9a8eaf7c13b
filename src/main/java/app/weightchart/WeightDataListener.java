package app.weightchart;

import java.util.Date;

/**
 * Parts of the weight diary that WeightActivity tells when the stored weights or the selected date
 * change.
 */
public interface WeightDataListener {

    /**
     * The stored weights changed, e.g. after a sync or an edit.
     */
    void onDataChanged();

    /**
     * A weight entry of this date was added or changed.
     */
    void onDateChanged(Date date);
}
