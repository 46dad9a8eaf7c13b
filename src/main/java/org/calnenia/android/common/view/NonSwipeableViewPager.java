package org.calnenia.android.common.view;

import android.animation.StateListAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.viewpager.widget.ViewPager;

/**
 * View Pager that disables touch events and thus cannot be swiped by the user
 */
public class NonSwipeableViewPager extends ViewPager {

	private static final String TAG = NonSwipeableViewPager.class.getName();
	
	/**
	 * Constructor.
	 */
	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NonSwipeableViewPager(Context context) {
		super(context);
	}

	/**
	 * Does not call super; it jumps the same drawables itself so it can skip a child that is this
	 * view or its parent, which would otherwise recurse.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	public void jumpDrawablesToCurrentState() {
		// Jumps the own drawables and those of the children, skipping any child that is this view or its parent
		final Drawable background = this.getBackground();
		if (background != null) {
			background.jumpToCurrentState();
		}
		final StateListAnimator animator = this.getStateListAnimator();
		if (animator != null) {
			animator.jumpToCurrentState();
		}
		final Drawable foreground = this.getForeground();
		if (foreground != null) {
			foreground.jumpToCurrentState();
		}
		final ViewParent vp = this.getParent();
		final int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = this.getChildAt(i);
			if (child != null) {
				if (child == this) {
					Log.d(TAG, "child == this: " + child.toString());
				}
				if (child == vp) {
					Log.d(TAG, "child == parent: " + child.toString());
				}
			}
			if ((child != null) && (child != this) && (child != vp)) {
				child.jumpDrawablesToCurrentState();
			}
		}
	}
	
	/**
	 * Touches are never intercepted, so children still get them; pages change only through code.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Never allow swiping to switch between pages
		return false;
	}

	/**
	 * The event is not consumed, so a drag on the pager itself never moves the page.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Never allow swiping to switch between pages
		return false;
	}

}
