package org.calnenia.ccnf.common.gui.main;

import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData;

/**
 * Interface for activities that want to have control over the transmission of GUI values into the data object.
 */
public interface ITransferLoginDataListener {

    /**
     * Called to allow the activity to apply GUI values to the data object.
     * 
     * @param loginData
     *            the data object
     */
    public void transferGuiValues(final WorldLoginData loginData);

}
