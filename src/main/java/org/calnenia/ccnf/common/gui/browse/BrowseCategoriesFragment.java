/*
 * Shows the category tree as a flat RecyclerView in depth-first order, filtered by the activity's
 * search field. The fragment registers itself as the activity's update listener in onResume and
 * clears that in onStop. updateList reads the search text and asks the activity for all
 * categories. On success it matches by keyword, adds the ancestors of matches, prunes parents that
 * have no matching children and walks down from the top-level categories.
 * manipulateTopLevelCategories lets editions and subclasses drop or reorder top-level entries
 * before the walk, and the scroll position is saved and restored on request.
 */
package org.calnenia.ccnf.common.gui.browse;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import ads.HouseAdConfig;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.widget.DividerItemDecoration;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.INameProvider;

@SuppressWarnings("WeakerAccess")
public class BrowseCategoriesFragment
        extends AbstractCalneNiaFragment
        implements AbstractBrowseCategoriesActivity.IUpdateListListener {
    /**
     * Key for scroll index.
     */
    private static final String KEY_SCROLL_INDEX = "scrollIndex";
    /**
     * Element in the list that signals a data access error.
     */
    @Nullable
    private INameProvider dataAccessErrorItem;
    /**
     * List items.
     */
    @NonNull
    private final List<INameProvider> items = new ArrayList<>();
    /**
     * Lock object for synchronizing GUI update access.
     */
    private static final Object SYNC = new Object();
    /**
     * The list index to be used to restore the scrolling position.
     */
    private int lastListIndex;
    /**
     * Category ID of the category that contains "Fast-Food"-related categories.
     * This category will be sorted at the bottom in all editions except the
     * purine edition.
     */
    private static final Long CATEGORY_ID_FAST_FOOD_FULL_WORLD = 84L;
    /**
     * Category ID of the category that contains dummy food entries in the
     * purine edition. This category will be excluded.
     */
    static final Long CATEGORY_ID_DUMMIES_PURINE = 301L;

    /**
     * Returns null so no AdMob unit is configured for this screen; supportsAds below also returns
     * false.
     */
    @Nullable
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * Passes the hosting activity, which is null when the fragment is not attached.
     */
    @Nullable
    @Override
    protected HouseAdConfig getImageViewForHouseAdConfig() {
        return new InHouseAdConfig(getBrowseCategoriesActivity());
    }

    /**
     * Manipulates the top level categories list elements.
     *
     * @param topLevelCategories
     *            The {@link List} that will be shown.
     */
    protected void manipulateTopLevelCategories(@NonNull final List<Long> topLevelCategories) {
        // exclude or re-order categories depending on the edition
        final AbstractBrowseCategoriesActivity browseCategoriesActivity = this.getBrowseCategoriesActivity();
        // Does nothing when the activity is gone or finishing, since the edition is read from its
        // app context.
        if ((browseCategoriesActivity != null) && !browseCategoriesActivity.isFinishing()) {
            final boolean purineEdition = CcnfEdition.PURINE
                    .equals(browseCategoriesActivity
                            .getAppContext()
                            .getEdition());
            // Purine edition: dropping the dummy category 301 from the top level means the
            // depth-first walk in updateList never visits it or anything below it.
            if (purineEdition && topLevelCategories.contains(CATEGORY_ID_DUMMIES_PURINE)) {
                // exclude category with dummy entries for purine edition
                topLevelCategories.remove(CATEGORY_ID_DUMMIES_PURINE);
            }
            // Other editions: category 84 moves to the end, e.g. [84, 12, 30] becomes [12, 30,
            // 84]. The boxed Long constant makes remove work by value, not by index.
            if (!purineEdition && topLevelCategories.contains(CATEGORY_ID_FAST_FOOD_FULL_WORLD)) {
                // bring "Fast-Food" category to the bottom
                topLevelCategories.remove(CATEGORY_ID_FAST_FOOD_FULL_WORLD);
                topLevelCategories.add(CATEGORY_ID_FAST_FOOD_FULL_WORLD);
            }
        }
    }

    /**
     * Creates the list with all categories.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        final AbstractBrowseCategoriesActivity activity = getBrowseCategoriesActivity();

        // Without a live activity no view is created and nothing below is set up.
        if ((activity == null) || activity.isFinishing()) {
            return null;
        }
        this.devLog("BrowseCategoriesFragment", "onCreateView");

        // The saved first-visible index is applied only when updateList is called with
        // scrollToLastKnownPosition set to true.
        if (savedInstanceState != null) {
            this.lastListIndex = savedInstanceState.getInt(KEY_SCROLL_INDEX, 0);
        }

        final View v = inflater.inflate(R.layout.browse_categories_fragment, container, false);
        setFragmentView(v);

        final RecyclerView list = v.findViewById(android.R.id.list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        list.setLayoutManager(layoutManager);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(itemDecoration);
        // Starts with an empty adapter; the real items arrive when updateList replaces the
        // adapter.
        final List<INameProvider> emptyList = Collections.emptyList();
        list.setAdapter(new CategoryListAdapter2(activity, emptyList));

        // provoke keyboard disappearance when a list item is touched
        list.setOnTouchListener((view, event) -> {
            // Hides the keyboard on any touch of the list.
            KeyboardUtil.INSTANCE.hideKeyboard(activity, list);
            // return false to allow further processing of the event, e.g. by
            // clicking in the list view item
            return false;
        });

        // Created here while attached, because getString needs the fragment's context. onFailure
        // shows it as the only list item.
        this.dataAccessErrorItem = new FakeNameProvider(getString(R.string.browse_data_access_error));

        // Tied to the view lifecycle owner, so the menu provider is removed when this fragment's
        // view is destroyed and added again with each new view.
        activity.addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull final Menu menu, @NonNull final MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.browse_categories, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull final MenuItem menuItem) {
                if (activity.isFinishing()) {
                    return false;
                }
                // The search button is handed to the activity with a null view argument.
                if (menuItem.getItemId() == R.id.searchButton) {
                    activity.pressedSearchButton(null);
                    return true;
                }
                return false;
            }

            @Override
            public void onPrepareMenu(@NonNull final Menu menu) {
                if (activity.isFinishing()) {
                    return;
                }
                final MenuItem searchItem = menu.findItem(R.id.searchButton);
                if (searchItem != null) {
                    // Forces the search button to be visible.
                    searchItem.setVisible(true);
                }
                MenuProvider.super.onPrepareMenu(menu);
            }

        }, getViewLifecycleOwner());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        final AbstractBrowseCategoriesActivity activity = this.getBrowseCategoriesActivity();
        if (activity != null) {
            // The activity's listener points to this fragment only between onResume and onStop.
            activity.setUpdateListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        // scrolling position
        storeListScrollPosition();
        // The position must be read from the live RecyclerView before saving. It is 0 when no list
        // view is found.
        outState.putInt(KEY_SCROLL_INDEX, this.lastListIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        final AbstractBrowseCategoriesActivity activity = this.getBrowseCategoriesActivity();
        if (activity != null) {
            activity.setUpdateListener(null);
        }
        super.onStop();
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    /**
     * Updates the list of categories on the screen.
     */
    @Override
    public void updateList(final boolean scrollToLastKnownPosition) {
        // Does nothing when the activity is gone or finishing, or when it has no search field.
        final AbstractBrowseCategoriesActivity activity = getBrowseCategoriesActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final EditText searchEditText = activity.getSearchEditText();

        if (searchEditText != null) {
            final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
            // Lower-cased with the display locale, the same one used for category names below, so
            // matching ignores case.
            final String searchString = searchEditText.getText().
                    toString().
                    trim().
                    toLowerCase(locale);
            // A blank search gives null keywords, which means no filtering: every category counts
            // as a match.
            final String[] keywords = searchString.isEmpty() ? null : splitTextIntoWords(searchString);

            activity.getAllCategories(new IDataAccessCallback<List<Category>>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Asks for onSuccess on the UI thread because it touches the RecyclerView.
                    return true;
                }

                @Override
                public void onSuccess(@Nullable final List<Category> allCategories) {
                    // The result may arrive after the fragment is detached or the activity
                    // finishes; it is then dropped.
                    if (isDetached() || activity.isFinishing()) {
                        return;
                    }

                    if (allCategories == null) {
                        // A null list is treated as an error, so the error placeholder is shown.
                        onFailure(new UnknownDataAccessError());
                        return;
                    }

                    // let's start filtering
                    // find all matching elements (including parents of
                    // matches and all parents of these parents...)
                    final Map<Long, Category> categoriesById = new HashMap<>();
                    final List<Long> matchingCategoryIds = new ArrayList<>();
                    final Map<Long, List<Long>> childrenByParentId = new HashMap<>();

                    // One pass builds the ID index and the parent-to-children map, where key 0
                    // collects the top-level categories. It also builds the first match list. A
                    // name matches if it contains any keyword, e.g. keywords [apple, pie] match
                    // both "apple juice" and "cherry pie".
                    for (final Category cat : allCategories) {
                        categoriesById.put(cat.getId(), cat);
                        if (keywords != null) {
                            // we need to filter by search string
                            final String nameLower = cat.getName().toLowerCase(locale);
                            for (final String keyword : keywords) {
                                if (nameLower.contains(keyword)) {
                                    // matching element!
                                    matchingCategoryIds.add(cat.getId());
                                    break;
                                }
                            }
                        } else {
                            // no filtering
                            matchingCategoryIds.add(cat.getId());
                        }
                        childrenByParentId.
                                computeIfAbsent(cat.getParentId(), l -> new ArrayList<>()).
                                add(cat.getId());
                    }

                    // find parent elements, too... if we have a search string
                    if (keywords != null) {
                        // A copy is iterated so ancestors can be added to matchingCategoryIds
                        // during the loop. Each match walks up by parent ID until a parent is
                        // missing from the index, adding each ancestor once; e.g. a match "Apples"
                        // under "Fruit" adds "Fruit".
                        final List<Long> matches = new ArrayList<>(matchingCategoryIds);
                        for (final Long id : matches) {
                            Category current = categoriesById.get(id);

                            while (current != null) {
                                final Category parent = categoriesById.get(current.getParentId());
                                if ((parent != null) &&
                                        !matchingCategoryIds.contains(parent.getId())) {
                                    // add the parent of a matching element
                                    matchingCategoryIds.add(parent.getId());
                                }
                                current = parent;
                            }
                        }

                        // remove non-leaf matches none of whose direct
                        // children are matches
                        matches.clear();
                        // Pruning compares against the expanded set of matches plus ancestors. A
                        // category with children is removed when none of its direct children is in
                        // that set, even if its own name matched; a category without children is
                        // kept. For example, "fru" matches only "Fruit", whose child "Apples" does
                        // not match, so "Fruit" is removed and nothing is shown.
                        matches.addAll(matchingCategoryIds);
                        for (final Long id : matches) {
                            Category current = categoriesById.get(id);
                            while (current != null) {
                                final List<Long> children = childrenByParentId.get(id);
                                if (children != null && !children.isEmpty()) {
                                    boolean childMatches = false;
                                    for (final Long child : children) {
                                        if (matches.contains(child)) {
                                            childMatches = true;
                                            break;
                                        }
                                    }
                                    if (!childMatches) {
                                        matchingCategoryIds.remove(id);
                                    }
                                    break;
                                }
                                current = categoriesById.get(current.getParentId());
                            }
                        }
                    }

                    // then fill the list (depth-first), taking only matching
                    // elements into account

                    final List<Category> selectedCategories = new ArrayList<>();
                    // Children of parent ID 0 are the roots. This is the same list object stored
                    // in the map, and manipulateTopLevelCategories changes it in place.
                    final List<Long> topLevelCategories = childrenByParentId.get(0L);

                    if (topLevelCategories != null) {
                        // let the fragment do its voodoo to the list of
                        // top level categories
                        manipulateTopLevelCategories(topLevelCategories);

                        // "find" categories...
                        final List<Long> iteratedCategories = new ArrayList<>(topLevelCategories);

                        // Works like a stack: each matching node prepends its children, which
                        // gives depth-first pre-order. A non-matching node is skipped together
                        // with its whole subtree. E.g. roots [Fruit, Vegetables] with matches
                        // {Fruit, Apples}: Fruit is added and [Apples] prepended, giving [Apples,
                        // Vegetables]; Apples is added and Vegetables is skipped.
                        while (!iteratedCategories.isEmpty()) {
                            // this node is processed next
                            final Long next = iteratedCategories.remove(0);

                            if (matchingCategoryIds.contains(next)) {
                                final Category nonParentCategory = categoriesById.get(next);
                                if (nonParentCategory != null) {
                                    selectedCategories.add(nonParentCategory);
                                    // there might be children
                                    final List<Long> children = childrenByParentId.get(next);
                                    if (children != null) {
                                        // insert at beginning (depth-first)
                                        iteratedCategories.addAll(0, children);
                                    }
                                }
                            }
                        }
                    }

                    // The static lock is shared by every instance of this class and its
                    // subclasses. It serialises refilling items and swapping the adapter.
                    synchronized (SYNC) {
                        items.clear();
                        items.addAll(selectedCategories);

                        RecyclerView list = (RecyclerView) findViewById(android.R.id.list);

                        if (list != null) {
                            // A new adapter is set each time over the items list that was just
                            // refilled, instead of notifying the old adapter.
                            list.setAdapter(new CategoryListAdapter2(activity, items));

                            if (scrollToLastKnownPosition) {
                                // Done after the adapter is set, so the index is checked against
                                // the new item count.
                                restoreListScrollPosition();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull final IDataAccessError error) {
                    synchronized (SYNC) {
                        items.clear();
                        // The list shows only the error placeholder, and then the activity is told
                        // about the error.
                        items.add(dataAccessErrorItem);

                        final RecyclerView list = (RecyclerView) findViewById(android.R.id.list);

                        if (list != null) {
                            list.setAdapter(new CategoryListAdapter2(activity, items));
                        }
                    }
                    activity.handleDataAccessError(error);
                }

                @Override
                public void onCancelled() {
                }
            });
        }
    }

    /**
     * Splits a text into separate words by whitespace and other (e.g.
     * punctuation) characters.
     *
     * @param text the text to split
     * @return the split text
     */
    @NonNull
    private String[] splitTextIntoWords(@NonNull final String text) {
        // Splits on space and the listed punctuation, e.g. "apple-pie (raw)" gives [apple, pie,
        // raw]. Delimiters never appear in tokens, so the trim and the empty check only matter for
        // other whitespace such as tabs.
        final StringTokenizer tokenizer = new StringTokenizer(text, " /+-()[]{}.,;&");
        final List<String> words = new ArrayList<>(tokenizer.countTokens());

        while (tokenizer.hasMoreTokens()) {
            final String word = tokenizer.nextToken().trim();
            if (!word.isEmpty()) {
                words.add(word);
            }
        }

        final String[] result = new String[words.size()];
        words.toArray(result);

        return result;
    }

    /**
     * Stores the currently selected scrolling index (including index 0 when
     * list is empty).
     */
    private void storeListScrollPosition() {
        // Reset first, so a missing list or a non-linear layout manager stores 0.
        // findFirstVisibleItemPosition returns -1 for an empty list.
        this.lastListIndex = 0;
        final RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        if (list != null) {
            final RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                lastListIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }
        }
    }

    /**
     * Scrolls to the last known good list position.
     */
    private void restoreListScrollPosition() {
        final RecyclerView list = (RecyclerView) findViewById(android.R.id.list);
        if (list != null) {
            final RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
            final RecyclerView.Adapter<?> adapter = list.getAdapter();
            if (layoutManager != null && adapter != null) {
                final int adapterCount = adapter.getItemCount();
                // INVALID_POSITION is -1, the same value the layout manager reports when no item
                // is visible, so an empty list's saved index is ignored. An index at or beyond the
                // new item count is also ignored.
                if ((lastListIndex != android.widget.ListView.INVALID_POSITION) &&
                        (lastListIndex < adapterCount)) {
                    layoutManager.scrollToPosition(lastListIndex);
                }
            }
        }
    }

    /**
     * Returns the (parent) activity.
     *
     * @return The activity that is attached to this fragment.
     */
    @Nullable
    private AbstractBrowseCategoriesActivity getBrowseCategoriesActivity() {
        // The cast is unchecked: a host of another type throws ClassCastException, and the result
        // is null when detached.
        return (AbstractBrowseCategoriesActivity) getActivity();
    }

}
