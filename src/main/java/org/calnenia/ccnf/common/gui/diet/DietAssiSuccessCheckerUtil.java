/*
 * Decides whether a running diet assistant has reached its goal and, if so, shows a success
 * dialog; it then records the user's choice from that dialog as a new state of the diet assistant
 * event. checkForDietAssiSuccess chains two loads, first today's assistant event and then the
 * latest body weight, and compares that weight with the target and the diet's energy needs with a
 * reference value computed for that weight. onClick, given the dialog's caller key, builds a reset
 * event, loads the latest diet assistant event and either updates it or inserts a new one, then
 * refreshes widgets and may switch to the diet assistant. Load and write failures along both paths
 * go to the activity's handleDataAccessError.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import energy2.ReferenceCriteriaTable;

import app.dataload.DietAssistantEvents;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;

/**
 * Utility class to check diet assistant target weight success and displays 
 * corresponding dialog.
 */
public final class DietAssiSuccessCheckerUtil {

    private static final String TAG = "DietAssiSuccessCheckerUtil";

    private DietAssiSuccessCheckerUtil() {
        // Private constructor for utility class
    }
    
    /**
     * Checks diet assistant target weight success. If successful, a corresponding
     * dialog will be displayed.
     * @param activity Activity to check for diet assistant target weight success
     */
    public static void checkForDietAssiSuccess(final AbstractNavDrawerActivity activity) {
        // This handler does not ask for the UI thread, since it only checks the event and starts
        // the next load; the weight handler below, which shows the dialog, does ask for it.
        final IDataAccessCallback<EventDietAssistant> callback = new IDataAccessCallback<EventDietAssistant>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final EventDietAssistant event) {
                // Only a regular active run is checked, so a run that onClick switched to
                // ACTIVE_FOREVER never brings the dialog back.
                if (event == null || !DietAssistantRunStates.ACTIVE_REGULAR.equals(event.getRunState())) {
                    return;
                }
                final DateNoTime startDate = event.getDate();
                final double targetKg = event.getTargetWeightKg();
                final int dietBasicEnergyNeedsKcal = event.getBasicEnergyNeeds();
                // Without a target weight or stored energy needs, success cannot be judged.
                if (targetKg <= 0 || dietBasicEnergyNeedsKcal <= 0) {
                    return;
                }
                final CcnfPreferences prefs = activity.getAppContext().getPreferences();
                
                final IDataAccessCallback<BodyWeight> weightCallback = new IDataAccessCallback<BodyWeight>() {

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onSuccess(final BodyWeight bw) {
                        // Nothing is shown if the activity is finishing, the weight is missing or
                        // not positive, or the weight was recorded before the diet's start date.
                        if (activity.isFinishing() || bw == null || bw.getWeightKg() <= 0
                                || startDate.after(bw.getDate())) {
                            return;
                        }
                        // Reference energy needs for the current weight, which the diet's stored
                        // value is compared against.
                        final ReferenceCriteriaTable refCrit = 
                                new ReferenceCriteriaTable(activity, bw.getWeightKg(), 0.0, false, prefs);
                        final double refBasicEnergyNeedsKcal = refCrit.getEnergy();
                        // Success means the diet pointed the right way and the weight got there:
                        // energy below the reference with weight at or below the target, or energy
                        // above the reference with weight at or above it. For example, a target of
                        // 70 kg, a diet of 1800 kcal and a reference of 2100 kcal pass at 69.8 kg
                        // but return at 70.4 kg; equal diet and reference values never pass.
                        if (!((dietBasicEnergyNeedsKcal < refBasicEnergyNeedsKcal && bw.getWeightKg() <= targetKg)
                                || (dietBasicEnergyNeedsKcal > refBasicEnergyNeedsKcal && bw.getWeightKg() >= targetKg))) {
                            return;
                        }
                        final Bundle helpDialogArgs = new Bundle();
                        // The same caller key goes into the arguments and into the fragment tag,
                        // and onClick accepts only this key.
                        helpDialogArgs.putLong("callerKey", 1053L);
                        final DietAssistantSuccessDialogFragment fragment = 
                                new DietAssistantSuccessDialogFragment();
                        fragment.setArguments(helpDialogArgs);
                        // Showing can throw, for example when the fragment manager has already
                        // saved its state; such a failure is only logged.
                        try {
                            fragment.show(activity.getSupportFragmentManager(), 
                                    Long.toString(1053L));
                        } catch (final RuntimeException runtimeException) {
                            Log.e(TAG, "Display of dialog failed", runtimeException);
                        }
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        activity.handleDataAccessError(error);
                    }

                    @Override
                    public void onCancelled() {
                        // void
                    }
                };
                final ICcnfDataAccess dataAccess = activity.getAppContext().getDataAccess();
                // Uses the latest recorded weight, which need not be from today; the date check
                // above compares it with the start date.
                dataAccess.getLatestWeight(activity, weightCallback);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                activity.handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // void
            }
        };
        // Looks up the assistant event for today's date.
        DietAssistantEvents.loadAssistantEventForActivity(activity, 
                new DateNoTime(), callback);
    }

    /**
     * Handles a click in the diet assistant success dialog.
     * @param activity activity that displayed the dialog.
     * @param callerKey Caller key of the clicked dialog.
     * @param which Button that was clicked.
     * @param finishActivityAndLaunchDietAssiIfRequired if true, the diet assistant is launched and 
     * the activity is finished if required.
     * @return true onClick wants to handle the event, false otherwise.
     */
    public static boolean onClick(final AbstractNavDrawerActivity activity, 
            final long callerKey, final int which, final boolean finishActivityAndLaunchDietAssiIfRequired) {
        // Clicks from other dialogs are left to the caller.
        if (callerKey != 1053L) {
            return false;
        }
        final DateNoTime now = new DateNoTime();
        // The new event resets the diet: today as start and target date, and zero target weight
        // and energy needs.
        final EventDietAssistant event = new EventDietAssistant();
        event.setType(EventTypes.DIET_ASSISTANT);
        event.setDate(now);
        event.setTargetWeightKg(0);
        event.setTargetDate(now);
        event.setBasicEnergyNeeds(0);
        // The neutral button keeps the assistant running as ACTIVE_FOREVER; any other button, the
        // negative one included, makes it INACTIVE.
        if (which != DialogInterface.BUTTON_NEUTRAL) {
            event.setRunState(DietAssistantRunStates.INACTIVE);
        } else {
            event.setRunState(DietAssistantRunStates.ACTIVE_FOREVER);
        }
        final ICcnfDataAccess dataAccess = activity.getAppContext().getDataAccess();
        final IDataAccessCallback<Event> loadEventCallback = new IDataAccessCallback<Event>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
            @Override
            public void onSuccess(final Event latestEvent) {
                // A null result or an event of another type means nothing is written.
                if (!(latestEvent instanceof EventDietAssistant)) {
                    return;
                }
                final EventDietAssistant latestEventDiet = (EventDietAssistant) latestEvent; 
                final boolean doUpdateEvent;
                final DietAssistantRunStates latestRunState = latestEventDiet.getRunState();
                // For example, when deactivating, a latest ACTIVE_REGULAR event from today is
                // updated, while the same event from an earlier day is kept and a new event is
                // inserted.
                if (DietAssistantRunStates.INACTIVE.equals(event.getRunState())) {
                    if (DietAssistantRunStates.INACTIVE.equals(latestRunState)) {
                        // If history event is already inactive, we do not need to do anything
                        return;
                    }
                    // If the history event is from the current day, we update that event,
                    // otherwise we insert a new event instead.
                    doUpdateEvent = DateUtil.isToday(latestEvent.getDate());
                } else {
                    // If the history event is active, or inactive and from the current day, 
                    // we update that event, otherwise we insert a new event instead.
                    doUpdateEvent = DietAssistantRunStates.ACTIVE_REGULAR.equals(latestRunState)
                            || DietAssistantRunStates.ACTIVE_FOREVER.equals(latestRunState)
                            || (DietAssistantRunStates.INACTIVE.equals(latestRunState) 
                                    && DateUtil.isToday(latestEvent.getDate()));
                }
                if (doUpdateEvent) {
                    // Only the ACTIVE_FOREVER choice copies the stored diet values; INACTIVE keeps
                    // the zero values set above.
                    if (DietAssistantRunStates.ACTIVE_FOREVER.equals(event.getRunState())) {
                        // Keep already set values from latestEvent, 
                        // reset only active state
                        event.setDate(latestEventDiet.getDate());
                        event.setTargetWeightKg(latestEventDiet.getTargetWeightKg());
                        event.setTargetDate(latestEventDiet.getTargetDate());
                        event.setBasicEnergyNeeds(latestEventDiet.getBasicEnergyNeeds());
                    }
                    final IDataAccessCallback<Void> callback = new IDataAccessCallback<Void>() {
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }
                        @Override
                        public void onSuccess(final Void result) {
                            finishDeactivation();
                        }
                        @Override
                        public void onFailure(final IDataAccessError error) {
                            activity.handleDataAccessError(error);
                        }
                        @Override
                        public void onCancelled() {
                            // void
                        }
                    };
                    // Taking the latest event's id makes the write replace that event.
                    event.setId(latestEvent.getId());
                    dataAccess.updateEvent(activity, callback, event);
                } else {
                    final IDataAccessCallback<Long> callback = new IDataAccessCallback<Long>() {
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }
                        @Override
                        public void onSuccess(final Long id) {
                            finishDeactivation();
                        }
                        @Override
                        public void onFailure(final IDataAccessError error) {
                            activity.handleDataAccessError(error);
                        }
                        @Override
                        public void onCancelled() {
                            // void
                        }
                    };
                    // Otherwise a new event is inserted with id 0, leaving the earlier entry in
                    // the history unchanged.
                    event.setId(0);
                    dataAccess.insertEvent(activity, callback, event);
                }
            }
            /**
             * Update widget and goto diet assistant if required.
             */
            void finishDeactivation() {
                // Update widget
                final ICcnfDataAccess dataAccess = activity.getAppContext().getDataAccess();
                // Widgets are refreshed after every successful write, whichever button was
                // clicked.
                dataAccess.updateWidgets(activity.getApplication(), activity, activity.getAppContext());
                // Only the negative button, and only when the caller allows it, leaves this
                // activity for the diet assistant; navigation is requested before finish is
                // called.
                if (which == DialogInterface.BUTTON_NEGATIVE && finishActivityAndLaunchDietAssiIfRequired) {
                    // Goto diet assistant
                    activity.pressedNavDrawerDietAssiButton(null);
                    activity.finish();
                }
            }
            @Override
            public void onFailure(final IDataAccessError error) {
                activity.handleDataAccessError(error);
            }
            @Override
            public void onCancelled() {
                // void
            }
        };

        dataAccess.getLatestEvent(activity, loadEventCallback, EventTypes.DIET_ASSISTANT);
        // True is returned at once, before the load and the write have finished.
        return true;
    }
    
}
