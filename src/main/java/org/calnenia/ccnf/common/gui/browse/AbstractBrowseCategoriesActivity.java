/*
 * Base activity for browsing categories, with a search field placed in the action bar. Typing is
 * debounced: each qualifying text change replaces a pending TimerTask, which fires after 500 ms
 * and posts an UpdateListRunnable to the main thread. That runnable, onResume, the search button
 * and the keyboard action all funnel into updateList, which fires every registered
 * IUpdateListListener with a showProgressDialog flag. onRestoreInstanceState suppresses
 * text-triggered updates while view state is restored, and onDestroy stops the timer and drops the
 * listeners. Subclasses supply the layout and the category loading.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.Category;

/**
 * Basic activity for browsing categories with a search field.
 */
public abstract class AbstractBrowseCategoriesActivity extends AbstractNavDrawerActivity {

    /**
     * Listeners receive true from onResume and false from search-driven updates.
     */
    public interface IUpdateListListener {
        void updateList(boolean showProgressDialog);
    }

    private static final String TAG = "AbstractBrowseCategoriesActivity"; //$NON-NLS-1$
    /**
     * Debounce delay in milliseconds between the last qualifying keystroke and the list update.
     */
    private static final long PRESS_DELAY_BEFORE_LIST_UPDATE = 500;

    protected EditText searchEditText;
    private final AbstractListenerManager<IUpdateListListener> updateDisplayListenerManager
        = new UpdateListenerManager();
    /**
     * This is false only during onRestoreInstanceState, so restoring the saved search text does
     * not schedule an extra update; onResume already refreshes the list.
     */
    private boolean updateAfterSearchTextChange = true;
    /**
     * Non-daemon timer whose monitor also guards timerTask; it is cancelled for good in onDestroy.
     */
    private final Timer timer = new Timer("Search Timer", false); //$NON-NLS-1$
    /**
     * TimerTasks run on the timer's own thread, so this main-looper handler moves the list update
     * back onto the UI thread.
     */
    private final Handler timerTaskHandler = new Handler(Looper.getMainLooper());
    /**
     * The single pending debounce task, or null; it is replaced on every qualifying text change.
     */
    private TimerTask timerTask;

    public AbstractBrowseCategoriesActivity() {
        super();
    }

    /**
     * Locks the timer monitor, which afterTextChanged may already hold; Java monitors are
     * reentrant, so the nested call does not block. The purge removes cancelled tasks from the
     * timer queue, and any IllegalStateException is only logged.
     */
    public void cancelTimer() {
        synchronized (timer) {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
                try {
                    timer.purge();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Exception while purging the timer", e);
                }
            }
        }
    }

    protected abstract int getActivityLayoutId();

    @Override
    protected String getAdMobUnitId() {
        return getAppContext().getAdMobBannerUnitIdForCategory(this, AdMobBannerCategories.FOOD);
    }

    /**
     * Get all categories.
     */
    protected abstract void getAllCategories(IDataAccessCallback<List<Category>> callback);

    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    public EditText getSearchEditText() {
        return this.searchEditText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getActivityLayoutId());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the subclass layout; it becomes the action bar only when
        // present.
        if (toolbar != null) {
            toolbar.setTitle(R.string.browse_categories_title);
            this.setSupportActionBar(toolbar);
        }

        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.browse_actionbar_search);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // The listener is attached both as a text watcher and as an editor-action listener,
            // and holds the activity only weakly so the edit text cannot keep a destroyed activity
            // alive.
            if (!isFinishing()) {
                this.searchEditText = (EditText) actionBar.getCustomView().findViewById(R.id.searchEditText);
                if (this.searchEditText != null) {
                    final SearchEditTextListener searchEditTextListener = new SearchEditTextListener(this);
                    this.searchEditText.setOnEditorActionListener(searchEditTextListener);
                    this.searchEditText.addTextChangedListener(searchEditTextListener);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // After cancel, the timer refuses new tasks; a late text change then fails in schedule and
        // is only logged. Clearing the listeners stops updates from reaching views that are being
        // torn down.
        this.timer.cancel();
        this.updateDisplayListenerManager.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first chance at the home button before normal menu handling.
        if (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Restoring view state sets the search text, which would trigger afterTextChanged. The
        // flag is reset in finally, and restore failures from bad saved state are logged instead
        // of crashing the activity.
        this.updateAfterSearchTextChange = false;
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
        } finally {
            this.updateAfterSearchTextChange = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads the list with a progress dialog, which also covers search text
        // restored earlier.
        updateList(true);
    }

    public void pressedSearchButton(final View v) {
        KeyboardUtil.INSTANCE.hideKeyboard(this, this.searchEditText);
        updateList(false);
    }

    /**
     * Passing null removes all listeners; otherwise listeners accumulate, so several can react to
     * one update.
     */
    public void setUpdateListener(final IUpdateListListener listener) {
        if (listener == null) {
            this.updateDisplayListenerManager.clear();
        } else {
            this.updateDisplayListenerManager.addListener(listener);
        }
    }

    @Override
    protected boolean supportsBannerAds() {
        return true;
    }

    @Override
    protected boolean suppressInterstitialDisplay() {
        // Never display interstitial after returning from this activity:
        return true;
    }

    public void updateList(final boolean showProgressDialog) {
        // The flag travels boxed in an Object array and is decoded again in
        // UpdateListenerManager.fireEvent.
        this.updateDisplayListenerManager.fireEvent(new Object[]{showProgressDialog});
    }

    /**
     * Holds the activity weakly so a posted update does not keep a destroyed activity alive; it
     * does nothing if the activity is gone or finishing.
     */
    private static class UpdateListRunnable implements Runnable {

        private final WeakReference<AbstractBrowseCategoriesActivity> activityRef;

        UpdateListRunnable(AbstractBrowseCategoriesActivity activity) {
            activityRef = new WeakReference<AbstractBrowseCategoriesActivity>(activity);
        }

        @Override
        public void run() {
            final AbstractBrowseCategoriesActivity activity = activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                activity.updateList(false);
            }
        }
    }

    private static class SearchEditTextListener implements TextWatcher, TextView.OnEditorActionListener {

        private final WeakReference<AbstractBrowseCategoriesActivity> activityRef;

        SearchEditTextListener(AbstractBrowseCategoriesActivity activity) {
            this.activityRef = new WeakReference<AbstractBrowseCategoriesActivity>(activity);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                final String text = s.toString();
                final int length = text.trim().length();
                // Only an empty trimmed text or one of three or more characters triggers an
                // update: "ap" does nothing, "app" schedules one, and clearing the field schedules
                // one so the full list returns.
                if ((length == 0) || (length > 2)) {
                    final AbstractBrowseCategoriesActivity activity = this.activityRef.get();
                    if ((activity != null) && !activity.isFinishing() && activity.updateAfterSearchTextChange) {
                        // Cancelling the old task and scheduling the new one under one lock
                        // guarantees that only the newest task stays pending.
                        synchronized (activity.timer) {
                            activity.cancelTimer();

                            // Update the list delayed on the main thread:
                            activity.timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        activity.timerTaskHandler.post(new UpdateListRunnable(activity));
                                    }
                                }
                            };

                            try {
                                // Keystrokes less than 500 ms apart keep cancelling each other, so
                                // only the last one updates the list.
                                activity.timer.schedule(activity.timerTask, PRESS_DELAY_BEFORE_LIST_UPDATE);
                            } catch (IllegalStateException e) {
                                Log.w(TAG, "Exception while scheduling the timer task", e);
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do here...
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            final AbstractBrowseCategoriesActivity activity = this.activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                KeyboardUtil.INSTANCE.hideKeyboard(activity, v);
                activity.updateList(false);
            }
            // Any editor action is consumed, even when the activity is already gone.
            return true;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Nothing to do here...
        }

    }

    private static class UpdateListenerManager extends AbstractListenerManager<IUpdateListListener> {

        UpdateListenerManager() {
            super(true, true, false);
        }

        @Override
        public void fireEvent(IUpdateListListener listener, Object... args) {
            // The default is true; only an explicit Boolean false turns the progress dialog off,
            // so a call with no arguments still shows it.
            boolean showProgressDialog = true;
            if ((args != null) && (args.length >= 1) && (args[0] instanceof Boolean)
                    && !((Boolean) args[0]).booleanValue()) {
                showProgressDialog = false;
            }
            listener.updateList(showProgressDialog);
        }

    }

}
