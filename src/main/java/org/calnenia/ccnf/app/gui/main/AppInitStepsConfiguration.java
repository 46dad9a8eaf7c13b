package org.calnenia.ccnf.app.gui.main;

import android.content.Context;

import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.main.AbstractInitStepsConfiguration;
import org.calnenia.ccnf.common.gui.main.IInitStep;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

/**
 * Configuration of the {@link AppInitSteps} that are required.
 * 
 */
class AppInitStepsConfiguration extends AbstractInitStepsConfiguration {

    /**
     * Constructor.
     * 
     * @param context
     *            current context
     * @param appContext
     *            current application context
     * @param isBodyDataNeededScheduled
     *            <code>true</code> if body data is set
     * @param dietVariantsSelected
     *            <code>true</code> if diet variants were previously selected
     * @throws IllegalArgumentException
     *             when context or appContext is <code>null</code>
     */
    AppInitStepsConfiguration(final Context context, final ICcnfAppContext appContext,
            final boolean isBodyDataNeededScheduled, final boolean dietVariantsSelected) {
        // Both arguments are checked up front because isStepRequired reads preferences through
        // appContext for every step.
        if (context == null) {
            throw new IllegalArgumentException("context was null"); //$NON-NLS-1$
        }
        if (appContext == null) {
            throw new IllegalArgumentException("appContext was null"); //$NON-NLS-1$
        }
        // Steps are added in enum declaration order, so the list keeps the intended screen
        // sequence.
        for (final AppInitSteps step : AppInitSteps.values()) {
            if (isStepRequired(context, appContext, step, isBodyDataNeededScheduled,
                    dietVariantsSelected)) {
                steps.add(step);
            }
        }
    }

    /**
     * Checks if DB locale step is required.
     * 
     * @param context
     *            current context
     * @param appContext
     *            current application context
     * @return whether DB locale step is required
     */
    private boolean isDbLocaleStepRequired(final Context context, final ICcnfAppContext appContext) {
        // This check is not read-only. When a locale can be guessed, it is saved as the DB locale
        // and the step is skipped.
        final CcnfPreferences prefs = appContext.getPreferences();
        if (prefs.isDbLocaleSet(context)) {
            // config was already done in the past; nothing to do
            return false;
        } else {
            // config was not done yet
            final AppLocale guessedLocale = prefs.guessDbLocale(appContext);
            if (guessedLocale != null) {
                // locale could be reliably guessed
                prefs.setDbLocale(context, guessedLocale);
                return false;
            } else {
                // locale could not be reliably guessed -> perform configuration
                return true;
            }
        }
    }

    /* (non-Javadoc)
     * @see org.calnenia.ccnf.common.gui.main.AbstractInitStepsConfiguration#isStepRequired(
     *      android.content.Context,
     *      org.calnenia.ccnf.common.context.ICcnfAppContext,
     *      org.calnenia.ccnf.common.gui.main.IInitStep, boolean, boolean)
     */
    @Override
    public final boolean isStepRequired(final Context context, final ICcnfAppContext appContext,
            final IInitStep step, final boolean isBodyDataNeededScheduled,
            final boolean dietVariantsSelected) {
        // The cast below assumes an AppInitSteps value. A step of another IInitStep type throws
        // ClassCastException.
        if (step == null) {
            throw new IllegalArgumentException("step was null"); //$NON-NLS-1$
        }
        boolean result = false;
        final CcnfPreferences prefs = appContext.getPreferences();
        switch ((AppInitSteps) step) {
            case PREFS_HEIGHT:
                result = !prefs.isHeightSet(context);
            break;
            case PREFS_BIRTHDAY:
                result = !prefs.isUserBirthdaySet(context);
            break;
            case PREFS_GENDER:
                result = !prefs.isGenderSet(context);
            break;
            case PREFS_WEIGHT:
                // The current weight is asked only when no body data is scheduled. Stored
                // preferences are not consulted for this step.
                result = !isBodyDataNeededScheduled;
            break;
            case PREFS_WEIGHT_DESIRED:
            case PREFS_DIET_VARIANTS:
            case PREFS_DIET_TIPS:
                // Desired weight, diet variants and diet tips all require that no body data is
                // scheduled and that no diet variants were selected before.
                result = !isBodyDataNeededScheduled && !dietVariantsSelected;
            break;
            case PREFS_DB_LOCALE:
                result = isDbLocaleStepRequired(context, appContext);
            break;
            case CHANGE_LOG:
                // The change log step appears only when the manifest version differs from the one
                // the base configuration has on record.
                result = hasManifestVersionChanged(context, appContext);
            break;
            case DEFAULT_WAIT:
                // The wait step is always required, so the configuration never ends up with an
                // empty step list.
                result = true;
            break;
            default:
                result = false;
        }
        return result;
    }

}
