/*
 * Base for counted iterators: hasNext holds while index is below getNumItems, and remove is
 * unsupported.
 */
package org.calnenia.ccnf.common.io.databaseinit;

public abstract class AbstractNutritionIterator<T> implements INutritionIterator<T> {

	/**
	 * Only subclasses advance this, inside next(). The base never increments it.
	 */
	protected int index = 0;

	protected void checkString(final String string) {
		if (string == null) throw new IllegalArgumentException("text was null");
	}

	public boolean hasNext() {
		return index < getNumItems();
	}

	public void remove() {
		throw new UnsupportedOperationException("remove is not supported");
	}

	public abstract int getNumItems();

}
