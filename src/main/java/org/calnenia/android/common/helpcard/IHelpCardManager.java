package org.calnenia.android.common.helpcard;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;

/**
 * Interface for {@link AbstractHelpCardManager}.
 */
public interface IHelpCardManager {

    /**
     * @param configurator
     *            asking help card displayer
     * 
     * @param activity
     *            reference to the running activity
     * 
     * @return next possible help card or null if no help card is possible
     */
    IHelpCard getHelpCard(final IHelpCardDisplayer configurator,
            final AbstractCalneNiaActivity<?> activity);

}
