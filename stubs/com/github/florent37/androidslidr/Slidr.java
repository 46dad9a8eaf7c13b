// Stand-in for com.github.florent37:androidslidr (not usable here): only the members the app calls.
package com.github.florent37.androidslidr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A slider for a value from 0 to max, built from a SeekBar in whole steps. Above the bar a bubble
 * shows the value (through the text formatter) and tells the listener when it is tapped; below the
 * bar the two regions are labelled: region 0 with the value, region 1 with max minus the value.
 * Every change of the value, by the user or by {@link #setCurrentValue(float)}, goes to the listener.
 */
public class Slidr extends LinearLayout {

    /** Told about changes of the value and taps on the bubble. */
    public interface Listener {
        void valueChanged(Slidr slidr, float currentValue);

        void bubbleClicked(Slidr slidr);
    }

    /** Text of the bubble for a value. */
    public interface TextFormatter {
        String format(float value);
    }

    /** Text of a region label for the region's index and value. */
    public interface RegionTextFormatter {
        String format(int region, float value);
    }

    private final TextView bubble;
    private final SeekBar seekBar;
    private final TextView leftRegion;
    private final TextView rightRegion;
    private float max = 100f;
    private float currentValue;
    private Listener listener;
    private TextFormatter textFormatter = value -> String.valueOf((int) value);
    private RegionTextFormatter regionTextFormatter = (region, value) -> String.valueOf((int) value);

    public Slidr(final Context context) {
        this(context, null);
    }

    public Slidr(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Slidr(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        this.bubble = new TextView(context);
        this.bubble.setGravity(Gravity.CENTER_HORIZONTAL);
        this.bubble.setOnClickListener(view -> {
            if (this.listener != null) {
                this.listener.bubbleClicked(this);
            }
        });
        addView(this.bubble, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.seekBar = new SeekBar(context);
        this.seekBar.setMax(Math.round(this.max));
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                if (fromUser) {
                    setCurrentValue(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {
            }
        });
        addView(this.seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout regions = new LinearLayout(context);
        regions.setOrientation(HORIZONTAL);
        this.leftRegion = new TextView(context);
        this.leftRegion.setGravity(Gravity.START);
        regions.addView(this.leftRegion, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        this.rightRegion = new TextView(context);
        this.rightRegion.setGravity(Gravity.END);
        regions.addView(this.rightRegion, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addView(regions, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateTexts();
    }

    public float getCurrentValue() {
        return this.currentValue;
    }

    public void setCurrentValue(final float value) {
        this.currentValue = Math.max(0f, Math.min(value, this.max));
        this.seekBar.setProgress(Math.round(this.currentValue));
        updateTexts();
        if (this.listener != null) {
            this.listener.valueChanged(this, this.currentValue);
        }
    }

    public void setMax(final float max) {
        this.max = max;
        this.seekBar.setMax(Math.round(max));
        if (this.currentValue > max) {
            this.currentValue = max;
            this.seekBar.setProgress(Math.round(max));
        }
        updateTexts();
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public void setTextFormatter(final TextFormatter textFormatter) {
        this.textFormatter = textFormatter;
        updateTexts();
    }

    public void setRegionTextFormatter(final RegionTextFormatter regionTextFormatter) {
        this.regionTextFormatter = regionTextFormatter;
        updateTexts();
    }

    private void updateTexts() {
        this.bubble.setText(this.textFormatter.format(this.currentValue));
        this.leftRegion.setText(this.regionTextFormatter.format(0, this.currentValue));
        this.rightRegion.setText(this.regionTextFormatter.format(1, this.max - this.currentValue));
    }
}
