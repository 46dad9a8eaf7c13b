/*
 * Empty abstract base type that declares no members and no behaviour.
 */
package org.calnenia.ccnf.common.gui.util;

public abstract class BaseUtil {

}
