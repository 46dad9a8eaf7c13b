/*
 * Listener with a single no-argument dataChanged notification.
 */
package org.calnenia.ccnf.common.gui.util;

public interface IDataChangeListener {

    void dataChanged();

}
