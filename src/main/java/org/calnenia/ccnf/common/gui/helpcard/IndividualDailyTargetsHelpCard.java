/*
 * Backs the help card for individual daily targets and decides in its action whether the user may
 * edit them. If IndividualDailyTargets refuses, the nav-drawer activity shows its pro-version
 * snackbar. Otherwise the current assistant event is loaded asynchronously, and the callback
 * either starts IndividualDailyTargetsPrefsActivity, when the run state is INACTIVE, or shows the
 * active-assistant dialog. Load failures go to the activity's error handler, and a cancelled load
 * is ignored.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.prefs.IndividualDailyTargetsPrefsActivity;
import org.calnenia.ccnf.common.gui.prefs.NutritionsPrefsFragment;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyTargets;

import app.dataload.DietAssistantEvents;

public class IndividualDailyTargetsHelpCard implements IHelpCard {

    private static final String TAG = "IndividualDailyTargetsHelpCard";

    @Override
    public int getId() {
        return CcnfHelpCardId.INDIVIDUAL_DAILY_TARGETS.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // performAction casts the activity to AbstractNavDrawerActivity without checking. It
        // therefore relies on the activity passing this same test.
        return activity instanceof AbstractNavDrawerActivity;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_settings;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_inddailytargets_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.prefs_nutritions_individual_title);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_google_health_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // The app context is cast to ICcnfAppContext. When this check fails, no data is loaded at
        // all.
        if (!IndividualDailyTargets.mayOpenIndividualDailyTargetsPrefs(activity,
                (ICcnfAppContext) activity.getAppContext())) {
            ((AbstractNavDrawerActivity) activity).displayProVersionWarningSnackbar();
        }
        else {
            IDataAccessCallback<EventDietAssistant> getEventCallback = new IDataAccessCallback<EventDietAssistant>() {

                @Override
                public void onSuccess(final EventDietAssistant result) {
                    // equals is called on the constant, so a null run state counts as not inactive
                    // and leads to the dialog instead of an exception.
                    if (DietAssistantRunStates.INACTIVE.equals(result.getRunState())) {
                        // There is no running assistant, so the user can change the individual targets:
                        final Intent intent = new Intent(activity, IndividualDailyTargetsPrefsActivity.class);
                        activity.startActivity(intent);
                    }
                    else {
                        // There is a running assistant for this date, so we'll show a dialog instead:
                        final Bundle bundle = new Bundle();
                        // The same number is used as the callerKey argument and, as the string
                        // "1054", as the fragment tag.
                        bundle.putLong("callerKey", 1054L);
                        final NutritionsPrefsFragment.ActiveDietAssistantDialogFragment activeDietAssistantDialogFragment =
                                new NutritionsPrefsFragment.ActiveDietAssistantDialogFragment();
                        activeDietAssistantDialogFragment.setArguments(bundle);
                        // show commits a fragment transaction, which fails once the activity's
                        // state has been saved, for example when the result arrives after the user
                        // left. The error is only logged, and no dialog appears.
                        try {
                            activeDietAssistantDialogFragment.show(activity.getSupportFragmentManager(),
                                    Long.toString(1054L));
                        }
                        // Might throw java.lang.IllegalStateException: Can not perform this action after onSaveInstanceState
                        catch (RuntimeException e) {
                            Log.e(TAG, "Display of dialog failed", e);
                        }
                    }
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    ((AbstractNavDrawerActivity) activity).handleDataAccessError(error);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Asks for onSuccess to run on the UI thread, where it starts an activity or
                    // shows a dialog.
                    return true;
                }
            };
            // The event is loaded for the date built by new DateNoTime(). The outcome arrives only
            // through getEventCallback, so performAction returns before either branch runs.
            DietAssistantEvents.loadAssistantEventForActivity(activity, new DateNoTime(), getEventCallback);
        }
    }

}
