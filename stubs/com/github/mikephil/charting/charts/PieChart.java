// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;

/**
 * A pie chart: one slice per entry, starting at the rotation angle and going clockwise. The
 * stand-in does not rotate on touch and draws no centre text, it only keeps those settings.
 */
public class PieChart extends Chart<PieData> {

    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private boolean mDrawCenterText = true;
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(final Context context) {
        super(context);
        init();
    }

    public PieChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSlicePaint.setStyle(Paint.Style.FILL);
        mHolePaint.setStyle(Paint.Style.FILL);
        mHolePaint.setColor(Color.WHITE);
    }

    /** With percent values the slices are labelled with their share of the total. */
    public void setUsePercentValues(final boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setDrawHoleEnabled(final boolean enabled) {
        mDrawHole = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setDrawCenterText(final boolean enabled) {
        mDrawCenterText = enabled;
    }

    /** Angle in degrees, clockwise from the 3 o'clock position, where the first slice starts. */
    public float getRotationAngle() {
        return mRotationAngle;
    }

    public void setRotationAngle(final float angle) {
        mRotationAngle = angle;
    }

    public boolean isRotationEnabled() {
        return mRotationEnabled;
    }

    public void setRotationEnabled(final boolean enabled) {
        mRotationEnabled = enabled;
    }

    @Override
    protected void drawChart(final Canvas canvas, final RectF area) {
        final PieData data = getData();
        final PieDataSet set = data.getDataSet();
        if (set == null) {
            return;
        }
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getVal());
        }
        final float radius = Math.min(area.width(), area.height()) / 2f;
        if (total <= 0f || radius <= 0f) {
            return;
        }
        final float centerX = area.centerX();
        final float centerY = area.centerY();
        final RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        float angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            final float sweep = Math.abs(set.getEntryForIndex(i).getVal()) / total * 360f;
            final float gap = Math.min(set.getSliceSpace(), sweep / 2f);
            mSlicePaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, mSlicePaint);
            angle += sweep;
        }
        if (mDrawHole) {
            // Only the white hole is drawn here, at half the radius; MPAndroidChart by default
            // also draws a translucent circle around the hole at 55% of the radius, which this
            // stub leaves out.
            canvas.drawCircle(centerX, centerY, radius * 0.5f, mHolePaint);
        }
        if (!data.isDrawValuesEnabled()) {
            return;
        }
        setUpValuePaint(data);
        final float textRadius = mDrawHole ? radius * 0.75f : radius * 0.6f;
        angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            final Entry entry = set.getEntryForIndex(i);
            final float sweep = Math.abs(entry.getVal()) / total * 360f;
            final double middle = Math.toRadians(angle + sweep / 2f);
            final float x = centerX + (float) (textRadius * Math.cos(middle));
            final float y = centerY + (float) (textRadius * Math.sin(middle));
            final Entry shown = mUsePercentValues ? new Entry(Math.abs(entry.getVal()) / total * 100f, entry.getXIndex()) : entry;
            canvas.drawText(formatValue(data, shown, 0), x, y, mValuePaint);
            angle += sweep;
        }
    }

    /** One legend entry per slice, named by the x label at the slice's index. */
    @Override
    protected void collectLegendEntries(final List<String> labels, final List<Integer> colors) {
        final PieData data = getData();
        final PieDataSet set = data.getDataSet();
        if (set == null) {
            return;
        }
        final List<String> xVals = data.getXVals();
        for (int i = 0; i < set.getEntryCount(); i++) {
            final int xIndex = set.getEntryForIndex(i).getXIndex();
            labels.add(xIndex >= 0 && xIndex < xVals.size() ? xVals.get(xIndex) : "");
            colors.add(set.getColor(i));
        }
    }
}
