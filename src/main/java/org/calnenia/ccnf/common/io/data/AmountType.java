package org.calnenia.ccnf.common.io.data;

import android.content.Context;

import org.calnenia.ccnf.common.R;

public enum AmountType {
	/**
	 * units are counted in grams
	 */
	GRAMS("G", 1, R.string.amount_type_grams),
	/**
	 * units are counted in milliliters
	 */
	MILLILITERS("L", 2, R.string.amount_type_milliliters);

	private final String acronym;
	/**
	 * Not final because initDescriptions fills it later. It stays null until then, and toString
	 * falls back to the constant name.
	 */
	private CharSequence description;
	private final int id;
	private final int descId;

	/**
	 * constructor
	 * @param acronym string acronym of this instance
	 * @param id numeric id for this instance
	 * @param descId resource id of the description for this instance
	 */
	private AmountType(final String acronym, final int id, final int descId) {
		this.acronym = acronym;
		this.id = id;
		this.descId = descId;
	}
	
	/**
	 * Null throws, and an unknown acronym returns null. The match is exact and case-sensitive, so
	 * "g" finds nothing.
	 */
	public static AmountType getAmountTypeForAcronym(final String acronym) {
		if (acronym == null) {
			throw new IllegalArgumentException("acronym was null");
		}
		for (final AmountType type : values()) {
			if (acronym.equals(type.acronym)) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Only 1 and 2 are mapped; any other id returns null.
	 */
	public static AmountType getAmountTypeForId(final int id) {
		for (final AmountType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Enum constants are shared, so one call updates the descriptions for every user. It must run
	 * before getDescription returns non-null.
	 */
	public static void initDescriptions(final Context ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("context was null");
		}
		for (final AmountType type : values()) {
			type.description = ctx.getText(type.descId);
		}
	}

	public String getAcronym() {
		return this.acronym;
	}

	public CharSequence getDescription() {
		return this.description;
	}
	
	public int getId() {
		return this.id;
	}

	@Override
	public String toString() {
		if (this.description == null) {
			return super.toString();
		}
		return this.description.toString();
	}
}
