/*
 * Shows one food in a tabbed ViewPager and lets the user edit or delete it when it is
 * user-defined. onCreate reads the food id from the intent and builds pages from
 * createPagerAdapter, with one action bar tab per page. Once a database exists it calls the
 * onFoodLoaded hook; subclasses override the layout, title, adapter and that hook. The food and
 * its portion list are loaded lazily by initFoodForId and reset whenever the id is set again.
 * Pages and helpers observe changes through RefreshListeners, which notifyRefreshListeners runs
 * after loading and after database changes.
 */
package org.calnenia.ccnf.app.gui.datadisplay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dialog.DialogButtonListener;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.dataedit.EditFoodActivity2;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.util.AbstractDbAccessingActivity;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.io.model.ConcludedDay;
import org.calnenia.ccnf.app.io.model.Food;
import org.holoeverywhere.widget.Toast;

public class DisplayFoodActivity2 extends AbstractDbAccessingActivity implements TabListener,
        DialogButtonListener {
    /**
     * Separates the delete question from the food name in the confirmation message.
     */
    protected static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Null until initFoodForId runs with a database, and reset to null on restore and after a
     * delete.
     */
    public Food food;
    /**
     * -1 means no food; a value of 0 or below makes initFoodIdFromExtras finish the activity.
     */
    public long foodId;
    /**
     * Portions of the food, filled together with food.
     */
    public final List foodEntries;
    /**
     * Listeners run by notifyRefreshListeners; an equal listener is kept only once.
     */
    private final List refreshListeners;
    protected ViewPager pager;

    public DisplayFoodActivity2() {
        super();
        this.foodId = -1L;
        this.foodEntries = new ArrayList();
        this.refreshListeners = new ArrayList();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getLayoutResId());
        final ActionBar ab = this.getSupportActionBar();
        this.configureActionBar(ab);
        int currentTabIndex = 0;
        this.pager = ((ViewPager) this.findViewById(R.id.pager));
        if (this.pager != null) {
            final FragmentPagerAdapter adapter = this.createPagerAdapter();
            this.pager.setAdapter(adapter);
            // Swipes go through TabSyncPageChangeListener and tab clicks through onTabSelected,
            // which keeps tabs and pages in step.
            this.pager.setOnPageChangeListener(new TabSyncPageChangeListener(this, ab));
            for (int i = 0; i < adapter.getCount(); ++i) {
                final Tab tab = ab.newTab();
                tab.setText(adapter.getPageTitle(i));
                tab.setTabListener(this);
                ab.addTab(tab);
            }
            final Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                final int index = extras.getInt("extraIndex", -1);
                // Only a positive extraIndex picks a tab; a missing index (-1), 0 and other
                // negatives all open the first page.
                currentTabIndex = ((index > 0) ? index : 0);
            }
            this.pager.setCurrentItem(currentTabIndex);
        }
        // The result defaults to RESULT_OK with an empty intent. onConfirmDialog replaces it with
        // one carrying extraDelete after a delete.
        this.setResult(RESULT_OK, new Intent());
        this.initFoodIdFromExtras();
        if (this.getDatabase() != null) {
            // Without a database the hook runs later, from onDatabaseChanged.
            this.onFoodLoaded();
        }
    }

    protected int getLayoutResId() {
        return R.layout.viewpager;
    }

    protected void configureActionBar(final ActionBar ab) {
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setTitle(this.getTitleResId());
        ab.setHomeButtonEnabled(true);
    }

    protected FragmentPagerAdapter createPagerAdapter() {
        return new FoodPagerAdapter(this, this.getSupportFragmentManager());
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped so the list holds none past destruction.
        this.refreshListeners.clear();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putLong("foodId", this.foodId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the food and portions are cleared, so they are reloaded for the
            // restored id on next access.
            this.foodId = savedInstanceState.getLong("foodId", -1L);
            this.food = null;
            this.foodEntries.clear();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.display, menu);
        this.updateMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected void updateMenuItems(final Menu menu) {
        // Loads the food on demand so the menu can depend on it. Edit and delete show only for a
        // user-defined food, while add and save are always hidden on this screen.
        if ((this.getDatabase() != null) && (this.food == null)) {
            this.initFoodForId();
        }
        final boolean visible = (this.food == null) ? false : this.food.isUserDefined();
        final MenuItem addItem = menu.findItem(R.id.addButton);
        if (addItem != null) {
            addItem.setVisible(false);
        }
        final MenuItem saveItem = menu.findItem(R.id.saveButton);
        if (saveItem != null) {
            saveItem.setVisible(false);
        }
        final MenuItem editItem = menu.findItem(R.id.editButton);
        if (editItem != null) {
            editItem.setVisible(visible);
        }
        final MenuItem delItem = menu.findItem(R.id.deleteButton);
        if (delItem != null) {
            delItem.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.editButton:
            {
                if (this.getDatabase() != null) {
                    if (this.food == null) {
                        this.initFoodForId();
                    }
                    // Checks again after the lazy load: a null food is only logged, and a food
                    // that is not user-defined is ignored.
                    if (this.food == null) {
                        Log.e("DisplayFoodActivity2.pressedEditButton()",
                            "Food for ID was null: " + this.foodId);
                    } else if (this.food.isUserDefined()) {
                        final Intent intent =
                            new Intent(this, EditFoodActivity2.class);
                        intent.putExtra("extraFoodId", this.foodId);
                        // The request code is matched in onActivityResult.
                        this.startActivityForResult(intent, 20056);
                    }
                }
                break;
            }
            case R.id.deleteButton:
            {
                if (this.getDatabase() != null) {
                    if (this.food == null) {
                        this.initFoodForId();
                    }
                    if (this.food == null) {
                        Log.e("DisplayFoodActivity2.pressedDeleteButton()",
                            "Food for ID was null: " + this.foodId);
                    } else if (this.food.isUserDefined()) {
                        // The dialog arguments carry a caller key that onConfirmDialog checks, so
                        // only this delete request acts on the answer.
                        final String messageString =
                            this.getString(R.string.display_text_delete) + lineSeparator
                                + this.food.getName();
                        final Bundle params = new Bundle();
                        params.putLong("callerKey", 39868L);
                        params.putString("titleString",
                            this.getString(R.string.display_button_delete));
                        params.putString("messageString", messageString);
                        final AlertYesNoDialogFragment dialog = new AlertYesNoDialogFragment();
                        dialog.setArguments(params);
                        try {
                            dialog.show(this.getSupportFragmentManager());
                        } catch (IllegalStateException e) {
                            Log.e("DisplayFoodActivity2", "pressedDeleteButton()", e);
                        }
                    }
                }
                break;
            }
            case android.R.id.home:
            {
                this.startActivity(new Intent(this, MainActivity.class));
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20056 && resultCode == RESULT_OK) {
            // The edit screen reports whether it deleted the food. The matching listener acts on
            // the next refresh, not immediately.
            final boolean isDeleted = data.getBooleanExtra("extraDelete", false);
            if (isDeleted) {
                this.addRefreshListener(new FinishOnDeleteListener(this));
            } else {
                this.addRefreshListener(new RefreshOnEditListener(this));
            }
        }
    }

    @Override
    public void onConfirmDialog(final long callerKey, final DialogInterface dialog, final int button) {
        // -1 is DialogInterface.BUTTON_POSITIVE, so a delete happens only on a confirmed answer
        // for this caller key with a valid id.
        if (callerKey == 39868L && -1 == button && this.foodId > 0L) {
            final CcnfDatabase db = this.getDatabase();
            if (db != null) {
                // Removes the food, its consumptions, every concluded day whose food id matches,
                // and its favorite entry.
                db.deleteFood(this.foodId);
                db.deleteConsumptionsForFood(this.foodId);
                for (final ConcludedDay concludedDay : (List<ConcludedDay>) db.getConcludedDays()) {
                    if (this.foodId == concludedDay.getFoodId()) {
                        db.deleteConcludedDay(concludedDay.getId());
                    }
                }
                if (db.isFavorite(this.foodId)) {
                    db.removeFavorite(this.foodId);
                }
            }
            // The fields are reset so nothing refers to the deleted food before the activity
            // finishes.
            this.foodId = -1L;
            this.food = null;
            this.foodEntries.clear();
            final Intent returnIntent = new Intent();
            returnIntent.putExtra("extraDelete", true);
            this.setResult(RESULT_OK, returnIntent);
            // The toast is skipped if the activity is already finishing.
            if (!this.isFinishing()) {
                Toast.makeText(this, R.string.display_toast_delete, Toast.LENGTH_SHORT).show();
            }
            this.finish();
        }
    }

    @Override
    public void onTabSelected(final Tab tab, final FragmentTransaction ft) {
        this.pager.setCurrentItem(tab.getPosition());
        // Invalidating the menu re-runs updateMenuItems for the new tab, only on API level 11 and
        // above.
        if (Build.VERSION.SDK_INT >= 11) {
            this.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onTabUnselected(final Tab tab, final FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(final Tab tab, final FragmentTransaction ft) {
    }

    /**
     * On new data the subclass hook runs first, then every refresh listener.
     */
    @Override
    public final void onDatabaseChanged() {
        this.onFoodLoaded();
        this.notifyRefreshListeners();
    }

    /**
     * Rejects null, and a listener equal to one already registered is not added twice.
     */
    public final void addRefreshListener(final RefreshListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener was null");
        }

        if (!this.refreshListeners.contains(listener)) {
            this.refreshListeners.add(listener);
        }
    }

    public final void notifyRefreshListeners() {
        for (final Iterator i = this.refreshListeners.iterator(); i.hasNext();) {
            final RefreshListener listener = (RefreshListener) i.next();
            listener.onRefresh();
        }
    }

    protected int getTitleResId() {
        return R.string.display_title;
    }

    /**
     * Resets all food state and reads extraFoodId. An id of 0 or below is logged and finishes the
     * activity; otherwise listeners are told the food changed.
     */
    protected void initFoodIdFromExtras() {
        this.foodId = -1L;
        this.food = null;
        this.foodEntries.clear();
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.foodId = extras.getLong("extraFoodId", -1L);
        }
        if (this.foodId <= 0L) {
            Log.e("DisplayFoodActivity2.initFoodIdFromExtras()", "Invalid food ID from extras: "
                + this.foodId);
            this.finish();
        } else {
            this.notifyRefreshListeners();
        }
    }

    /**
     * Hook for subclasses, called from onCreate when a database exists and from onDatabaseChanged.
     */
    protected void onFoodLoaded() {
        // Override me :-)
    }

    /**
     * Does nothing while food is set. Otherwise, with a database, it reads the food; an id with no
     * stored food gets a placeholder Food named with the unknown-food text and id 0, so food is
     * non-null afterwards. Portions are then reloaded for foodId and listeners are notified.
     * Without a database only a warning is logged and food stays null.
     */
    public void initFoodForId() {
        if (this.food == null) {
            final CcnfDatabase db = this.getDatabase();
            if (db == null) {
                Log.w("DisplayFoodActivity2.initFoodForId()",
                    "Could not get food for ID because database is not initialized: " + this.foodId);
            } else {
                this.food = db.getFood(this.foodId);
                if (this.food == null) {
                    this.food = new Food();
                    this.food.setName(this.getString(R.string.display_unknown_food_name));
                    this.food.setId(0L);
                }
                this.foodEntries.clear();
                this.foodEntries.addAll(db.getPortions(this.foodId));
                this.notifyRefreshListeners();
            }
        }
    }

    public final long getFoodId() {
        return this.foodId;
    }

    public final Food getFood() {
        return this.food;
    }

    /**
     * Returns a new list each call, so callers adding to or removing from it do not change the
     * activity's list.
     */
    public final List getFoodEntries() {
        return new ArrayList(this.foodEntries);
    }

}
