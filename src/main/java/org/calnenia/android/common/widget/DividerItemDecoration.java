/*
 * Draws the theme's list divider after each visible child of a recycler view and reserves room for
 * it. The constructor reads the divider and validates the orientation. onDraw uses that
 * orientation to pick the vertical or horizontal path, and getItemOffsets pads each item's bottom
 * or right edge by the divider's intrinsic size. Without a themed divider nothing is drawn and no
 * space is reserved.
 */
package org.calnenia.android.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between the items of a recycler view.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

  private static final int[] ATTRIBUTES = new int[] { android.R.attr.listDivider };

  private final Drawable divider;
  private int              orientation;

  public DividerItemDecoration(final Context context, final int orientation) {
    // Only one attribute is requested, so the divider sits at index 0; the array is recycled at
    // once, and the divider may be null, which every later method checks.
    final TypedArray a = context.obtainStyledAttributes(ATTRIBUTES);
    this.divider = a.getDrawable(0);
    a.recycle();
    setOrientation(orientation);
  }

  public final void setOrientation(final int orientation) {
    // Only the two LinearLayoutManager constants pass, so onDraw's else branch can only mean
    // HORIZONTAL.
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
  }

  @Override
  public void onDraw(final Canvas c, final RecyclerView parent) {
    if (this.orientation == LinearLayoutManager.VERTICAL) {
      drawVertical(c, parent);
    }
    else {
      drawHorizontal(c, parent);
    }
  }

  private void drawVertical(final Canvas c, final RecyclerView parent) {
    if (this.divider == null || c == null || parent == null) {
      return;
    }
    final int left = parent.getPaddingLeft();
    final int right = parent.getWidth() - parent.getPaddingRight();
    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The divider starts below the child's bottom margin and is as tall as the drawable; a child
      // ending at 200 with margin 8 and a 2 px divider gets top 208 and bottom 210, spanning the
      // parent's width inside its padding.
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + this.divider.getIntrinsicHeight();
      this.divider.setBounds(left, top, right, bottom);
      this.divider.draw(c);
    }
  }

  private void drawHorizontal(final Canvas c, final RecyclerView parent) {
    if (this.divider == null || c == null || parent == null) {
      return;
    }
    final int top = parent.getPaddingTop();
    final int bottom = parent.getHeight() - parent.getPaddingBottom();
    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The horizontal case mirrors this: a child ending at 120 with right margin 4 and a 3 px
      // divider gets left 124 and right 127.
      final int left = child.getRight() + params.rightMargin;
      final int right = left + this.divider.getIntrinsicWidth();
      this.divider.setBounds(left, top, right, bottom);
      this.divider.draw(c);
    }
  }

  @Override
  public void getItemOffsets(final Rect outRect, final int itemPosition, final RecyclerView parent) {
    if (this.divider == null) {
      return;
    }
    if (this.orientation == LinearLayoutManager.VERTICAL) {
      // The bottom inset equals the height drawVertical uses, so each item leaves room below it
      // for its divider.
      outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
    }
    else {
      outRect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
    }
  }
}
