package org.calnenia.ccnf.common.gui.main;

import android.content.Context;

import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * Interface for managing the steps of the initialization screens.
 */
public interface IInitStepsConfiguration {

    /**
     * Gets the number of steps.
     * 
     * @return the number of steps.
     */
    public int getNumberOfSteps();

    /**
     * Gets the step at the given index.
     * 
     * @return the step
     * @param stepIndex
     *            the step index
     */
    public IInitStep getStep(final int stepIndex);

    /**
     * Checks whether the given step is required.
     * 
     * @param context
     *            any context, used for localized string resources
     * @param appContext
     *            the app context
     * @param step
     *            the step to check
     * @param initialStartup
     *            true on initial startup
     * @param initializationInProgress
     *            true, if the initialization is in progress
     * 
     * @return true, if the step is required to be displayed
     */
    public boolean isStepRequired(final Context context, final ICcnfAppContext appContext, final IInitStep step, final boolean initialStartup, final boolean initializationInProgress);
    
    /**
     * Checks whether the configured steps need input from the user, as opposed to only showing a
     * wait screen.
     */
    public boolean requiresUserInteraction();

}
