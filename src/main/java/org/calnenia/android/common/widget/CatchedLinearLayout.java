package org.calnenia.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A linear layout ignoring "bitmap size exceeds 32bits" errors while drawing children.
 *
 */
@SuppressWarnings("unused")
public class CatchedLinearLayout
    extends LinearLayout
{
    private static final String TAG = "CatchedLinearLayout";

    /**
     * One lock shared by all instances, guarding the refresh runnable and handler pair.
     */
    private static final Object REFRESH_SYNC = new Object();

    private Runnable refreshRunner;
    private Handler refreshHandler;

    /**
     * Default constructor.
     *
     * @param context context
     */
    public CatchedLinearLayout(final Context context)
    {
        super(context);
    }

    /**
     * Default constructor.
     *
     * @param context context
     * @param attrs attributes
     */
    public CatchedLinearLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Default constructor.
     *
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public CatchedLinearLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime)
    {
        try
        {
            return super.drawChild(canvas, child, drawingTime);
        }
        catch (final IllegalArgumentException e)
        {
            // A null message is checked first, because other IllegalArgumentExceptions may carry
            // no message.
            if (e.getMessage() != null && e.getMessage().contains("bitmap size exceeds 32bits"))
            {
                Log.w(TAG, "Ignoring " + e.getMessage());
                synchronized (REFRESH_SYNC)
                {
                    // Both the runnable and the handler must be set; setting either to null turns
                    // the refresh off.
                    if (this.refreshRunner != null && this.refreshHandler != null)
                    {
                        // Posting with zero delay runs the refresh after the current draw pass
                        // instead of inside it.
                        this.refreshHandler.postDelayed(this.refreshRunner, 0);
                    }
                }
                // Returning false means this child requests no further invalidation; the posted
                // runnable is the only refresh.
                return false;
            }
            // All other argument errors are passed on unchanged.
            throw e;
        }
    }

    /**
     * Sets the refresh runnable.
     *
     * @param runnable runnable to run for view refresh
     * @param handler handler for scheduling refresh
     */
    public void setRefresh(final Runnable runnable, final Handler handler)
    {
        synchronized (REFRESH_SYNC)
        {
            this.refreshRunner = runnable;
            this.refreshHandler = handler;
        }
    }
}
