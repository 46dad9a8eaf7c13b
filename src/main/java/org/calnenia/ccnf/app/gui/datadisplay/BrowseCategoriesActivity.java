/*
 * Shows one level of the category tree as a list, starting at id 0, and lets the user step back up
 * with the back key. reloadList rebuilds the shared items list under a class-wide lock from the
 * database's children of parentCategoryId and installs a fresh CategoryAdapter. onResume,
 * onBackPressed and onDatabaseChanged all end in reloadList. parentCategoryId survives recreation
 * through the saved instance state. The ad view is loaded on resume, hidden for the listed
 * products and torn down on destroy.
 */
package org.calnenia.ccnf.app.gui.datadisplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.ads.admob.AdLoader;
import org.calnenia.ccnf.app.context.AppContext;
import org.calnenia.ccnf.app.gui.main.MainActivity;
import org.calnenia.ccnf.app.gui.util.AbstractDbAccessingListActivity;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.io.model.Category;
import org.calnenia.ccnf.app.io.model.ListItem;
import org.calnenia.ccnf.app.io.model.ProductId;
import org.holoeverywhere.widget.LinearLayout;

public class BrowseCategoriesActivity extends AbstractDbAccessingListActivity {

    /**
     * Backing list for the adapter; it is cleared and refilled on every reload.
     */
    private final List items;
    private ListItem noDatabaseItem;
    /**
     * Passed to each new adapter alongside the items, and added as the first row whenever a level
     * above the root is shown.
     */
    ListItem gotoParentItem;
    /**
     * Id whose children are listed; at 0 no go-to-parent row is shown.
     */
    long parentCategoryId;

    /**
     * Static, so reloads from every instance of this activity are serialized against each other,
     * not only within one instance.
     */
    static final Object lock = new Object();

    public BrowseCategoriesActivity() {
        super();
        this.items = new ArrayList();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init instance fields
        this.gotoParentItem =
            new TextItem(this.getString(R.string.browse_goto_parent_category));
        this.noDatabaseItem =
            new TextItem(this.getString(R.string.browse_no_database_access));
        this.parentCategoryId = 0L;
        this.setContentView(R.layout.browse_categories);

        final ActionBar ab = this.getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setTitle(R.string.browse_categories_title);
        ab.setHomeButtonEnabled(true);

        final AppContext ctx = (AppContext) this.getCcnfContext();
        // The ad view is hidden when the context reports any of these product ids for this
        // activity; onResume still finds the view and asks AdLoader to load into it.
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
        // Only the level is saved; the rows are rebuilt from the database by the reload in
        // onResume, which runs after onRestoreInstanceState.
        outState.putLong("parentCategoryId", this.parentCategoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.parentCategoryId = savedInstanceState.getLong("parentCategoryId", 0L);
        }
    }

    @Override
    protected void onDestroy() {
        // The ad view is detached from mainLayout before its children are removed and it is
        // destroyed.
        final AdView adView = (AdView) this.findViewById(R.id.adView);
        if (adView != null) {
            final LinearLayout ll = (LinearLayout) this.findViewById(R.id.mainLayout);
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
            CcnfDatabase db = this.getDatabase();
            // Without a database the list holds just the no-database row.
            if (db == null) {
                this.items.add(this.noDatabaseItem);
            } else {
                if (this.parentCategoryId > 0L) {
                    this.items.add(this.gotoParentItem);
                }
                // For example, at id 5 the list is the go-to-parent row followed by the children
                // of category 5; at id 0 it is only the children of 0.
                this.items.addAll(db.getChildren(this.parentCategoryId));
            }
            this.setListAdapter(new CategoryAdapter(this, new CategoryClickListener(this, (byte) 0),
                this.items, this.gotoParentItem));
        }
    }

    @Override
    public void onBackPressed() {
        CcnfDatabase db = this.getDatabase();
        if (db == null) {
            super.onBackPressed();
        } else {
            // Back moves one level up by making the current category's parent id the new level. If
            // the database returns no category for the current id, the default back handling runs
            // instead.
            final Category currentCategory = db.getCategory(this.parentCategoryId);
            if (currentCategory == null) {
                super.onBackPressed();
            } else {
                this.parentCategoryId = currentCategory.getParentId();
                this.reloadList();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                // The home button always opens MainActivity and reports the item as handled.
                this.startActivity(new Intent(this, MainActivity.class));
                result = true;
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
            // Registers this activity with the new database before reloading, so later changes
            // also reach onDatabaseChanged.
            db.registerListener(this);
        }
        this.reloadList();
    }

}
