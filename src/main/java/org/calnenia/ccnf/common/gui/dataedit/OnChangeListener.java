package org.calnenia.ccnf.common.gui.dataedit;

/**
 * Listener that is notified with a boolean state.
 */
interface OnChangeListener {
	
	/**
	 * currentFragment carries the state reported by the notifier.
	 */
	void onChanged(boolean currentFragment);
}
