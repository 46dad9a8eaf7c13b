/*
 * Lets the user browse foods by category, open favorites or user-defined foods, or search by text,
 * optionally in a picker mode. reloadList is the single place that fills the shared items list. It
 * reads the search field and parentCategoryId, queries CcnfDatabase, wraps results in BrowseItem
 * rows with favorite flags, and installs a new BrowseAdapter together with the special rows.
 * parentCategoryId is both the current category and a mode: 0 is the root, a positive id a
 * category, -2 favorites, and other negatives user-defined foods. onResume, the search action,
 * back, a returning child activity and database changes all end in reloadList.
 */
package org.calnenia.ccnf.app.gui.datadisplay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TableLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.ads.admob.AdLoader;
import org.calnenia.ccnf.app.context.AppContext;
import org.calnenia.ccnf.app.gui.caloriecounter.ListConsumptionsActivity;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.refcriteria.DisplayReferenceCriteriaRatingActivity;
import org.calnenia.ccnf.app.gui.util.AbstractDbAccessingListActivity;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.io.database.WhereClauseFactory;
import org.calnenia.ccnf.app.io.model.Category;
import org.calnenia.ccnf.app.io.model.FavoriteEntry;
import org.calnenia.ccnf.app.io.model.Food;
import org.calnenia.ccnf.app.io.model.ProductId;
import org.holoeverywhere.widget.EditText;

public class BrowseDatabaseActivity extends AbstractDbAccessingListActivity {
    /**
     * Set from the extraPickerMode extra and saved state; in this class it hides the summary menu
     * item.
     */
    boolean pickerMode;
    /**
     * Doubles as a mode code; the values are handled in reloadList.
     */
    long parentCategoryId;
    BrowseItem gotoParentItem;
    BrowseItem userDefinedFoodItem;
    private BrowseItem noDatabaseItem;
    private BrowseItem noItemFoundItem;
    BrowseItem favoritesItem;
    final List items;

    /**
     * Search key built once by WhereClauseFactory and reused for every category and search query
     * until onDestroy clears it. It is volatile, so a value written on one thread is seen by
     * others.
     */
    private volatile String cachedSearchKey;
    /**
     * Same caching, for the favorites query key.
     */
    private volatile String cachedFavoritesKey;

    /**
     * Static lock shared by all instances, serializing list rebuilds.
     */
    static final Object lock = new Object();

    public BrowseDatabaseActivity() {
        super();
        this.pickerMode = false;
        this.parentCategoryId = 0L;
        this.items = new ArrayList();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = this.getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            this.pickerMode = extras.getBoolean("extraPickerMode", false);
            // An intent may open the browser directly in a category. onRestoreInstanceState runs
            // later, and its saved value replaces this one.
            this.parentCategoryId = extras.getLong("extraCategoryId", 0L);
        }
        this.gotoParentItem =
            new BrowseItem(new TextItem(this
                .getString(R.string.browse_goto_parent_category)), false);
        this.userDefinedFoodItem =
            new BrowseItem(new TextItem(this.getString(R.string.browse_user_defined_food)), false);
        this.noDatabaseItem =
            new BrowseItem(new TextItem(this.getString(R.string.browse_no_database_access)), false);
        this.noItemFoundItem =
            new BrowseItem(new TextItem(this.getString(R.string.browse_no_item_found)), false);
        this.favoritesItem =
            new BrowseItem(new TextItem(this.getString(R.string.browse_favorites)), false);
        this.setContentView(R.layout.browse);
        final EditText searchEditText = (EditText) this.findViewById(R.id.searchEditText);
        // The editor action on the search field triggers the search through SearchActionListener.
        searchEditText.setOnEditorActionListener(new SearchActionListener(this, (byte) 0));

        final ActionBar ab = this.getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setTitle(R.string.browse_title);
        ab.setHomeButtonEnabled(true);

        final AppContext ctx = (AppContext) this.getCcnfContext();
        // Hides the ad view for the listed product ids; onResume still loads an ad into the view.
        if (ctx.hasProduct(this, ProductId.VINCENT, ProductId.JULES, ProductId.MIA, ProductId.BUTCH,
                ProductId.KOONS)) {
            final View adView = this.findViewById(R.id.adView);
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.reloadList();
        final View adView = this.findViewById(R.id.adView);
        if (adView != null) {
            AdLoader.getInstance().loadAd(this, (AdView) adView);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putLong("parentCategoryId", this.parentCategoryId);
        outState.putBoolean("pickerMode", this.pickerMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.parentCategoryId = savedInstanceState.getLong("parentCategoryId", 0L);
            this.pickerMode = savedInstanceState.getBoolean("pickerMode", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.browse, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.summaryButton);
        if (menuItem != null) {
            // The summary button is hidden in picker mode.
            menuItem.setVisible(!this.pickerMode);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Dropping the cached keys means a new instance builds them again.
        this.cachedSearchKey = null;
        this.cachedFavoritesKey = null;
        final AdView adView = (AdView) this.findViewById(R.id.adView);
        if (adView != null) {
            final TableLayout ll = (TableLayout) this.findViewById(R.id.mainLayout);
            if (ll != null) {
                ll.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    final void reloadList() {
        synchronized (lock) {
            this.items.clear();
            final CcnfDatabase db = this.getDatabase();
            if (db == null) {
                this.items.add(this.noDatabaseItem);
            } else {
                final EditText searchEditText = (EditText) this.findViewById(R.id.searchEditText);
                final String searchString = searchEditText.getText().toString();
                final String searchStringTrimmed = searchString.trim();
                // When the field has leading or trailing blanks, it is rewritten to the trimmed
                // text, so the query and what is shown match.
                if (searchStringTrimmed.length() != searchString.length()) {
                    searchEditText.setText("");
                    searchEditText.append(searchStringTrimmed);
                }
                // An empty search shows the current level; a non-empty one searches all foods.
                if (searchStringTrimmed.length() <= 0) {
                    if (this.parentCategoryId >= 0L) {
                        // At the root the favorites entry comes first. Inside a category a
                        // go-to-parent row labelled with the category name comes first instead.
                        if (this.parentCategoryId == 0L) {
                            this.items.add(this.favoritesItem);
                        } else { // parentCategoryId > 0: show categories
                            this.updateGotoParentItem(db);
                            this.items.add(this.gotoParentItem);
                        }
                        // Each child category becomes a non-favorite row, and a null result counts
                        // as no children.
                        final List categories = db.getChildren(this.parentCategoryId);
                        final int count = (categories == null) ? 0 : categories.size();
                        final List categoryItems = new ArrayList(count);
                        if (categories != null) {
                            for (final Iterator i = categories.iterator(); i.hasNext();) {
                                final Category category = (Category) i.next();
                                categoryItems.add(new BrowseItem(category, false));
                            }
                        }
                        this.items.addAll(categoryItems);
                        // prepare() is called before the key is built, and only when no key is
                        // cached yet.
                        if (this.cachedSearchKey == null) {
                            WhereClauseFactory.prepare();
                            this.cachedSearchKey =
                                WhereClauseFactory.buildSearchKey(this,
                                    (AppContext) this.getCcnfContext());
                        }
                        // The foods of the category follow its subcategories, each flagged as
                        // favorite or not.
                        this.items.addAll(this.buildFavoriteItems(db.getFoodsInCategory(
                            this.parentCategoryId, this.cachedSearchKey)));
                        // At the root the user-defined foods entry closes the list, so the root
                        // reads: favorites, categories, foods, user-defined.
                        if (this.parentCategoryId == 0L) {
                            this.items.add(this.userDefinedFoodItem);
                        }
                    } else if (this.parentCategoryId == -2L) {
                        this.updateGotoParentItem(db);
                        this.items.add(this.gotoParentItem);
                        this.items.addAll(this.loadFavoriteItems());
                    } else { // parentCategoryId == -1: user defined foods
                        this.updateGotoParentItem(db);
                        this.items.add(this.gotoParentItem);
                        this.items.addAll(this.buildFavoriteItems(db.getUserDefinedFoods()));
                    }
                } else {
                    // A search always resets the level to the root. Clearing the search therefore
                    // returns to the top list, not to the category the search started from.
                    this.parentCategoryId = 0L;
                    if (this.cachedSearchKey == null) {
                        WhereClauseFactory.prepare();
                        this.cachedSearchKey =
                            WhereClauseFactory.buildSearchKey(this,
                                (AppContext) this.getCcnfContext());
                    }
                    this.items.addAll(this.buildFavoriteItems(db.searchFoods(searchStringTrimmed,
                        this.cachedSearchKey)));
                    // The list was cleared above, so empty here means the search gave no rows, and
                    // the no-item row is shown instead.
                    if (this.items.isEmpty()) {
                        this.items.add(this.noItemFoundItem);
                    }
                }
            }
            // A new adapter is set on every reload, with the special rows passed alongside the
            // items; db may be null here.
            this.setListAdapter(new BrowseAdapter(this, new ItemClickListener(this, (byte) 0), db,
                this.items, this.gotoParentItem, this.userDefinedFoodItem, this.noItemFoundItem,
                this.favoritesItem));
        }
    }

    /**
     * Rebuilds the go-to-parent row with a label naming the level being left: the category name
     * for a positive id, or the favorites or user-defined label for -2 and -1. When no name is
     * found, for example a missing category or another id, the plain go-to-parent text is used.
     * Otherwise the name is put into the long format string.
     */
    private void updateGotoParentItem(final CcnfDatabase db) {
        String itemText = null;
        if (this.parentCategoryId > 0L) {
            final Category category = db.getCategory(this.parentCategoryId);
            if (category != null) {
                itemText = category.getName();
            }
        } else if (this.parentCategoryId == -2L) {
            itemText = this.getString(R.string.browse_favorites);
        } else if (this.parentCategoryId == -1L) {
            itemText = this.getString(R.string.browse_user_defined_food);
        }
        if (itemText == null) {
            itemText = this.getString(R.string.browse_goto_parent_category);
        } else {
            itemText =
                String.format(this.getString(R.string.browse_goto_parent_category_long), itemText);
        }
        this.gotoParentItem = new BrowseItem(new TextItem(itemText), false);
    }

    /**
     * Pairs each food with the favorite flag at the same position from getFavoriteFlags. If the
     * two lists differ in length, the mismatch is logged and an empty list is returned; the result
     * is also empty for null foods or no database. For foods [a, b] and flags [true, false], the
     * result is row a marked favorite and row b not.
     */
    private List buildFavoriteItems(final List foods) {
        final int count = (foods == null) ? 0 : foods.size();
        final List result = new ArrayList(count);
        if (foods != null) {
            final CcnfDatabase db = this.getDatabase();
            if (db != null) {
                final List favorites = db.getFavoriteFlags(foods);
                if (favorites.size() != foods.size()) {
                    Log.e("BrowseDatabaseActivity.addFavoriteFlag(...)", "food list: "
                        + foods.size() + ", favorites: " + favorites.size());
                } else {
                    final Iterator foodIter = foods.iterator();
                    final Iterator isFavoriteIter = favorites.iterator();
                    while (foodIter.hasNext()) {
                        final Food food = (Food) foodIter.next();
                        final Boolean isFavorite = (Boolean) isFavoriteIter.next();
                        result.add(new BrowseItem(food, isFavorite.booleanValue()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects favorites into a TreeSet, so rows come out in BrowseItem's natural order and rows
     * that compare equal appear once. A favorite entry whose food id no longer resolves to a food
     * is removed from the database while loading, so stale favorites disappear on the next visit.
     */
    private Collection loadFavoriteItems() {
        final Set favorites = new TreeSet();
        final CcnfDatabase db = this.getDatabase();
        if (db != null) {
            if (this.cachedFavoritesKey == null) {
                WhereClauseFactory.prepare();
                this.cachedFavoritesKey =
                    WhereClauseFactory.buildFavoritesKey(this, (AppContext) this.getCcnfContext());
            }
            for (Iterator i = db.getFavoriteEntries(this.cachedFavoritesKey).iterator(); i
                .hasNext();) {
                final FavoriteEntry entry = (FavoriteEntry) i.next();
                final long foodId = entry.getFoodId();
                final Food food = db.getFood(foodId);
                if (food == null) {
                    db.removeFavorite(foodId);
                } else {
                    favorites.add(new BrowseItem(food, true));
                }
            }
        }
        return favorites;
    }

    /**
     * Click handler taking the clicked view. It hides the soft keyboard for the search field and
     * then reloads, which performs the search.
     */
    public void pressedSearchButton(final View view) {
        final EditText searchEditText = (EditText) this.findViewById(R.id.searchEditText);
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        this.reloadList();
    }

    @Override
    public void onBackPressed() {
        final CcnfDatabase db = this.getDatabase();
        if (db == null) {
            super.onBackPressed();
        } else {
            final EditText searchEditText = (EditText) this.findViewById(R.id.searchEditText);
            if (searchEditText.getText().toString().trim().length() > 0) {
                searchEditText.setText("");
                this.reloadList();
            } else if (this.parentCategoryId == 0L) {
                super.onBackPressed();
            } else {
                if (this.parentCategoryId < 0L) {
                    this.parentCategoryId = 0;
                } else {
                    final Category currentCategory = db.getCategory(this.parentCategoryId);
                    if (currentCategory == null) {
                        super.onBackPressed();
                        return;
                    }

                    this.parentCategoryId = currentCategory.getParentId();
                }
                this.reloadList();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads when a started activity returns RESULT_OK for this request code, so changes made
        // there show up.
        if (requestCode == 20151 && resultCode == RESULT_OK) {
            final CcnfDatabase db = this.getDatabase();
            if (db != null) {
                this.reloadList();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The three handled items return true; all others defer to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                this.startActivity(new Intent(this, MainActivity.class));
                break;
            }
            case R.id.listButton:
            {
                this.startActivity(new Intent(this, ListConsumptionsActivity.class));
                break;
            }
            case R.id.summaryButton:
            {
                this.startActivity(new Intent(this, DisplayReferenceCriteriaRatingActivity.class));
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
    public final void onDatabaseChanged() {
        final CcnfDatabase db = this.getDatabase();
        if (db != null) {
            // Registers for further change callbacks on the new database before reloading.
            db.registerListener(this);
        }
        this.reloadList();
    }

}
