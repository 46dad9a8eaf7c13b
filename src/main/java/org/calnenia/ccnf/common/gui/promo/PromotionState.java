/*
 * Offer lifecycle states, with the integer codes stored in preferences.
 */
package org.calnenia.ccnf.common.gui.promo;

enum PromotionState {
	READY(0),
	RUNNING(1),
	DONE(2),
	;
	
	private final int value;

	private PromotionState(int pValue) {
		this.value = pValue;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Linear search; returns null for an unknown code.
	 */
	public static PromotionState fromValue(int pValue) {
		PromotionState[] values = values();
		for (PromotionState promotionState : values) {
			if (pValue == promotionState.getValue()) {
				return promotionState;
			}
		}
		return null;
	}
}
