// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.interfaces.datasets;

/** A data set drawn as bars. */
public interface IBarDataSet extends IDataSet {

    /** Share of each bar slot, in percent, left empty between bars. */
    float getBarSpacePercent();
}
