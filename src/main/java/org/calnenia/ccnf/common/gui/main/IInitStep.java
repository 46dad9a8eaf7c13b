/*
 * Represents one initialization step: it supplies the step's fragment and says whether the step is
 * a waiting step rather than an interactive one.
 */
package org.calnenia.ccnf.common.gui.main;

import androidx.fragment.app.Fragment;

public interface IInitStep {
    
    public Fragment getFragment() throws IllegalAccessException, InstantiationException;
    
    public boolean isWaitFragment();

}
