// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart with an x axis and a left and right value axis. Lines and bars are drawn against the
 * left axis; the stand-in does not drag or zoom, it only keeps those settings.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private static final int Y_LABEL_COUNT = 6;
    private static final DecimalFormat DEFAULT_AXIS_FORMAT = new DecimalFormat("###,###,##0.#");

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground = true;
    private boolean mDrawBorders = false;
    private int mBorderColor = Color.BLACK;
    private float mBorderWidth = 1f;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mHighlightPerDragEnabled = true;

    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(final Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mLabelPaint.setTextSize(dp(10f));
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(final boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDrawBorders(final boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setBorderColor(final int color) {
        mBorderColor = color;
    }

    /** Border width in dp. */
    public void setBorderWidth(final float width) {
        mBorderWidth = width;
    }

    public void setDragEnabled(final boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(final boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(final boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(final boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(final boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    @Override
    protected void drawChart(final Canvas canvas, final RectF area) {
        final T data = getData();
        final float dataMin = data.getYMin();
        final float dataMax = data.getYMax();
        mAxisLeft.calculate(dataMin, dataMax);
        mAxisRight.calculate(dataMin, dataMax);
        final int xCount = xValueCount(data);
        final boolean centered = hasBars(data);

        // The content area leaves room for the axis labels.
        mLabelPaint.setTextSize(dp(10f));
        final float labelHeight = mLabelPaint.getFontSpacing();
        float top = area.top + labelHeight / 2f;
        float bottom = area.bottom;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= labelHeight + dp(4f);
            } else {
                top += labelHeight + dp(4f);
            }
        }
        final RectF content = new RectF(area.left + yAxisWidth(mAxisLeft), top,
                area.right - yAxisWidth(mAxisRight), bottom);
        if (content.width() <= 0f || content.height() <= 0f) {
            return;
        }
        getViewPortHandler().setContentRect(content);

        if (mDrawGridBackground) {
            canvas.drawRect(content, mGridBackgroundPaint);
        }
        drawYAxis(canvas, mAxisLeft, content, true);
        drawYAxis(canvas, mAxisRight, content, false);
        drawXAxis(canvas, data.getXVals(), content, xCount, centered);
        if (mAxisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas, mAxisLeft, content);
        }
        if (mAxisRight.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas, mAxisRight, content);
        }
        canvas.save();
        canvas.clipRect(content);
        drawAllData(canvas, data, content, xCount, centered, false);
        canvas.restore();
        // Values are written unclipped, so those of the top and edge entries stay readable.
        drawAllData(canvas, data, content, xCount, centered, true);
        if (!mAxisLeft.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas, mAxisLeft, content);
        }
        if (!mAxisRight.isDrawLimitLinesBehindDataEnabled()) {
            drawLimitLines(canvas, mAxisRight, content);
        }
        if (mDrawBorders) {
            mLinePaint.setColor(mBorderColor);
            mLinePaint.setStrokeWidth(dp(mBorderWidth));
            canvas.drawRect(content, mLinePaint);
        }
    }

    /**
     * Draws all data sets of data, or only their values; charts holding several kinds of data
     * override this.
     */
    protected void drawAllData(final Canvas canvas, final T data, final RectF content, final int xCount,
            final boolean centered, final boolean values) {
        drawDataSets(canvas, data, content, xCount, centered, values);
    }

    /** Draws the bar and line data sets of data, or only their values if data writes them. */
    protected void drawDataSets(final Canvas canvas, final ChartData<?> data, final RectF content, final int xCount,
            final boolean centered, final boolean values) {
        final List<? extends IDataSet> sets = data.getDataSets();
        if (!values) {
            for (final IDataSet set : sets) {
                if (set instanceof IBarDataSet) {
                    drawBars(canvas, (IBarDataSet) set, content, xCount);
                } else if (set instanceof ILineDataSet) {
                    drawLine(canvas, (ILineDataSet) set, content, xCount, centered);
                }
            }
            return;
        }
        if (!data.isDrawValuesEnabled()) {
            return;
        }
        setUpValuePaint(data);
        for (int s = 0; s < sets.size(); s++) {
            final IDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                final Entry entry = set.getEntryForIndex(i);
                final float x = xToPixel(entry.getXIndex(), content, xCount, centered);
                final float y = yToPixel(mAxisLeft, entry.getVal(), content) - dp(5f);
                canvas.drawText(formatValue(data, entry, s), x, y, mValuePaint);
            }
        }
    }

    private void drawBars(final Canvas canvas, final IBarDataSet set, final RectF content, final int xCount) {
        final float slot = content.width() / xCount;
        // All bar sets share one slot per x index, so their bars overlap here, whereas the library
        // places the bars of several sets side by side in groups.
        final float halfBar = slot * (1f - set.getBarSpacePercent() / 100f) / 2f;
        final float base = Math.max(mAxisLeft.getAxisMinValue(), Math.min(0f, mAxisLeft.getAxisMaxValue()));
        final float baseY = yToPixel(mAxisLeft, base, content);
        for (int i = 0; i < set.getEntryCount(); i++) {
            final Entry entry = set.getEntryForIndex(i);
            final float x = xToPixel(entry.getXIndex(), content, xCount, true);
            final float y = yToPixel(mAxisLeft, entry.getVal(), content);
            mFillPaint.setColor(set.getColor(i));
            canvas.drawRect(x - halfBar, Math.min(y, baseY), x + halfBar, Math.max(y, baseY), mFillPaint);
        }
    }

    private void drawLine(final Canvas canvas, final ILineDataSet set, final RectF content, final int xCount,
            final boolean centered) {
        final int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        final boolean cubic = set.getMode() == LineDataSet.Mode.CUBIC_BEZIER;
        final Path path = new Path();
        float previousX = 0f;
        float previousY = 0f;
        for (int i = 0; i < count; i++) {
            final Entry entry = set.getEntryForIndex(i);
            final float x = xToPixel(entry.getXIndex(), content, xCount, centered);
            final float y = yToPixel(mAxisLeft, entry.getVal(), content);
            if (i == 0) {
                path.moveTo(x, y);
            } else if (cubic) {
                // The control points come only from the previous point and the current point,
                // scaled by the cubic intensity, whereas the library also uses the points around
                // them, so the curves differ.
                final float dx = (x - previousX) * set.getCubicIntensity();
                path.cubicTo(previousX + dx, previousY, x - dx, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            previousX = x;
            previousY = y;
        }
        mLinePaint.setColor(set.getColor(0));
        mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
        // This stub never fills the area under a line, even when the set asks for filling, unlike
        // the library.
        canvas.drawPath(path, mLinePaint);
        if (set.isDrawCirclesEnabled()) {
            mFillPaint.setColor(set.getCircleColor());
            for (int i = 0; i < count; i++) {
                final Entry entry = set.getEntryForIndex(i);
                // Dots are drawn solid with a fixed 4 dp radius, whereas the library uses the
                // set's circle radius and by default leaves a hole in each circle.
                canvas.drawCircle(xToPixel(entry.getXIndex(), content, xCount, centered),
                        yToPixel(mAxisLeft, entry.getVal(), content), dp(4f), mFillPaint);
            }
        }
    }

    private void drawYAxis(final Canvas canvas, final YAxis axis, final RectF content, final boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // Grid lines always get this fixed grey and width, whereas the library takes the grid
        // colour and width set on the axis.
        mLinePaint.setColor(Color.rgb(200, 200, 200));
        mLinePaint.setStrokeWidth(dp(0.5f));
        final float labelX = left ? content.left - dp(3f) : content.right + dp(3f);
        // Six labels are always spread evenly from the axis minimum to the maximum, whereas the
        // library picks a rounded interval from the axis label count.
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            final float value = yLabelValue(axis, i);
            final float y = yToPixel(axis, value, content);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, mLinePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(formatAxisValue(axis, value), labelX, y + mLabelPaint.getTextSize() / 3f, mLabelPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(Color.GRAY);
            mLinePaint.setStrokeWidth(dp(1f));
            final float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, mLinePaint);
        }
    }

    private void drawXAxis(final Canvas canvas, final List<String> xVals, final RectF content, final int xCount,
            final boolean centered) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        final boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mLabelPaint.setColor(mXAxis.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        // Only every stride-th label is drawn, so the labels do not overlap.
        float widest = dp(8f);
        for (final String label : xVals) {
            widest = Math.max(widest, mLabelPaint.measureText(label));
        }
        final int fitting = Math.max(1, (int) (content.width() / (widest + dp(6f))));
        final int stride = Math.max(1, (xCount + fitting - 1) / fitting);
        mLinePaint.setColor(Color.rgb(200, 200, 200));
        mLinePaint.setStrokeWidth(dp(0.5f));
        final float labelY = bottom ? content.bottom + dp(4f) + mLabelPaint.getTextSize() : content.top - dp(4f);
        for (int i = 0; i < xCount; i += stride) {
            final float x = xToPixel(i, content, xCount, centered);
            if (mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, mLinePaint);
            }
            if (mXAxis.isDrawLabelsEnabled() && i < xVals.size()) {
                canvas.drawText(xVals.get(i), x, labelY, mLabelPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(Color.GRAY);
            mLinePaint.setStrokeWidth(dp(1f));
            final float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, mLinePaint);
        }
    }

    private void drawLimitLines(final Canvas canvas, final YAxis axis, final RectF content) {
        for (final LimitLine limitLine : axis.getLimitLines()) {
            final float y = yToPixel(axis, limitLine.getLimit(), content);
            if (y < content.top || y > content.bottom) {
                continue;
            }
            mLinePaint.setColor(limitLine.getLineColor());
            mLinePaint.setStrokeWidth(dp(limitLine.getLineWidth()));
            canvas.drawLine(content.left, y, content.right, y, mLinePaint);
            final String label = limitLine.getLabel();
            if (label != null && !label.trim().isEmpty()) {
                mLabelPaint.setColor(limitLine.getLineColor());
                mLabelPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, content.right - dp(4f), y - dp(3f), mLabelPaint);
            }
        }
    }

    private float yAxisWidth(final YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return dp(4f);
        }
        float widest = 0f;
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            widest = Math.max(widest, mLabelPaint.measureText(formatAxisValue(axis, yLabelValue(axis, i))));
        }
        return widest + dp(6f);
    }

    private static float yLabelValue(final YAxis axis, final int index) {
        final float min = axis.getAxisMinValue();
        final float max = axis.getAxisMaxValue();
        return min + (max - min) * index / (Y_LABEL_COUNT - 1);
    }

    private static String formatAxisValue(final YAxis axis, final float value) {
        final YAxisValueFormatter formatter = axis.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(value, axis);
        }
        return DEFAULT_AXIS_FORMAT.format(value);
    }

    private static float yToPixel(final YAxis axis, final float value, final RectF content) {
        final float range = axis.getAxisMaxValue() - axis.getAxisMinValue();
        if (range <= 0f) {
            return content.centerY();
        }
        return content.bottom - (value - axis.getAxisMinValue()) / range * content.height();
    }

    /** Bars sit in the middle of equal slots; lines without bars run from edge to edge. */
    private static float xToPixel(final int xIndex, final RectF content, final int xCount, final boolean centered) {
        if (centered) {
            return content.left + (xIndex + 0.5f) * content.width() / xCount;
        }
        if (xCount <= 1) {
            return content.centerX();
        }
        return content.left + xIndex * content.width() / (xCount - 1);
    }

    private static int xValueCount(final ChartData<?> data) {
        int count = data.getXVals().size();
        for (final IDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                count = Math.max(count, set.getEntryForIndex(i).getXIndex() + 1);
            }
        }
        return Math.max(1, count);
    }

    private static boolean hasBars(final ChartData<?> data) {
        for (final IDataSet set : data.getDataSets()) {
            if (set instanceof IBarDataSet) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void collectLegendEntries(final List<String> labels, final List<Integer> colors) {
        // This stub makes one legend entry per labelled set, in the set's first colour, whereas
        // the library gives a set with several colours one box per colour.
        for (final IDataSet set : getData().getDataSets()) {
            if (set.getLabel() != null) {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
    }
}
