/*
 * Tests the food database screen against own foods that the tests insert. ownFood gives each food
 * the next free id and 220 energy and waits for the insert. listed opens the screen with the
 * category and search text and enables the favourite, recently used, own-food and go-to-parent
 * entries. It polls the view model's items until the expected name shows up and returns every
 * listed name, so a test can also check that other foods are missing. The two tests cover search
 * and the special lists.
 */
package org.calnenia.ccnf.common.gui.browse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The food database screen of the started app on the user's own foods: search (also misspelled),
 * a category, the favourites, the recently used foods and the own (private) foods.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseDatabaseActivityTest {

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();
    /**
     * Inserts go through the data-access layer, the same path the app's screens use, rather than
     * through the database directly.
     */
    private final ICcnfDataAccess access = started.appContext.getDataAccess();

    private Food ownFood(final String name, final long categoryId) {
        final Food food = new Food();
        food.setId(started.db.getNextFreeFoodId(), true);
        food.setName(name);
        food.setCategoryId(categoryId);
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, 220.0);
        // StartedApp.call returns only after the insert's callback, so the food is stored before
        // any screen is opened.
        StartedApp.<Boolean>call(cb -> access.insertFood(null, cb, food, null, false));
        return food;
    }

    /** Opens the screen and returns the names of its list once the expected name is listed. */
    private List<String> listed(final long categoryId, final String searchText, final String expected) {
        final Intent intent = new Intent(started.app, BrowseDatabaseActivity.class)
                .putExtra("extraCategoryId", categoryId)
                .putExtra("extraSearchText", searchText)
                .putExtra("extraSupportsFavoriteItems", true)
                .putExtra("extraSupportsRecentlyUsedItems", true)
                .putExtra("extraSupportsUserDefinedItems", true)
                .putExtra("extraSupportsGotoParent", true);
        // The screen is opened again on every call, with a new activity for each list that is
        // checked.
        final BrowseDatabaseActivity activity = Robolectric.buildActivity(BrowseDatabaseActivity.class, intent).setup().get();
        final List<String> names = new ArrayList<>();
        try {
            StartedApp.waitFor(expected + " listed", () -> {
                // The list is rebuilt on each poll, so the names returned are the last ones seen
                // when the expected name appeared.
                names.clear();
                for (final NameProviderWithFavorite item : activity.viewModel.getItems().getValue()) {
                    names.add(item.getNameProvider().getName());
                }
                return names.contains(expected);
            });
        } catch (final AssertionError e) {
            // When the wait fails, the names listed at that moment are added to the message,
            // showing what was shown instead.
            throw new AssertionError(e.getMessage() + ", listed: " + names, e);
        }
        return names;
    }

    @Test
    public void searchFindsOwnFoodsAlsoMisspelled() {
        ownFood("Rye bread", 0L);
        ownFood("Apple juice", 0L);

        final List<String> found = listed(0L, "bread", "Rye bread");
        // Only foods matching "bread" should be listed, so the juice must be absent.
        assertFalse(found.contains("Apple juice"));
        // the fuzzy search adds the foods that sound alike
        assertTrue(listed(0L, "Rie bred", "Rye bread").contains("Rye bread"));
    }

    @Test
    public void categoryFavouritesRecentlyUsedAndOwnFoods() {
        // Category 7 with parent 0 and the name Bakery; the bread is filed under it, the other
        // foods under 0.
        started.db.insertCategory(new Category(7L, 0L, "Bakery", "", AmountType.GRAMS));
        ownFood("Rye bread", 7L);
        final Food juice = ownFood("Apple juice", 0L);
        final Food cheese = ownFood("Goat cheese", 0L);

        // Opening category 7 must list its bread and not the juice, which sits in category 0.
        assertFalse(listed(7L, "", "Rye bread").contains("Apple juice"));

        final Favorite favorite = new Favorite();
        favorite.setId(juice.getId());
        StartedApp.<Boolean>call(cb -> access.insertFoodFavorite(null, cb, favorite, true));
        // After the juice is marked as a favourite, the list opened with -2 is expected to hold it
        // and not the bread.
        assertFalse(listed(-2L, "", "Apple juice").contains("Rye bread"));

        // Noon of today: the start of the day plus 12 × 3,600,000 ms = 43,200,000 ms.
        final DateNoMilliseconds noon = new DateNoMilliseconds(new DateNoTime().getTime() + 12 * 3600_000L);
        StartedApp.<Long>call(cb -> access.insertConsumption(null, cb, new Consumption(60.0, cheese.getId(), noon, noon)));
        // The cheese now has a consumption, so the list opened with -3 is expected to hold it but
        // not the juice, which was never eaten.
        assertFalse(listed(-3L, "", "Goat cheese").contains("Apple juice"));

        final List<String> own = listed(-4L, "", "Rye bread");
        // The list opened with -4 must hold all three own foods, wherever each one is filed.
        assertTrue(own.contains("Apple juice") && own.contains("Goat cheese"));
        // the root leads to them
        assertTrue(listed(0L, "", "Own foods").containsAll(List.of("Favorites", "Recently used")));
    }
}
