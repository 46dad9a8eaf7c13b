/*
 * Five acid-base levels from -2 (ALKALI) to 2 (ACID) in ascending order. getForValue needs an
 * exact match and returns null otherwise.
 */
package org.calnenia.ccnf.common.io.data;

public enum AlkaliAcid {
	ALKALI(-2), LOW_ALKALI(-1), NEUTRAL(0), LOW_ACID(1), ACID(2);
	
	private final int value;

	AlkaliAcid(final int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public static AlkaliAcid getForValue(final int value) {
		for (final AlkaliAcid aa : AlkaliAcid.values()) {
			if (aa.value == value) {
				return aa;
			}
		}
		return null;
	}

	/**
	 * Relies on values() ascending: walks up until passing value, then picks the nearer neighbour,
	 * ties going to the lower one. Example: 0.5 against NEUTRAL 0 and LOW_ACID 1 gives midpoint
	 * 0.5, not greater, so NEUTRAL; 0.6 gives LOW_ACID. Below -2 returns ALKALI, above 2 returns
	 * ACID.
	 */
	public static AlkaliAcid getClosestForValue(double value) {
		AlkaliAcid previous = null;
		for (final AlkaliAcid aa : AlkaliAcid.values()) {
			if (value == aa.value) {
				return aa;
			} else if (value < aa.value) {
				if (previous == null) {
					return aa;
				}
				
				if (value > (previous.value + aa.value) / 2.0) {
					return aa;
				}
				
				return previous;
			}
			
			previous = aa;
		}
		return previous;
	}
}
