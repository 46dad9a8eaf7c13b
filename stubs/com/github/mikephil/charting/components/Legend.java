// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.components;

/** The colour keys and labels drawn below the chart. */
public class Legend extends ComponentBase {

    public enum LegendPosition {
        BELOW_CHART_LEFT, BELOW_CHART_CENTER
    }

    private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;
    private boolean mWordWrapEnabled = false;

    public LegendPosition getPosition() {
        return mPosition;
    }

    public void setPosition(final LegendPosition position) {
        mPosition = position;
    }

    public void setWordWrapEnabled(final boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrapEnabled;
    }
}
