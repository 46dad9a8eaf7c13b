/*
 * Enumerates fixed portion units, each with a stable numeric ID and a string resource for its
 * label. The labels are read from an Android Context by initDescriptions and stored on every
 * constant; toString and getDescription return them. Until that call has happened they fall back
 * to the constant name. The stored labels are shared, mutable enum state, so any label read before
 * initDescriptions runs is the constant name.
 */
package org.calnenia.ccnf.common.io.data;

import android.content.Context;

import org.calnenia.ccnf.common.R;

public enum PredefinedPortionUnit {

	/**
	 * -1 is the fallback for unknown IDs and the default unit of a Portion; the real units use 0
	 * to 39 in order.
	 */
	UNDEFINED(-1, R.string.predefined_portion_undefined),

	SERVING_SMALL(0, R.string.predefined_portion_serving_small),
	SERVING_REGULAR(1, R.string.predefined_portion_serving_regular),
	SERVING_HUGE(2, R.string.predefined_portion_serving_huge),

	PIECE_SMALL(3, R.string.predefined_portion_piece_small),
	PIECE_REGULAR(4, R.string.predefined_portion_piece_regular),
	PIECE_HUGE(5, R.string.predefined_portion_piece_huge),

	PLATE_SMALL(6, R.string.predefined_portion_plate_small),
	PLATE_REGULAR(7, R.string.predefined_portion_plate_regular),
	PLATE_HUGE(8, R.string.predefined_portion_plate_huge),

	SLICE_SMALL(9, R.string.predefined_portion_slice_small),
	SLICE_REGULAR(10, R.string.predefined_portion_slice_regular),
	SLICE_HUGE(11, R.string.predefined_portion_slice_huge),

	CUP_SMALL(12, R.string.predefined_portion_cup_small),
	CUP_REGULAR(13, R.string.predefined_portion_cup_regular),
	CUP_HUGE(14, R.string.predefined_portion_cup_huge),

	GLASS_SMALL(15, R.string.predefined_portion_glass_small),
	GLASS_REGULAR(16, R.string.predefined_portion_glass_regular),
	GLASS_HUGE(17, R.string.predefined_portion_glass_huge),

	BOTTLE_SMALL(18, R.string.predefined_portion_bottle_small),
	BOTTLE_REGULAR(19, R.string.predefined_portion_bottle_regular),
	BOTTLE_HUGE(20, R.string.predefined_portion_bottle_huge),

	CAN_SMALL(21, R.string.predefined_portion_can_small),
	CAN_REGULAR(22, R.string.predefined_portion_can_regular),
	CAN_HUGE(23, R.string.predefined_portion_can_huge),

	TABLESPOON(24, R.string.predefined_portion_tablespoon),
	TEASPOON(25, R.string.predefined_portion_teaspoon),
	PINCH(26, R.string.predefined_portion_pinch),

	FILET(27, R.string.predefined_portion_filet),

	BECHER_SMALL(28, R.string.predefined_portion_becher_small),
	BECHER_REGULAR(29, R.string.predefined_portion_becher_regular),
	BECHER_HUGE(30, R.string.predefined_portion_becher_huge),

	PACK(31, R.string.predefined_portion_pack),

	BAG_SMALL(32, R.string.predefined_portion_bag_small),
	BAG_REGULAR(33, R.string.predefined_portion_bag_regular),
	
	SHORT(34, R.string.predefined_portion_short),
	TALL(35, R.string.predefined_portion_tall),
	GRANDE(36, R.string.predefined_portion_grande),
	VENTI(37, R.string.predefined_portion_venti),
	
	PUMP(38, R.string.predefined_portion_pump),
	BAR(39, R.string.predefined_portion_bar);

	private final int id;
	private final int descId;

	/**
	 * Not final: null until initDescriptions fills it, then replaced on every later call.
	 */
	private CharSequence description;

	// constructors
	private PredefinedPortionUnit(final int id, final int descId) {
		this.id = id;
		this.descId = descId;
	}

	// public access

	public int getId() {
		return this.id;
	}

	public String getDescription() {
		// Delegates to toString, so it shares the constant-name fallback.
		return toString();
	}

	// static

	public static PredefinedPortionUnit getUnitForId(final int id) {
		// Linear search over all constants; an ID with no match, such as 40, returns UNDEFINED,
		// never null.
		for (final PredefinedPortionUnit unit : values()) {
			if (unit.getId() == id) {
				return unit;
			}
		}
		return UNDEFINED;
	}

	public static void initDescriptions(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}

		for (final PredefinedPortionUnit unit : values()) {
			// getText returns a CharSequence, which may carry styling; toString flattens it to
			// plain text. Calling this again, for example with a different Context, overwrites
			// every label.
			unit.description = context.getText(unit.descId);
		}
	}

	@Override
	public String toString() {
		if (this.description == null) {
			return super.toString();
		}

		return this.description.toString();
	}

}
