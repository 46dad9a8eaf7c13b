package org.calnenia.android.common.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;

/**
 * Interface for all help card implementations.
 */
public interface IHelpCard {

    /**
     * @return help card ID
     * 
     * @see AbstractHelpCardManager#addHelpCardClass(int, Class)
     * @see AbstractHelpCardManager#setHelpCardDisplayerIdList(int, java.util.List)
     */
    int getId();

    /**
     * @param activity
     *            activity this help card needs to display itself
     * 
     * @return true if this help card can be displayed to the user (e.g. it makes sense for the user),
     *         false if it shouldn't be displayed
     */
    boolean canBeDisplayed(AbstractCalneNiaActivity<?> activity);

    /**
     * @return headline text
     * 
     * @param    context    application or activity context
     */
    String getHeadline(final Context context);

    /**
     * @return resource ID for the image
     */
    int getImageResId();

    /**
     * @param    context    application or activity context
     * 
     * @return text
     */
    String getText(final Context context);

    /**
     * @param    context    application or activity context
     * 
     * @return action button text
     */
    String getActionText(final Context context);

    /**
     * Perform some specific action if user clicks on the action button.
     * 
     * @param    activity    reference to the running activity (e.g. to open a link)
     */
    void performAction(final AbstractCalneNiaActivity<?> activity);

}
