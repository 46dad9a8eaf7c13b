package org.calnenia.android.common.helpcard;

/**
 * Describes a help card displayer that can be used with {@link AbstractHelpCardManager}.
 */
public interface IHelpCardDisplayer {

    /**
     * @return ID of this help card displayer (it's up to the application to define the IDs)
     * 
     * @see AbstractHelpCardManager#setHelpCardDisplayerIdList(int, java.util.List)
     */
    int getHelpCardDisplayerId();

}
