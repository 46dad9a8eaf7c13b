/*
 * Supplies the sports category hierarchy to the shared category browsing screen, using its own
 * layout. There is no edition check, unlike on the food screen, so the callback gets the data
 * access result as it is.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.os.Bundle;

import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.Category;

/**
 * Shows a hierarchical list of sports categories.
 */
public class BrowseSportsCategoriesActivity extends
        AbstractBrowseCategoriesActivity {

    @Override
    protected int getActivityLayoutId() {
        return R.layout.browse_sports_categories_activity;
    }

    @Override
    protected void getAllCategories(final IDataAccessCallback<List<Category>> callback) {
        getAppContext().getDataAccess().getAllSportsCategories(this, callback);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        devLog("BrowseSportsCategoriesActivity", "onCreate");
    }

}
