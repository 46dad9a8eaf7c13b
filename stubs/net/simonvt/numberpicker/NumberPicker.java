// Stand-in for net.simonvt:android-numberpicker (not usable here): only the members the app calls.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A number picker that hands on to the platform's android.widget.NumberPicker, which it holds.
 */
public class NumberPicker extends LinearLayout {

    /** Told when the user changes the value. */
    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final android.widget.NumberPicker picker;

    public NumberPicker(final Context context) {
        this(context, null);
    }

    public NumberPicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inner platform picker is built from the context alone, so XML attributes and the
        // style given to this view reach only the outer layout, unlike the library's picker, which
        // reads its own styling attributes from them.
        this.picker = new android.widget.NumberPicker(context);
        addView(this.picker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public int getValue() {
        return this.picker.getValue();
    }

    public void setValue(final int value) {
        this.picker.setValue(value);
    }

    public int getMinValue() {
        return this.picker.getMinValue();
    }

    public void setMinValue(final int minValue) {
        this.picker.setMinValue(minValue);
    }

    public int getMaxValue() {
        return this.picker.getMaxValue();
    }

    public void setMaxValue(final int maxValue) {
        this.picker.setMaxValue(maxValue);
    }

    public boolean getWrapSelectorWheel() {
        return this.picker.getWrapSelectorWheel();
    }

    public void setWrapSelectorWheel(final boolean wrapSelectorWheel) {
        this.picker.setWrapSelectorWheel(wrapSelectorWheel);
    }

    public String[] getDisplayedValues() {
        return this.picker.getDisplayedValues();
    }

    public void setDisplayedValues(final String[] displayedValues) {
        this.picker.setDisplayedValues(displayedValues);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        if (listener == null) {
            this.picker.setOnValueChangedListener(null);
        } else {
            this.picker.setOnValueChangedListener(
                    (platformPicker, oldVal, newVal) -> listener.onValueChange(this, oldVal, newVal));
        }
    }
}
