package org.calnenia.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * EditText with key workaround.
 * 
 */
public class KeyEventWorkaroundEditText extends EditText {

	/**
	 * Keeps the listener that is also passed to the superclass, so it can be read back;
	 * package-visible.
	 */
	OnKeyListener keyListener;

	/**
	 * Creates a new KeyEventWorkaroundEditText by calling super.
	 * @param context the context this EditText uses
	 * @see EditText#EditText(Context)
	 */
	public KeyEventWorkaroundEditText(final Context context) {
		super(context);
	}

	/**
	 * Creates a new KeyEventWorkaroundEditText by calling super.
	 * @param context the context this EditText uses
	 * @param attrs the XML attributes of the EditText
	 * @see EditText#EditText(Context, AttributeSet)
	 */
	public KeyEventWorkaroundEditText(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates a new KeyEventWorkaroundEditText by calling super.
	 * @param context the context this EditText uses
	 * @param attrs the XML attributes of the EditText
	 * @param defStyle the resource ID of the default style for this EditText
	 * @see EditText#EditText(Context, AttributeSet, int)
	 */
	public KeyEventWorkaroundEditText(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnKeyListener(final OnKeyListener l) {
		this.keyListener = l;
		super.setOnKeyListener(l);
	}

	/**
	 * Creates an InputConnection for this EditText. (It returns our custom
	 * KeyEventInputConnection wrapping the default one.)
	 * @return the InputConnection for this EditText
	 * @see EditText#onCreateInputConnection(EditorInfo)
	 */
	@Override
	public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
		// The wrapper receives this view and the connection EditText would return, and wraps that
		// connection rather than replacing it.
		return new KeyEventInputConnection(this, super
				.onCreateInputConnection(outAttrs));
	}

}
