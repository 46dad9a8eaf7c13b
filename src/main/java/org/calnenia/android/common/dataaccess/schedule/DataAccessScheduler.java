/*
 * Adds one shared snackbar to the scheduler, shown for tasks whose snackbar priority reaches a
 * minimum level read from the preferences. The first accepted displaySnackbar call creates the
 * snackbar and posts a runner that shows it after a short delay; later calls only change its text,
 * and updateSnackbarText adds a rounded percentage. hideSnackbar dismisses and drops the snackbar
 * only when no queued task would show one. All snackbar fields are guarded by the regular queue's
 * monitor, and UI work runs on the main thread, either directly or posted through the handler.
 */
package org.calnenia.android.common.dataaccess.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.lang.ref.WeakReference;

import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.android.common.prefs.CommonPreferences;

/**
 * The scheduler. It extends {@link SimpleScheduler} with the display of a snackbar.
 */
public class DataAccessScheduler extends SimpleScheduler implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "DataAccessScheduler";
    /**
     * Milliseconds between creating the snackbar and showing it; if hideSnackbar runs within this
     * window it removes the pending runner, so the snackbar never appears.
     */
    private static final long SNACKBAR_DISPLAY_DELAY = 250L;

    /**
     * A snackbar. It's created on demand.
     */
    private Snackbar snackbar;

    /**
     * Pending show runner, non-null only from its posting in displaySnackbar until it runs or
     * hideSnackbar removes it.
     */
    private Runnable delayedSnackbarDisplayRunner;

    /**
     * Main-looper handler used to post text updates, the delayed show and the dismiss to the UI
     * thread.
     */
    private final Handler handler;

    /**
     * Minimum level a task's priority must reach; set in the constructor and replaced by
     * onSharedPreferenceChanged.
     */
    private SnackbarDisplayPriority snackbarDisplayPrio;

    /**
     * Text last applied to the snackbar, compared before each update to skip redundant updateText
     * calls; reset to null on hide or failed show.
     */
    private String lastDisplayedSnackbarText;

    /**
     * Constructor.
     *
     * @param aContext the context
     * @param aPreferences the common preferences (to get displayed prios)
     */
    public DataAccessScheduler(final Context aContext, final CommonPreferences aPreferences) {
        super(aContext);
        this.handler = new Handler(Looper.getMainLooper());
        // Without preferences the minimum falls back to NONE and no change listener is registered.
        this.snackbarDisplayPrio = aPreferences == null ? SnackbarDisplayPriority.NONE : aPreferences.getDataAccessSnackbarDisplayPriority(aContext);
        if (aPreferences != null) {
            aPreferences.registerOnSharedPreferenceChangeListener(aContext, this);
        }
    }

    /**
     * Called with the regular queue lock held; scans the regular and the low queue for any task
     * whose priority is not NONE and whose level reaches the current minimum.
     */
    private boolean gotTaskWithSnackbarInQueue() {
        SnackbarDisplayPriority currentPrio;
        for (final AbstractDataAccessTask<?> task : getQueueRegular()) {
            currentPrio = task.getSnackbarDisplayPriority();
            // NONE is excluded explicitly, whatever its level.
            if (!SnackbarDisplayPriority.NONE.equals(currentPrio) && currentPrio.getLevel() >= this.snackbarDisplayPrio.getLevel()) {
                return true;
            }
        }
        for (final AbstractDataAccessTask<?> task : getQueueLow()) {
            currentPrio = task.getSnackbarDisplayPriority();
            if (!SnackbarDisplayPriority.NONE.equals(currentPrio) && currentPrio.getLevel() >= this.snackbarDisplayPrio.getLevel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Show snackbar.
     *
     * @param anActivityRef
     *     a weak reference to an any activity, may be null.
     * @param aPriority the minimum priority of a task to display its snackbar, never null.
     * @param aTextResId the id of the (String) text in the snack bar (If not null)
     */
    @Override
    public Snackbar displaySnackbar(final WeakReference<Activity> anActivityRef, final SnackbarDisplayPriority aPriority, final int aTextResId) {
        // The regular queue object serves as the lock for every read and write of the snackbar
        // fields, including in the delayed runner and the posted lambdas.
        synchronized (getQueueRegular()) {
            // A rejected priority returns null, so the calling task later skips hideSnackbar.
            if (aPriority.getLevel() < this.snackbarDisplayPrio.getLevel()) {
                return null;
            }
            final Activity theActivity = anActivityRef.get();
            // With a finishing or collected activity, or a text id of 0, nothing changes and the
            // current snackbar, possibly null, is returned.
            if (theActivity != null && !theActivity.isFinishing() && aTextResId != 0) {
                // take this text as the default text
                final String defaultText = theActivity.getString(aTextResId);
                // The first accepted caller creates the snackbar but only schedules its display.
                if (this.snackbar == null) {
                    this.snackbar = Snackbar.with(theActivity).type(SnackbarType.MULTI_LINE).text(defaultText)
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE).animation(true);
                    // create DelayedSnackbarDisplayRunner (to show the Snackbar with SNACKBAR_DISPLAY_DELAY delay)
                    this.delayedSnackbarDisplayRunner = new DelayedSnackbarDisplayRunner(this, theActivity, defaultText);
                    this.handler.postDelayed(this.delayedSnackbarDisplayRunner, SNACKBAR_DISPLAY_DELAY);
                } else if (!defaultText.equals(this.lastDisplayedSnackbarText)) {
                    // On the UI thread the text is applied at once; elsewhere the update is
                    // posted.
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        this.lastDisplayedSnackbarText = defaultText;
                        this.snackbar.updateText(defaultText);
                    } else {
                        // The posted update re-checks snackbar and activity, because hideSnackbar
                        // may have dropped the snackbar or the activity may have finished before
                        // it runs.
                        this.handler.post(() -> {
                            synchronized (getQueueRegular()) {
                                final Activity currentActivity = anActivityRef.get();
                                if (this.snackbar != null && currentActivity != null && !currentActivity.isFinishing()) {
                                    this.lastDisplayedSnackbarText = defaultText;
                                    this.snackbar.updateText(defaultText);
                                }
                            }
                        });
                    }
                }
            }
        }
        return this.snackbar;
    }

    /**
     * Holds the scheduler and activity weakly, so the pending post keeps neither alive.
     */
    private static class DelayedSnackbarDisplayRunner implements Runnable {

        private final WeakReference<DataAccessScheduler> schedulerRef;
        private final WeakReference<Activity> activityRef;
        private final String text;

        /* package */ DelayedSnackbarDisplayRunner(final DataAccessScheduler aScheduler, final Activity anActivity, final String aText) {
            this.schedulerRef = new WeakReference<>(aScheduler);
            this.activityRef = new WeakReference<>(anActivity);
            this.text = aText;
        }

        @Override
        public void run() {
            final DataAccessScheduler scheduler = this.schedulerRef.get();
            final Activity anActivity = this.activityRef.get();
            if (scheduler != null && anActivity != null) {
                synchronized (scheduler.getQueueRegular()) {
                    // Cleared first so a later hideSnackbar does not try to remove a runner that
                    // has already run.
                    scheduler.delayedSnackbarDisplayRunner = null;
                    // If hideSnackbar dropped the snackbar during the delay, nothing is shown.
                    if (scheduler.snackbar != null && !anActivity.isFinishing()) {
                        // show snackbar
                        scheduler.lastDisplayedSnackbarText = this.text;
                        // SnackbarManager may throw IllegalStateException (context is not an Activity)
                        // or NullPointerException (View cannot be cast to a "ViewGroup")
                        try {
                            // On either exception the text is reset to null, so it no longer
                            // counts as displayed.
                            SnackbarManager.show(scheduler.snackbar, anActivity);
                        } catch (IllegalStateException e) {
                            // the Activity is dying, and is not a valid context for a Snackbar anymore
                            scheduler.lastDisplayedSnackbarText = null;
                        } catch (NullPointerException e) {
                            // the Activity is dying, and is not a valid context for a Snackbar anymore
                            scheduler.lastDisplayedSnackbarText = null;
                        }
                    }
                }
            }
        }

    }

    /**
     * Remove snack bar.
     */
    @Override
    public void hideSnackbar() {
        synchronized (getQueueRegular()) {
            // While another queued task would show a snackbar, the current one is kept and reused
            // by that task's displaySnackbar call.
            if (!gotTaskWithSnackbarInQueue()) {
                this.lastDisplayedSnackbarText = null;
                if (this.delayedSnackbarDisplayRunner != null) {
                    this.handler.removeCallbacks(this.delayedSnackbarDisplayRunner);
                    this.delayedSnackbarDisplayRunner = null;
                }
                if (this.snackbar != null) {
                    // A snackbar still waiting for its delayed show is not showing; it is simply
                    // dropped, its runner having been removed above.
                    if (this.snackbar.isShowing()) {
                        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            SnackbarManager.dismiss();
                        } else {
                            this.handler.post(SnackbarManager::dismiss);
                        }
                    }
                    // Nulled so the next accepted displaySnackbar creates a fresh snackbar and
                    // starts a new delay.
                    this.snackbar = null;
                }
            }
        }
    }

    /**
     * Callback for changed preferences.
     *
     * @param sharedPreferences the changed preferences
     * @param key the name of the changed preference, may be null if it is unavailable
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A null key is treated like a change of the priority key and triggers a re-read.
        if ((key == null) || "snackbarDisplayPriority".equals(key)) {
            String prioStr = sharedPreferences.getString("snackbarDisplayPriority", null);
            // A missing value passes -1 to getPriorityForLevel; an unparseable one returns early
            // and keeps the old minimum.
            int prioLevel = -1;
            if (prioStr != null) {
                try {
                    prioLevel = Integer.parseInt(prioStr);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Unable to parse snackbar display priority", e);
                    return;
                }
            }
            // The new minimum applies only to later calls; a snackbar already shown is not hidden
            // here.
            this.snackbarDisplayPrio = SnackbarDisplayPriority.getPriorityForLevel(prioLevel);
        }
    }

    @Override
    public void updateSnackbarText(WeakReference<Activity> anActivityRef, SnackbarDisplayPriority aPriority, int aTextResId, double progressPercentage) {
        synchronized (getQueueRegular()) {
            // Updates from tasks below the minimum are ignored silently.
            if (aPriority.getLevel() >= this.snackbarDisplayPrio.getLevel()) {
                // No update while no snackbar exists or it is dismissed; the percentage must lie
                // within 0 to 100.
                if (this.snackbar != null && !this.snackbar.isDismissed() && aTextResId != 0
                        && !(progressPercentage < 0.0d) && !(progressPercentage > 100.0d)) {
                    final Activity theActivity = anActivityRef.get();
                    if (theActivity != null && !theActivity.isFinishing()) {
                        // Adding 0.5 before the int cast rounds half up: text "Loading" with 42.6
                        // gives (int) 43.1 = 43, so "Loading 43%"; 99.5 gives 100.
                        final String text = theActivity.getString(aTextResId) + " " + (int)(progressPercentage + 0.5d) + "%";
                        // Repeated progress at the same rounded percentage yields equal text and
                        // causes no UI update.
                        if (!text.equals(this.lastDisplayedSnackbarText)) {
                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                this.lastDisplayedSnackbarText = text;
                                this.snackbar.updateText(text);
                            } else {
                                // Same re-check as in displaySnackbar, since the snackbar or
                                // activity may be gone by the time the post runs.
                                this.handler.post(() -> {
                                    synchronized (getQueueRegular()) {
                                        final Activity currentActivity = anActivityRef.get();
                                        if (this.snackbar != null && currentActivity != null && !currentActivity.isFinishing()) {
                                            this.lastDisplayedSnackbarText = text;
                                            this.snackbar.updateText(text);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

}
