/*
 * An Iterator that also reports how many items it yields.
 */
package org.calnenia.ccnf.common.io.databaseinit;

import java.util.Iterator;

public interface INutritionIterator<T> extends Iterator<T> {

	int getNumItems();
}
