package org.calnenia.android.common.widget;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

/**
 * Wraps the input connection of a {@link KeyEventWorkaroundEditText} so that key events sent by
 * a soft keyboard reach the view's key listener, and a single-character delete arrives there as a
 * DEL key press.
 */
class KeyEventInputConnection extends InputConnectionWrapper {

	private final KeyEventWorkaroundEditText view;

	KeyEventInputConnection(final KeyEventWorkaroundEditText view, final InputConnection target) {
		super(target, true);
		this.view = view;
	}

	@Override
	public boolean sendKeyEvent(final KeyEvent event) {
		if (view.keyListener != null && view.keyListener.onKey(view, event.getKeyCode(), event)) {
			return true;
		}
		return super.sendKeyEvent(event);
	}

	@Override
	public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
		if (beforeLength == 1 && afterLength == 0) {
			return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
					&& sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		}
		return super.deleteSurroundingText(beforeLength, afterLength);
	}
}
