/*
 * Checks that both observable scroll views pass the new and old scroll position to the listener
 * set with setOnScrollChangedListener. Each view gets a large child and a small laid-out frame, so
 * scrollTo has room to move. The listener copies its four arguments into an array, and the array
 * is then compared with the expected position.
 */
package com.evlaria.android.widget;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The observable scroll views tell their listener of each scroll change.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservableScrollViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Gives the view a 1000 by 1000 child in a 100 by 100 frame, so it can scroll both ways. */
    private void layOut(final android.widget.FrameLayout view) {
        // ScrollView.scrollTo clamps to the child's extent, so without the larger child and the
        // layout the offset would stay 0.
        final View child = new View(context);
        child.setMinimumWidth(1000);
        child.setMinimumHeight(1000);
        view.addView(child);
        view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
    }

    @Test
    public void verticalScrollReachesTheObserver() {
        final ObservableScrollView view = new ObservableScrollView(context, null);
        layOut(view);
        // Holds l, t, oldl and oldt in that order.
        final int[] seen = new int[4];
        view.setOnScrollChangedListener((v, l, t, oldl, oldt) -> {
            seen[0] = l; seen[1] = t; seen[2] = oldl; seen[3] = oldt;
        });
        view.scrollTo(0, 50);
        // The old position is 0, 0 because the view had not scrolled before.
        assertArrayEquals(new int[] {0, 50, 0, 0}, seen);
    }

    @Test
    public void horizontalScrollReachesTheListener() {
        final ObservableHorizontalScrollView view = new ObservableHorizontalScrollView(context, null);
        layOut(view);
        final int[] seen = new int[4];
        view.setOnScrollChangedListener((v, l, t, oldl, oldt) -> {
            seen[0] = l; seen[1] = t; seen[2] = oldl; seen[3] = oldt;
        });
        view.scrollTo(50, 0);
        // Only the horizontal offset changes.
        assertArrayEquals(new int[] {50, 0, 0, 0}, seen);
    }
}
