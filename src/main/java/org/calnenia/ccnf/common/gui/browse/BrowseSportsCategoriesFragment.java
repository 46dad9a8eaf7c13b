/*
 * Reuses the category list fragment for sports categories, adding only a debug log on view
 * creation and setting no AdMob unit.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Shows the list of sports categories.
 */
public class BrowseSportsCategoriesFragment extends BrowseCategoriesFragment {

	@Override
	@Nullable
	protected String getAdMobUnitId() {
		return null;
	}

	/**
	 * Creates the list with all categories.
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater,
	        @Nullable final ViewGroup container, @Nullable final Bundle moreParams) {
		this.devLog("BrowseSportsCategoriesFragment", "onCreateView");
		return super.onCreateView(inflater, container, moreParams);
	}
	/**
	 * The empty body means top-level sports categories get no edition-specific exclusion or
	 * reordering, unlike in the food fragment.
	 */
	@Override
	protected void manipulateTopLevelCategories(@NonNull final List<Long> topLevelCategories) {
	    // deliberately not doing anything
	}

}
