/*
 * Guards ViewFlipper's detach on versions below Honeycomb: an IllegalArgumentException thrown
 * there is logged as a warning and swallowed, and flipping is stopped either way; on newer
 * versions detach runs unchanged.
 */
package org.calnenia.android.common.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ViewFlipper;

import org.calnenia.android.common.util.SdkUtil;

/**
 * View flipper fix for pre Android 3.0.
 * 
 */
public class ViewFlipperV10 extends ViewFlipper {
	/**
	 * @param context Context
	 */
	public ViewFlipperV10(final Context context) {
		super(context);
	}

	/**
	 * @param context Context
	 * @param attrs Attributes
	 */
	public ViewFlipperV10(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (SdkUtil.getSdkInt() < Build.VERSION_CODES.HONEYCOMB) {
			try {
				super.onDetachedFromWindow();
			} catch (final IllegalArgumentException e) {
				Log.w("ViewFlipperV10",
						"Android project issue 6191 workaround.");
			} finally {
				// Placed in finally so flipping stops even when detach threw partway through.
				super.stopFlipping();
			}
		} else {
			super.onDetachedFromWindow();
		}
	}
}
