/*
 * Three-level scale with normed values -1, 0 and 1. Database values are shifted so that HIGH is 0,
 * MEDIUM is 1 and LOW is 2. Descriptions and colours are mutable per-constant state filled by
 * initDescriptions. Before that call, getDescription returns null, getColor returns 0 and toString
 * falls back to the constant name.
 */
package org.calnenia.ccnf.common.io.data;

import android.content.Context;
import android.content.res.Resources;

import org.calnenia.ccnf.common.R;

public enum Glyx {

	HIGH(-1, R.string.glyx_high, R.color.glyx_high),
	MEDIUM(0, R.string.glyx_medium, R.color.glyx_medium),
	LOW(1, R.string.glyx_low, R.color.glyx_low);
	
	private final int value;
	private final int descId;
	private final int colorId;
	private CharSequence description;
	private int color;
	
	private Glyx(final int value, final int descId, final int colorId) {
		this.value = value;
		this.descId = descId;
		this.colorId = colorId;
	}

	public int getNormedValue() {
		return value;
	}

	public int getDatabaseValue() {
		// For example, MEDIUM gives 0 - (-1) = 1.
		return value - Glyx.HIGH.value;
	}

	public CharSequence getDescription() {
		return description;
	}

	public static void initDescriptions(final Context context) {
		if (context == null) throw new IllegalArgumentException("context was null");
		final Resources resources = context.getResources();
		for (Glyx glyx : Glyx.values()) {
			glyx.description = context.getText(glyx.descId);
			if (resources == null) {
				// With no resources, the colour falls back to opaque black.
				glyx.color = 0xff000000;
			} else {
				glyx.color = resources.getColor(glyx.colorId);
			}
		}
	}

	public static Glyx getForNormedValue(final int value) {
		for (Glyx glyx : Glyx.values()) {
			if (glyx.value == value) {
				return glyx;
			}
		}
		// Any value outside -1..1 gives null.
		return null;
	}

	public static Glyx getForDatabaseValue(final int value) {
		// For example, database value 2 becomes 2 + (-1) = 1, which is LOW.
		return getForNormedValue(value + Glyx.HIGH.value);
	}

	/**
	 * This relies on values() being in ascending order. Values below -1 give HIGH, and values
	 * above 1 or NaN give LOW.
	 */
	public static Glyx getClosestForNormedValue(final double value) {
		Glyx previous = null;
		for (Glyx glyx : Glyx.values()) {
			if (value == glyx.value) {
				return glyx;
			} else if (value < glyx.value) {
				if (previous == null) {
					return glyx;
				} else {
					// At the exact midpoint the lower level wins. For example, 0.5 gives MEDIUM
					// and 0.6 gives LOW.
					if (value <= 0.5d * (previous.value + glyx.value)) {
						return previous;
					} else {
						return glyx;
					}
				}
			}
			previous = glyx;
		}
		return previous;
	}

	public int getColor() {
		return color;
	}

	@Override
	public String toString() {
		CharSequence temp = description;
		if (temp == null) {
			return super.toString();
		} else {
			return temp.toString();
		}
	}

}
