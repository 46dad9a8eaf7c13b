/*
 * An iterator that is always empty: hasNext is false and next returns null.
 */
package org.calnenia.ccnf.common.io.databaseinit;

public class DummyNutritionIterator<T> extends AbstractNutritionIterator<T> {

	@Override
	public T next() {
		return null;
	}

	@Override
	public int getNumItems() {
		return 0;
	}

}
