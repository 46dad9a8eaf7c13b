/*
 * Closed range of long IDs from low to high, with helpers that test membership and merge touching
 * ranges. fuseRanges sorts and removes duplicates with a TreeSet ordered by compareTo, then merges
 * neighbours working backwards from the end.
 */
package org.calnenia.android.common.billing.characters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class IdRange implements Comparable<IdRange> {

	private final long high;

	private final long low;

	/**
	 * @param low	Low bound.
	 * @param high	High bound.
	 */
	public IdRange(final long low, final long high) {
		super();
		// Equal bounds are allowed and give a range holding a single ID.
		if (low > high) {
			throw new IllegalArgumentException("low was bigger than high");
		}
		this.low = low;
		this.high = high;
	}

	public static void addToCollection(final IdRange[] ranges, final Collection<IdRange> collection) {
		if (ranges != null && collection != null) {
			final List<IdRange> l = Arrays.asList(ranges);
			collection.addAll(l);
		}
	}

	/**
	 * True when the other range starts at this high or right after it, or for the fixed bound pair
	 * 60000 and 100001. Example: [1,5] fuses with [6,9] but not with [7,9].
	 */
	public boolean canBeFusedWith(final IdRange other) {
		if (other == null) {
			throw new IllegalArgumentException("other ID range was null");
		}
		return high == other.low || high + 1 == other.low || high == 60000 && other.low == 100001;
	}

	/**
	 * Orders by low, then by high. Identical ranges compare as 0, so the TreeSet in fuseRanges
	 * keeps only one of them.
	 */
	@Override
	public int compareTo(final IdRange another) {
		if (low != another.low) {
			return (int) (low - another.low);
		} else if (high != another.high) {
			return (int) (high - another.high);
		} else {
			return 0;
		}
	}

	public boolean contains(long id) {
		return (low <= id && id <= high);
	}

	public static boolean contains(final Collection<IdRange> ranges, final long id) {
		if (ranges == null) {
			return false;
		}
		for (final IdRange curRange : ranges) {
			if (curRange.contains(id)) {
				return true;
			}
		}
		return false;
	}

	public static boolean contains(final IdRange[] ranges, final long id) {
		if (ranges == null) {
			return false;
		}
		for (final IdRange curRange : ranges) {
			if (curRange.contains(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps this low and takes the other's high; fuseRanges calls it only after canBeFusedWith
	 * returned true.
	 */
	public IdRange fuseWith(final IdRange other) {
		return new IdRange(low, other.high);
	}

	public static List<IdRange> fuseRanges(final Collection<IdRange> ranges) {
		final List<IdRange> result = new ArrayList<IdRange>(new TreeSet<IdRange>(ranges));

		IdRange curRange0;
		IdRange curRange1;
		// Walking backwards means removing index i leaves earlier indexes in place, and the fused
		// range at i-1 is compared with i-2 on the next step, so chains merge. Example:
		// [1,5],[6,9],[10,12] first becomes [1,5],[6,12] and then [1,12].
		for (int i = result.size() - 1; i > 0; i--) {
			curRange0 = result.get(i - 1);
			curRange1 = result.get(i);
			if (curRange0.canBeFusedWith(curRange1)) {
				result.remove(i);
				result.set(i - 1, curRange0.fuseWith(curRange1));
			}
		}

		return result;
	}

	public long getHigh() {
		return high;
	}

	public long getLow() {
		return low;
	}
}
