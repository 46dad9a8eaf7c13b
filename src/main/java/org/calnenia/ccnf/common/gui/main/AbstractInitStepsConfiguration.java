package org.calnenia.ccnf.common.gui.main;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.context.IAppContext;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * Basic implementation of IInitStepsConfiguration.
 */
public abstract class AbstractInitStepsConfiguration implements IInitStepsConfiguration {

    /** The steps. */
    protected final List<IInitStep> steps = new ArrayList<IInitStep>();

    @Override
    public int getNumberOfSteps() {
        return this.steps.size();
    }

    @Override
    public IInitStep getStep(final int stepIndex) {
        // An out-of-range index returns null instead of throwing, so callers can step past either
        // end and check for null.
        return (stepIndex >= 0 && stepIndex < this.steps.size() ? this.steps.get(stepIndex) : null);
    }

    @Override
    public boolean requiresUserInteraction() {
        // False when there are no steps, or when the first step is only a wait fragment that needs
        // no user input.
        return ! this.steps.isEmpty() && ! this.steps.get(0).isWaitFragment();
    }

    /**
     * Checks if the app version changed since the last start.
     * 
     * @param context
     *            the activity
     * @param appContext
     *            the app context
     * 
     * @return true, if the version code differs from the one stored at the last application start
     */
    protected final boolean hasManifestVersionChanged(final Context context, final IAppContext appContext) {
        // Stays false if the package info cannot be read, so a lookup failure never counts as an
        // update.
        boolean manifestVersionChanged = false;
        try {
            final int newVersionCode =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            final int oldVersionCode =
                    ((ICcnfAppContext) appContext).getPreferences().getLastManifestVersionCode(context);
            // Any difference counts as a change, including a lower version code than the stored
            // one.
            manifestVersionChanged = (newVersionCode != oldVersionCode);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return manifestVersionChanged;
    }

    /**
     * Checks if the user has to accept the terms of service.
     * 
     * @param context
     *            the activity
     * @param appContext
     *            the app context
     * 
     * @return true, if the user has not yet accepted the latest terms of service
     */
    protected final boolean needAcceptanceOfTermsOfService(final Context context, final IAppContext appContext) {
        final int oldTermsOfServiceRevision =
                ((ICcnfAppContext) appContext).getPreferences().getAcceptedTermsOfServiceRevisionUser(context);
        // The revision resource must hold an integer string, otherwise parseInt throws
        // NumberFormatException.
        final int newTermsOfServiceRevision =
                Integer.parseInt(context.getString(R.string.init_terms_of_service_revision));
        // Only a newer revision requires acceptance. For example, accepted 3 and resource 4 gives
        // true; accepted 4 gives false.
        return (newTermsOfServiceRevision > oldTermsOfServiceRevision);
    }

}
