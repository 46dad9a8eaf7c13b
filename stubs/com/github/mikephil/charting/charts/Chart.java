// Stand-in for MPAndroidChart (not served): only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A view that holds chart data and draws it, with the no-data text when there is none, a legend
 * below and a description in the bottom right corner.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    /** Space around the drawing, in dp. */
    protected static final float PADDING_DP = 6f;

    private static final DecimalFormat DEFAULT_VALUE_FORMAT = new DecimalFormat("###,###,##0.0");

    private T mData;
    private String mDescription = "Description";
    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true;
    private boolean mLogEnabled = false;
    private boolean mHighlightPerTapEnabled = true;
    private Highlight[] mHighlighted;
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private OnChartGestureListener mGestureListener;
    private ChartTouchListener mTouchListener;

    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDescriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(final Context context) {
        super(context);
        init();
    }

    public Chart(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(dp(12f));
        mDescriptionPaint.setColor(Color.BLACK);
        mDescriptionPaint.setTextAlign(Paint.Align.RIGHT);
        mDescriptionPaint.setTextSize(dp(9f));
        mLegendPaint.setTextSize(dp(10f));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(final T data) {
        mData = data;
        mHighlighted = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Drops the data, so the no-data text is shown. */
    public void clear() {
        mData = null;
        mHighlighted = null;
        invalidate();
    }

    public void setDescription(final String description) {
        mDescription = description != null ? description : "";
        invalidate();
    }

    public void setNoDataText(final String text) {
        mNoDataText = text;
        invalidate();
    }

    public void setTouchEnabled(final boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setLogEnabled(final boolean enabled) {
        // The flag is only stored in this stub, whereas the library writes its debug and timing
        // messages to the log when it is on.
        mLogEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(final boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    /** Sets the highlighted values; null clears them. The stand-in draws no highlights. */
    public void highlightValues(final Highlight[] highs) {
        mHighlighted = highs;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartGestureListener(final OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    /** Draws the chart, on its background or white, into a new bitmap of the view's size. */
    public Bitmap getChartBitmap() {
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Drawable background = getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    /**
     * Saves the chart bitmap as fileName in DCIM/subFolderPath and adds it to the MediaStore.
     * Returns false when it could not be written or registered.
     */
    @SuppressWarnings("deprecation")
    public boolean saveToGallery(final String fileName, final String subFolderPath, final String fileDescription,
            final Bitmap.CompressFormat format, final int quality) {
        final int usedQuality = (quality < 0 || quality > 100) ? 50 : quality;
        final String extension;
        final String mimeType;
        if (format == Bitmap.CompressFormat.PNG) {
            extension = "png";
            mimeType = "image/png";
        } else if (format == Bitmap.CompressFormat.JPEG) {
            extension = "jpg";
            mimeType = "image/jpeg";
        } else {
            extension = "webp";
            mimeType = "image/webp";
        }
        final String name = fileName.endsWith("." + extension) ? fileName : fileName + "." + extension;
        final Bitmap bitmap = getChartBitmap();

        final ContentResolver resolver = getContext().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, fileDescription);

        // From API 29 this stub writes through MediaStore with a relative path, whereas the
        // library always writes a file under the external storage DCIM folder and then registers
        // that file's path.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + subFolderPath);
            final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                return out != null && bitmap.compress(format, usedQuality, out);
            } catch (IOException e) {
                return false;
            }
        }

        final File folder = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DCIM + "/" + subFolderPath);
        if (!folder.exists() && !folder.mkdirs()) {
            return false;
        }
        final File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, usedQuality, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) != null;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!mTouchEnabled) {
            return super.onTouchEvent(event);
        }
        if (mTouchListener == null) {
            mTouchListener = new ChartTouchListener(this);
        }
        return mTouchListener.onTouch(this, event);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float width = getWidth();
        final float height = getHeight();
        if (mData == null || mData.getYValCount() == 0) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                canvas.drawText(mNoDataText, width / 2f, height / 2f, mInfoPaint);
            }
            return;
        }
        final float padding = dp(PADDING_DP);
        float bottom = height - padding;
        if (!mDescription.isEmpty()) {
            canvas.drawText(mDescription, width - padding, bottom - mDescriptionPaint.descent(), mDescriptionPaint);
            bottom -= mDescriptionPaint.getFontSpacing();
        }
        bottom = drawLegend(canvas, width, bottom);
        drawChart(canvas, new RectF(padding, padding, width - padding, bottom));
    }

    /** Draws the data into area, the part of the view above the legend and description. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** Adds the legend's labels and their colours. */
    protected abstract void collectLegendEntries(List<String> labels, List<Integer> colors);

    /** Draws the legend rows upwards from bottom and returns the free bottom above them. */
    private float drawLegend(final Canvas canvas, final float width, final float bottom) {
        if (!mLegend.isEnabled()) {
            return bottom;
        }
        final List<String> labels = new ArrayList<String>();
        final List<Integer> colors = new ArrayList<Integer>();
        collectLegendEntries(labels, colors);
        if (labels.isEmpty()) {
            return bottom;
        }
        final float padding = dp(PADDING_DP);
        final float box = dp(8f);
        final float gap = dp(4f);
        final float spacing = dp(10f);
        final float maxRowWidth = width - 2f * padding;

        // Split the entries into rows; without word wrap they all stay in one row.
        final List<Integer> rowStarts = new ArrayList<Integer>();
        final List<Float> rowWidths = new ArrayList<Float>();
        float rowWidth = 0f;
        for (int i = 0; i < labels.size(); i++) {
            final float itemWidth = box + gap + mLegendPaint.measureText(labels.get(i));
            if (i == 0 || (mLegend.isWordWrapEnabled() && rowWidth + spacing + itemWidth > maxRowWidth)) {
                if (i > 0) {
                    rowWidths.add(rowWidth);
                }
                rowStarts.add(i);
                rowWidth = itemWidth;
            } else {
                rowWidth += spacing + itemWidth;
            }
        }
        rowWidths.add(rowWidth);

        final float lineHeight = mLegendPaint.getFontSpacing();
        final float top = bottom - rowStarts.size() * lineHeight;
        final Paint boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.FILL);
        mLegendPaint.setColor(mLegend.getTextColor());
        for (int row = 0; row < rowStarts.size(); row++) {
            final int start = rowStarts.get(row);
            final int end = row + 1 < rowStarts.size() ? rowStarts.get(row + 1) : labels.size();
            // Any position other than centred below is drawn left-aligned below the chart, whereas
            // the library can also place the legend beside the chart or inside it for its other
            // positions.
            float x = mLegend.getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER
                    ? (width - rowWidths.get(row)) / 2f : padding;
            final float baseline = top + (row + 1) * lineHeight - mLegendPaint.descent();
            for (int i = start; i < end; i++) {
                boxPaint.setColor(colors.get(i));
                final float boxTop = baseline - box;
                canvas.drawRect(x, boxTop, x + box, boxTop + box, boxPaint);
                x += box + gap;
                canvas.drawText(labels.get(i), x, baseline, mLegendPaint);
                x += mLegendPaint.measureText(labels.get(i)) + spacing;
            }
        }
        return top - gap;
    }

    /** The text of a data value: the data's formatter if set, else one decimal place. */
    protected String formatValue(final ChartData<?> data, final Entry entry, final int dataSetIndex) {
        final ValueFormatter formatter = data.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(entry.getVal(), entry, dataSetIndex, mViewPortHandler);
        }
        // This fallback always uses one decimal place, whereas the library's default formatter
        // picks the number of decimals from the size of the data's values.
        return DEFAULT_VALUE_FORMAT.format(entry.getVal());
    }

    /** Prepares mValuePaint for writing the values of data. */
    protected void setUpValuePaint(final ChartData<?> data) {
        mValuePaint.setColor(data.getValueTextColor());
        mValuePaint.setTextSize(dp(data.getValueTextSize()));
    }

    protected ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    protected float dp(final float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
