package org.calnenia.ccnf.common.gui.main;

/**
 * Interface for a component that can update its enable state.
 */
public interface IUpdateEnableStateListener {

    /**
     * Updates the enable state.
     * 
     * @param chainBackward
     *            the chain backward flag
     */
    public void updateEnableState(final boolean chainBackward);

}
