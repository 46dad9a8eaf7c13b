/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package org.calnenia.ccnf.common.gui.diet;

public abstract class AbstractDietBase {
	
}
