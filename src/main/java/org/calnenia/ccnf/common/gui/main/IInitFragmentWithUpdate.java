/*
 * Implemented by init fragments that refresh their widgets from stored values before they are
 * shown.
 */
package org.calnenia.ccnf.common.gui.main;

interface IInitFragmentWithUpdate {
    
    public void updateUiBeforeDisplay();

}
