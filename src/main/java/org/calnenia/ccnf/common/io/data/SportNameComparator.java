package org.calnenia.ccnf.common.io.data;

import java.util.Comparator;

/**
 * Implementation of a comparator for sport names.
 */
public class SportNameComparator implements Comparator<Sport> {

	/**
	 * Compares two sports by name lexicographically. <br>
	 * This compares them in a case insensitive fashion; {@code null} sports and names are sorted first.
	 * 
	 * @param o1
	 *            reference object with which to compare
	 * 
	 * @param o2
	 *            the other object to be compared
	 * 
	 * @return a negative integer, zero, or a positive integer as the {@code o1} is less than,
	 *         equal to, or greater than the {@code o2}
	 */
	public int compare(final Sport o1, final Sport o2) {
		// Null sports sort before non-null ones, and null names sort before non-null names.
		if ((o1 == null) && (o2 == null)) {
			return 0;
		}
		if (o1 == null) {
			return -1;
		}
		if (o2 == null) {
			return 1;
		}
		final String name1 = o1.getName();
		final String name2 = o2.getName();
		if ((name1 == null) && (name2 == null)) {
			return 0;
		}
		if (name1 == null) {
			return -1;
		}
		if (name2 == null) {
			return 1;
		}
		// Case is ignored, so "Running" and "running" compare as equal.
		return name1.compareToIgnoreCase(name2);
	}

	@Override
	public boolean equals(final Object other) {
		// All instances are equal because the comparator has no state.
		return ((this == other) || ((other != null) && (getClass() == other.getClass())));
	}

	/**
	 * Gets a constant hash code, as all instances are equal.
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		return 200175;
	}
}
