/*
 * Orders foods by name ignoring case, then by brand ignoring case. At each step a null food, name
 * or brand sorts before a non-null one.
 */
package org.calnenia.ccnf.common.io.data;

import java.util.Comparator;

/**
 * Compares two Food objects based on their names.
 */
public class FoodNameComparator
implements Comparator<Food> {

	/**
	 * Instantiates a new food Name comparator.
	 */
	public FoodNameComparator() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public int compare(Food food1, Food food2) {
		if (food1 == null && food2 == null) {
			return 0;
		}
		if (food1 == null) {
			return -1;
		}
		if (food2 == null) {
			return 1;
		}
		final String name1 = food1.getName();
		final String name2 = food2.getName();
		if (name1 == null && name2 == null) {
			return 0;
		}
		if (name1 == null) {
			return -1;
		}
		if (name2 == null) {
			return 1;
		}
		// first compare names: if not equal, return
		int compareResult = name1.compareToIgnoreCase(name2);
		if (compareResult != 0) {
			return compareResult;
		}
		// second compare brands
		final String brand1 = food1.getBrand();
		final String brand2 = food2.getBrand();
		// Only reached when the names match ignoring case. For example, "Milk" with no brand sorts
		// before "milk" branded "Acme", because brand1 is null and the method returns -1.
		if (brand1 == null && brand2 == null) {
			return 0;
		}
		if (brand1 == null) {
			return -1;
		}
		if (brand2 == null) {
			return 1;
		}
		return brand1.compareToIgnoreCase(brand2);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// The comparator has no state, so any two instances of this class are equal. The constant
		// hashCode keeps that consistent.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return 200174;
	}

}
