/*
 * Supplies counted iterators over the data used to fill the database. These cover foods, portions,
 * categories, sports and sports categories, and the phonetic codes for foods and for sports. Rows
 * come as ContentValues or as typed Category and Sport objects.
 */
package org.calnenia.ccnf.common.io.databaseinit;

import android.content.ContentValues;

import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Sport;

public interface IDatabaseInitIteratorProvider {

	INutritionIterator<ContentValues> getFoodIterator();
	INutritionIterator<Category> getCategoryIterator();
	INutritionIterator<ContentValues> getPortionIterator();
	INutritionIterator<Sport> getSportIterator();
	INutritionIterator<Category> getSportsCategoryIterator();
	
	INutritionIterator<ContentValues> getPhoneticCodeDoubleMetaphoneIterator();
	INutritionIterator<ContentValues> getSportsPhoneticCodeMetaphoneIterator();

}
