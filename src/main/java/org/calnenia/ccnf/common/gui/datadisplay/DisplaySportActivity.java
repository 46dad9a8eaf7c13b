/*
 * Shows one sport record, loaded by ID from the app's data access layer, and lets the user edit,
 * copy or delete it or send feedback about it. onCreate reads the ID from the intent extras. Each
 * onResume then loads the Sport asynchronously into the cached sport field, runs the base class's
 * waiting work packages and refreshes the menu and floating action buttons. The cache is cleared
 * by an edit result, a state restore or a deletion. Copy and delete are chains of nested
 * data-access callbacks, each step starting the next from its onSuccess and sending any failure to
 * handleDataAccessError. The result returned to the caller carries a list-refresh flag, plus a
 * delete flag after deletion.
 */
package org.calnenia.ccnf.common.gui.datadisplay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import datetime.LoadingListener;

import androidx.activity.result.ActivityResultLauncher;

import contract.StartActivityForResultContract;

import dialog.DialogClickListener;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.dataedit.EditSportActivity;
import org.calnenia.ccnf.common.gui.feedback.FeedbackActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Sport;

public class DisplaySportActivity extends AbstractNavDrawerActivity implements DialogClickListener {
    /**
     * Delivers a single Boolean loading flag to registered listeners; fireEvent casts each
     * listener to LoadingListener before notifying it.
     */
    private static final class SportListenerManager extends AbstractListenerManager {

        /**
         * Takes the first event parameter as the loading flag; a null array, an empty array or a
         * non-Boolean first element falls back to true. Example: updateFabs(false) fires {FALSE},
         * so each listener gets onLoadingChanged(false).
         */
        public void notifyListener(LoadingListener listener, Object... eventDependentParameters) {
            var loading = true;
            if ((eventDependentParameters != null) && (eventDependentParameters.length >= 1)) {
                if (eventDependentParameters[0] instanceof Boolean b) {
                    loading = b.booleanValue();
                }
            }
            listener.onLoadingChanged(loading);
        }

        @Override
        public void fireEvent(Object listener, Object[] eventDependentParameters) {
            notifyListener((LoadingListener) listener, eventDependentParameters);
        }
    }
    private static final String LOG_TAG = "DisplaySportActivity";
    /**
     * Passed as callerKey in the delete dialog's arguments and used as its fragment tag; onClick
     * compares against it to recognise the answer to the delete prompt.
     */
    private static final long KEY_DELETE_DIALOG = 1019L;
    protected static final String lineSeparator = System.lineSeparator();
    /**
     * -1 marks no valid sport; readIntentExtras finishes the activity for any ID <= 0, and a
     * completed deletion resets the field to -1.
     */
    protected long sportId = -1L;
    /**
     * Cached record; null means loadSport must read it from the database on the next onResume. An
     * edit result, a state restore and a deletion all set it back to null.
     */
    protected Sport sport;
    /**
     * Becomes true after an edit or a copy; it is returned to the caller as
     * extraListRefreshRequired and kept across saved instance state.
     */
    private boolean refreshRequired;
    /**
     * Applied in onResume to a loaded sport whose category ID is below 1, and only when this value
     * is positive.
     */
    protected long defaultCategoryId;
    protected final AbstractListenerManager listeners = new SportListenerManager();
    /**
     * Set in onCreate; pressedEditButton uses it so the editor's result arrives in
     * onActivityResult.
     */
    private ActivityResultLauncher<Intent> editLauncher;

    /**
     * Opens the feedback screen with the sport's ID, its name and the SPORT item type; it does
     * nothing while the sport is not loaded.
     */
    private void sendFeedback() {
        if (sport == null) {
            return;
        }
        var intentFB = new Intent(this, FeedbackActivity.class);
        intentFB.putExtra("extraItemId", sport.getId());
        intentFB.putExtra("extraItemName", sport.getName());
        intentFB.putExtra("extraItemType", FeedbackActivity.ItemType.SPORT);
        startActivity(intentFB);
    }
    /**
     * Handles the editor's result. Only RESULT_OK with data counts, so a cancelled edit leaves the
     * cached sport untouched. A deletion made in the editor is passed on to this screen's own
     * caller with delete and refresh flags, and the screen closes.
     */
    private void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            if (data.getBooleanExtra("extraDelete", false)) {
                // sport was deleted
                sportId = -1L;
                sport = null;
                var returnIntent = new Intent();
                returnIntent.putExtra("extraDelete", true);
                returnIntent.putExtra("extraListRefreshRequired", true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
            else {
                // sport was edited - needs loading from DB
                refreshRequired = true;
                // Clearing the cache makes loadSport in the following onResume read the edited
                // record from the database instead of showing the stale object.
                sport = null;
            }
        }
    }
    /**
     * Protected hook supplying the content view layout set in onCreate.
     */
    protected int getActivityLayoutId() {
        return R.layout.display_sport_activity;
    }
    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }
    protected int getTitleResourceId() {
        return R.string.display_sport_title;
    }
    /**
     * This screen uses no ads: the unit ID is null and supportsBannerAds returns false.
     */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }
    @Override
    protected boolean supportsBannerAds() {
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog(LOG_TAG, "onCreate");
        setContentView(getActivityLayoutId());
        // The Activity Result API requires registration during creation, before the activity is
        // started; registering later would throw.
        editLauncher = registerForActivityResult(new StartActivityForResultContract(), result -> onActivityResult(result));
        var toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getTitleResourceId());
            setSupportActionBar(toolbar);
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
        // Sets a default OK result with the refresh flag, which is false on a fresh start because
        // restore runs only after onCreate. This way the caller gets a result even if the activity
        // finishes without passing through the back handler.
        var returnIntent = new Intent();
        returnIntent.putExtra("extraListRefreshRequired", refreshRequired);
        setResult(Activity.RESULT_OK, returnIntent);
        // read individual extras
        readIntentExtras();
        // register back handler
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Rebuilds the result because refreshRequired may have become true after onCreate,
                // for example after a copy or an edit.
                var intent = new Intent();
                intent.putExtra("extraListRefreshRequired", refreshRequired);
                setResult(Activity.RESULT_OK, intent);
                try {
                    // The callback disables itself before re-dispatching, so the dispatcher falls
                    // through to the default back behaviour instead of calling this handler again
                    // in a loop. If that dispatch throws IllegalStateException, the activity is
                    // finished directly.
                    this.setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
                catch (IllegalStateException e) {
                    finish();
                }
            }
        };
        // Passing the activity as lifecycle owner means the callback is removed automatically when
        // the activity is destroyed.
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }
    /**
     * Copies the current sport in steps. It reloads the sport by ID, asks for the next free sport
     * ID, inserts the copy under that ID with a prefixed name, copies a favorite mark if the
     * original has one, and then opens the editor on the copy. Any failure stops the chain in
     * handleDataAccessError; a cancel stops it silently.
     */
    private void copySport() {
        IDataAccessCallback getSportCallback = new IDataAccessCallback() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onCancelled() {
                // nothing to do
            }

            @Override
            public void onFailure(IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onSuccess(Object parameter) {
                handleSport((Sport)parameter);
            }

            public void handleSport (Sport sportParam) {
                final Sport sport = sportParam;
                // A missing sport is only logged, and the copy is abandoned without any message to
                // the user.
                if(null==sport) {
                    Log.e(LOG_TAG, "Sport for ID was not found: " + sportId);
                } else {
                    IDataAccessCallback getNextFreeSportIdCallback = new IDataAccessCallback() {

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return false;
                        }

                        @Override
                        public void onCancelled() {
                            // nothing to do
                        }

                        @Override
                        public void onFailure(IDataAccessError error) {
                            handleDataAccessError(error);
                        }

                        @Override
                        public void onSuccess(Object parameter) {
                            handleNextFreeId((Long)parameter);
                        }

                        public void handleNextFreeId (Long nextFreeSportIdParam) {
                            // A null result is treated as -1, so a null or any negative ID aborts
                            // the copy with a log entry.
                            final long nextFreeSportId = (null == nextFreeSportIdParam) ? -1 : nextFreeSportIdParam.longValue();
                            if (nextFreeSportId < 0) {
                                Log.e(LOG_TAG, "No new sport ID available from database!");
                            } else {
                                // Reuses the loaded object as the copy: it gets the new ID, is
                                // marked not deleted, and its name gets the copy prefix and a
                                // space. Example: a sport named "Run" becomes "<prefix> Run".
                                sport.setId(nextFreeSportId, true);
                                sport.setDeleted(false);
                                String copyPrefix = getString(R.string.copy_name_prefix);
                                String name = sport.getName();
                                sport.setName(copyPrefix + " " + name);

                                // insert the copy into the DB
                                IDataAccessCallback insertSportCallback = new IDataAccessCallback() {

                                    @Override
                                    public boolean callOnSuccessFromUiThread() {
                                        return false;
                                    }

                                    @Override
                                    public void onCancelled() {
                                        // nothing to do
                                    }

                                    @Override
                                    public void onFailure(IDataAccessError error) {
                                        handleDataAccessError(error);
                                    }

                                    @Override
                                    public void onSuccess(Object parameter) {
                                        handleInserted((Boolean) parameter);
                                    }

                                    private void handleInserted(Boolean inserted) {
                                        // Keeps the new ID in a final local so the innermost
                                        // callbacks can use it after the insert.
                                        final long newSportId = nextFreeSportId;
                                        IDataAccessCallback favoriteExistsCallback = new IDataAccessCallback() {

                                            @Override
                                            public boolean callOnSuccessFromUiThread() {
                                                return false;
                                            }

                                            @Override
                                            public void onCancelled() {
                                                // nothing to do
                                            }

                                            @Override
                                            public void onFailure(IDataAccessError error) {
                                                handleDataAccessError(error);
                                            }

                                            @Override
                                            public void onSuccess(Object parameter) { handleFavoriteExists((Boolean) parameter); }

                                            private void handleFavoriteExists(Boolean favoriteExists) {
                                                IDataAccessCallback insertFavoriteCallback = new IDataAccessCallback() {

                                                    @Override
                                                    public boolean callOnSuccessFromUiThread() {
                                                        // The final step starts an activity, so it asks for
                                                        // onSuccess on the UI thread, unlike the earlier
                                                        // steps that return false.
                                                        return true;
                                                    }

                                                    @Override
                                                    public void onCancelled() {
                                                        // nothing to do
                                                    }

                                                    @Override
                                                    public void onFailure(IDataAccessError error) {
                                                        handleDataAccessError(error);
                                                    }

                                                    @Override
                                                    public void onSuccess(Object parameter) { onCopyComplete((Boolean) parameter); }

                                                    private void onCopyComplete(Boolean done) {
                                                        // Sets the refresh flag so the caller's list shows
                                                        // the new copy on return. The editor is started with
                                                        // plain startActivity, so its result does not reach
                                                        // onActivityResult and this screen keeps showing the
                                                        // original.
                                                        refreshRequired = true;
                                                        // start sport editing with the copy
                                                        var editIntent = new Intent(DisplaySportActivity.this, EditSportActivity.class);
                                                        editIntent.putExtra("extraSportId", newSportId);
                                                        DisplaySportActivity.this.startActivity(editIntent);
                                                    }
                                                };
                                                // A favorite exists for the original, so one is
                                                // inserted for the copy's new ID; a null answer
                                                // counts as no favorite.
                                                if (Boolean.TRUE.equals(favoriteExists)) {
                                                    final Favorite favorite = new Favorite();
                                                    favorite.setId(newSportId);
                                                    getAppContext().getDataAccess().insertSportsFavorite(DisplaySportActivity.this, insertFavoriteCallback, favorite, false);
                                                } else {
                                                    // With no favorite to copy, onCopyComplete still
                                                    // runs on the main thread: directly if the code is
                                                    // already there, otherwise posted through a
                                                    // main-looper Handler. This matches the UI-thread
                                                    // request of insertFavoriteCallback.
                                                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                                        insertFavoriteCallback.onSuccess(null);
                                                    } else {
                                                        new Handler(Looper.getMainLooper()).post(() ->
                                                            insertFavoriteCallback.onSuccess(null));
                                                    }
                                                }
                                            }
                                        };
                                        // The existence check uses the original sportId, not the
                                        // copy's ID, because the favorite mark is inherited from
                                        // the original.
                                        getAppContext().getDataAccess().existsSportsFavorite(DisplaySportActivity.this, favoriteExistsCallback, sportId);
                                    }
                                };
                                getAppContext().getDataAccess().insertSport(DisplaySportActivity.this, insertSportCallback, sport);
                            }
                        }
                    };
                    getAppContext().getDataAccess().getNextFreeSportId(DisplaySportActivity.this, getNextFreeSportIdCallback);
                }
            }
        };
        // Starts the copy chain by reading the sport for the current sportId.
        getAppContext().getDataAccess().getSport(this, getSportCallback, sportId, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        var inflater = getMenuInflater();
        inflater.inflate(R.menu.display_sport, menu);
        // Visibility is set both when the menu is created and each time it is prepared, for
        // example after invalidateOptionsMenu in onResume.
        updateMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        // Drops all loading listeners so none is notified after the activity is gone.
        listeners.clear();
        super.onDestroy();
    }
    /**
     * Runs each time the screen comes to the foreground. loadSport reuses the cached sport when
     * present, so the database is read only after a fresh start, an edit result or a restore.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IDataAccessCallback loadCallback = new IDataAccessCallback() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onCancelled() {
                // nothing to do here
            }

            @Override
            public void onFailure(IDataAccessError error) {
                // refresh the menu at least in the error case
                invalidateOptionsMenu();
                handleDataAccessError(error);
            }

            @Override
            public void onSuccess(Object parameter) {
                handleLoaded((Boolean)parameter);
            }

            private void handleLoaded(Boolean loaded) {
                // Fills in a missing category in memory only; nothing is saved here. Example:
                // categoryId 0 with defaultCategoryId 5 becomes 5, while categoryId 3 stays 3.
                if(null != sport) {
                    if(sport.getCategoryId()<1) {
                        if(defaultCategoryId>0) {
                            sport.setCategoryId(defaultCategoryId);
                        }
                    }
                }
                IDataAccessCallback callback = new IDataAccessCallback() {

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        // Menu invalidation and FAB show/hide touch views, so onSuccess is
                        // requested on the UI thread.
                        return true;
                    }

                    @Override
                    public void onCancelled() {
                        // nothing to do here
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        invalidateOptionsMenu();
                        handleDataAccessError(error);
                    }

                    @Override
                    public void onSuccess(Object parameter) {
                        refreshMenuAndFabs((Void) parameter);
                    }

                    private void refreshMenuAndFabs(Void parameter) {
                        invalidateOptionsMenu();
                        updateFabs(true);
                    }
                };
                // Hands the base class's pending work to executeWorkPackagesWaitingForData; its
                // completion callback then refreshes the menu and FABs with the feedback flag set
                // to true.
                executeWorkPackagesWaitingForData(callback);
            }
        };
        loadSport(loadCallback);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the ID and the refresh flag are saved; the sport itself is reloaded from the ID in
        // onResume.
        outState.putLong("sportId", this.sportId);
        outState.putBoolean("transferListRefreshFlag", refreshRequired);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Failures in the base restore are logged and swallowed, so the ID and the flag below are
        // still restored.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        }
        catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        this.sportId = savedInstanceState.getLong("sportId", -1L);
        // onRestoreInstanceState runs before onResume, so clearing the cache here makes the next
        // onResume reload the sport.
        sport = null;
        refreshRequired = savedInstanceState.getBoolean("transferListRefreshFlag", false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // check nav drawer first
        if (null != navDrawerToggle) {
            if (navDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        var id = item.getItemId();
        // Copy, delete and feedback can only be chosen when updateMenuItems has made them visible.
        if (id == R.id.copyButton) {
            copySport();
            return true;
        }
        if (id == R.id.deleteButton) {
            pressedDeleteButton();
            return true;
        }
        if (id == R.id.feedbackButton) {
            sendFeedback();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a click handler. It opens the editor through editLauncher
     * only for an editable sport while the activity is not finishing. Otherwise it does nothing,
     * and a null sport is also logged.
     */
    public void pressedEditButton(View ignored) {
        if (sport == null) {
            Log.e(LOG_TAG, "Sport for ID was null: " + sportId);
        }
        else {
            if (sport.isEditable() && !isFinishing()) {
                var intent = new Intent(this, EditSportActivity.class);
                intent.putExtra("extraSportId", this.sportId);
                editLauncher.launch(intent);
                cancelSnackbar();
            }
        }
    }

    /**
     * Only asks for confirmation; the record is deleted in onClick once the positive answer
     * arrives. A non-editable sport is ignored silently.
     */
    private void pressedDeleteButton() {
        if (sport == null) {
            Log.e(LOG_TAG, "Sport for ID was null: " + sportId);
            return;
        }
        if (!sport.isEditable()) {
            return;
        }
        // The dialog text is the delete prompt, a line break and the sport's name.
        String message = getString(R.string.display_sport_text_delete) + lineSeparator + sport.getName();
        var args = new Bundle();
        args.putLong("callerKey", KEY_DELETE_DIALOG);
        args.putString("titleString", getString(R.string.display_button_delete));
        args.putString("messageString", message);
        final var dialog = new AlertYesNoDialogFragment();
        dialog.setArguments(args);
        try {
            // show can throw, for example when the fragment manager has already saved its state.
            // The failure is logged and no dialog appears.
            dialog.show(getSupportFragmentManager(), Long.toString(KEY_DELETE_DIALOG));
        }
        catch (RuntimeException e) {
            Log.e(LOG_TAG, "Display of dialog failed", e);
        }
    }
    /**
     * Fills the sport cache and then calls callback.onSuccess(Boolean.FALSE). With a cached sport,
     * the callback runs at once on the calling thread; otherwise the sport is fetched and the
     * callback runs after the fetch. The Boolean is FALSE in both cases, so it does not tell the
     * caller whether the database was read.
     */
    public void loadSport(IDataAccessCallback callback) {
        if (this.sport == null) {
            IDataAccessCallback getSportCallback = new IDataAccessCallback() {

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Passes the caller's threading choice through, so onSuccess arrives on the
                    // thread the caller asked for.
                    return callback.callOnSuccessFromUiThread();
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }

                @Override
                public void onFailure(IDataAccessError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onSuccess(Object parameter) {
                    handleSport((Sport)parameter);
                }

                private void handleSport(Sport parameter) {
                    Sport sport = parameter;
                    // An ID with no record gets a placeholder sport with the
                    // display_unknown_food_name string as its name, an empty description and ID 0,
                    // so the screen still has something to show.
                    if (null == sport) {
                        // unknown sport - create artificial sport
                        DisplaySportActivity.this.sport = new Sport();
                        DisplaySportActivity.this.sport.setName(DisplaySportActivity.this.getString(R.string.display_unknown_food_name));
                        DisplaySportActivity.this.sport.setDescription("");
                        DisplaySportActivity.this.sport.setId(0, false);
                    } else {
                        DisplaySportActivity.this.sport = sport;
                    }
                    callback.onSuccess(Boolean.FALSE);
                }
            };
            getAppContext().getDataAccess().getSport(this, getSportCallback, sportId, true);
        } else {
            callback.onSuccess(Boolean.FALSE);
        }
    }

    /**
     * Visibility rules: copy is hidden in the WORLD edition and while the drawer is open; delete
     * also needs an editable sport; feedback shows only for non-editable sports with the drawer
     * closed. Example: editable sport, drawer closed, non-WORLD edition gives copy and delete
     * visible and feedback hidden. While sport is null, isEditable stays false, so feedback is
     * visible.
     */
    protected void updateMenuItems(Menu menu) {
        boolean isWorldEdition   = false;
        boolean isEditable       = false;
        if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            isWorldEdition = true;
        }
        if (sport != null) {
            isEditable = sport.isEditable();
        }
        boolean isNavDrawerOpen = isNavDrawerOpen();
        MenuItem copyItem       = menu.findItem(R.id.copyButton);
        if (copyItem != null) {
            copyItem.setVisible((!isNavDrawerOpen) && !isWorldEdition);
        }
        MenuItem deleteItem     = menu.findItem(R.id.deleteButton);
        if (deleteItem != null) {
            deleteItem.setVisible((isEditable) && (!isNavDrawerOpen) && !isWorldEdition);
        }
        MenuItem fbItem         = menu.findItem(R.id.feedbackButton);
        if (fbItem != null) {
            fbItem.setVisible((!isEditable) && (!isNavDrawerOpen));
        }
    }

    /**
     * Notifies listeners first, then sets the buttons. The edit FAB is shown only for an editable
     * sport outside the WORLD edition, and the save FAB is always hidden on this display screen.
     */
    public void updateFabs(boolean showFeedbackFab) {
        // notify listeners
        this.listeners.fireEvent(new Object[]{Boolean.valueOf(showFeedbackFab)});
        var isWorldEdition = CcnfEdition.WORLD.equals(getAppContext().getEdition());

        boolean isEditable = false;
        if (sport != null) {
            isEditable = sport.isEditable();
        }
        // edit FAB
        FloatingActionButton requestedFab = (FloatingActionButton) findViewById(R.id.fab_edit_sport);
        if (requestedFab != null) {
            if (isEditable && !isWorldEdition) {
                requestedFab.show();
            }
            else {
                requestedFab.hide();
            }
        }
        // save FAB
        requestedFab = (FloatingActionButton) findViewById(R.id.fab_save_sport);
        if (requestedFab != null) {
            requestedFab.hide();
        }
    }
    /**
     * Listeners stay registered until removed here or cleared in onDestroy.
     */
    public final void addListener(LoadingListener listener) {
        this.listeners.addListener(listener);
    }

    public final void removeListener(LoadingListener listener) {
        this.listeners.removeListener(listener);
    }
    @Override
    public long getDateForNextActivity() {
        return 0;
    }
    /**
     * Returns the cached sport, which is null before the first load and after any cache clear.
     */
    public Sport getSport2() {
        return this.sport;
    }
    public long getSportId() {
        return this.sportId;
    }

    /**
     * Resets the ID and the cache, then reads extraSportId. Missing extras or any ID <= 0 is
     * logged and finishes the activity, but onCreate still goes on to register the back handler.
     */
    protected void readIntentExtras() {
        sportId = -1L;
        sport = null;
        var extras = getIntent().getExtras();
        if (extras != null) {
            this.sportId = extras.getLong("extraSportId", -1);
        }
        if (this.sportId <= 0) {
            Log.e(LOG_TAG, "Invalid sport ID from extras: " + sportId);
            finish();
        }
    }

    @Override
    public void onClick(long callerKey, DialogInterface dialog, int whichButton) {
        // Acts only on the positive answer to this screen's delete prompt while the ID is valid;
        // every other dialog answer goes to the base class.
        if ((callerKey == KEY_DELETE_DIALOG) && (DialogInterface.BUTTON_POSITIVE == whichButton) && (sportId > 0L)) {
            if (sport != null) {
                // Deletes by marking the record deleted and saving it with updateSport. It then
                // removes the sport's favorite if one exists, returns the delete and refresh flags
                // to the caller and finishes.
                sport.setDeleted(true);
                IDataAccessCallback updateSportCallback = new IDataAccessCallback() {

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }

                    @Override
                    public void onCancelled() {
                        // nothing to do.
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        handleDataAccessError(error);
                    }

                    @Override
                    public void onSuccess(Object parameter) {
                        handleUpdated((Void) parameter);
                    }

                    private void handleUpdated(Void parameter) {
                        IDataAccessCallback callbackExists = new IDataAccessCallback() {

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }

                            @Override
                            public void onCancelled() {
                                // nothing to do
                            }

                            @Override
                            public void onFailure(IDataAccessError error) {
                                handleDataAccessError(error);
                            }

                            @Override
                            public void onSuccess(Object parameter) {
                                handleExists((Boolean)parameter);
                            }

                            private void handleExists(Boolean parameter) {
                                // A null answer counts as no favorite.
                                boolean favoriteExists = ((parameter != null) && parameter.booleanValue());
                                IDataAccessCallback sportsFavoriteCallback = new IDataAccessCallback() {

                                    @Override
                                    public boolean callOnSuccessFromUiThread() {
                                        // The final step shows a Toast and finishes the activity,
                                        // so it asks for the UI thread.
                                        return true;
                                    }

                                    @Override
                                    public void onCancelled() {
                                        // nothing to do
                                    }

                                    @Override
                                    public void onFailure(IDataAccessError error) {
                                        handleDataAccessError(error);
                                    }

                                    @Override
                                    public void onSuccess(Object parameter) {
                                        handleDeleted((Void)parameter);
                                    }

                                    private void handleDeleted(Void _parameter) {
                                        DisplaySportActivity.this.sportId = -1L;
                                        DisplaySportActivity.this.sport = null;
                                        final Intent returnIntent = new Intent();
                                        returnIntent.putExtra("extraDelete", true);
                                        returnIntent.putExtra("extraListRefreshRequired", true);
                                        DisplaySportActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                                        // The toast is skipped if the activity is already
                                        // finishing, but finish is called either way.
                                        if (!DisplaySportActivity.this.isFinishing()) {
                                            Toast.makeText(DisplaySportActivity.this, R.string.display_sport_toast_delete, Toast.LENGTH_SHORT).show();
                                        }
                                        DisplaySportActivity.this.finish();
                                    }
                                };
                                if(favoriteExists) {
                                    getAppContext().getDataAccess().deleteSportsFavorite(DisplaySportActivity.this, sportsFavoriteCallback, sportId);
                                } else {
                                    // With no favorite to delete, handleDeleted still runs on the
                                    // main thread, directly or posted through a main-looper
                                    // Handler, the same way as in the copy chain.
                                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                        sportsFavoriteCallback.onSuccess(null);
                                    } else {
                                        new Handler(Looper.getMainLooper()).post(() ->
                                            sportsFavoriteCallback.onSuccess(null));
                                    }
                                }
                            }
                        };
                        // sportId is still valid here because it is reset only in handleDeleted,
                        // at the end of the chain.
                        getAppContext().getDataAccess().existsSportsFavorite(DisplaySportActivity.this, callbackExists, DisplaySportActivity.this.sportId);
                    }
                };
                this.getAppContext().getDataAccess().updateSport(this, updateSportCallback, sport);
            } else {
                Log.e(LOG_TAG, "Sport is null.");
            }
        } else {
            super.onClick(callerKey, dialog, whichButton);
        }
    }
}
