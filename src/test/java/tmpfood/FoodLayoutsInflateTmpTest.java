package tmpfood;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.calnenia.ccnf.common.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoodLayoutsInflateTmpTest {
    @Test
    public void inflate() {
        final Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Calories_Material);
        final LayoutInflater li = LayoutInflater.from(c);
        final int[] ids = { R.layout.display_food_fragment, R.layout.edit_food_fragment, R.layout.add_food_basic_values_fragment,
                R.layout.add_food_more_basic_values_fragment, R.layout.add_food_minerals_fragment, R.layout.add_food_vitamins_fragment,
                R.layout.add_food_basic_data_fragment, R.layout.add_food_matches_fragment, R.layout.add_food_servings_fragment,
                R.layout.add_ingredient_fragment, R.layout.browse_database_fragment, R.layout.browse_categories_fragment,
                R.layout.browse_categories_row, R.layout.browse_database_list_header, R.layout.browse_row,
                R.layout.display_portions_fragment, R.layout.display_portions_header, R.layout.display_portions_row,
                R.layout.add_recipe_fragment, R.layout.add_recipe_list_header, R.layout.add_recipe_row, R.layout.edit_portion_fragment,
                R.layout.activity_live_barcode, R.layout.trigger_transfer_activity, R.layout.receive_recipe_activity,
                R.layout.add_food_activity3, R.layout.local_transfer_qrcode_activity, R.layout.browse_actionbar_search };
        for (int id : ids) {
            final View v = li.inflate(id, new FrameLayout(c), false);
            System.out.println("inflated " + c.getResources().getResourceEntryName(id) + " -> " + v.getClass().getSimpleName());
        }
        for (int id : new int[] { R.menu.browse, R.menu.browse_categories, R.menu.display, R.menu.add_food, R.menu.edit_portion,
                R.menu.edit_recipe, R.menu.recipe, R.menu.ingredient, R.xml.add_ingredient_prefs }) {
            c.getResources().getXml(id);
        }
        System.out.println(c.getResources().getStringArray(R.array.sodiumOrSalt)[1]);
    }
}
