/*
 * Extends the food display's portion list with an extra add entry for the food editing activity.
 * getFoodItems appends that entry to the superclass items. Selecting the entry asks
 * EditFoodActivity2 to add a portion, while selecting any other portion passes it to
 * addRefreshListener. transferGuiValues copies the listed portions back, leaving out the add
 * entry.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.List;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.datadisplay.AddPortionItem;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayPortionsFragment;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.FoodPortion;
import org.holoeverywhere.LayoutInflater;

/**
 * Fragment for displaying and editing the portions of a food item.
 */
public class EditPortionsFragment extends DisplayPortionsFragment implements FoodChangeListener {

    /**
     * Set in onCreateView; getFoodItems appends whatever this field holds at the moment it is
     * called.
     */
    private AddPortionItem addPortionItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((EditFoodActivity2) getSupportActivity()).addListener((FoodChangeListener) this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rv = super.onCreateView(inflater, container, savedInstanceState);
        // The entry's label comes from the activity's string resources.
        addPortionItem = new AddPortionItem(((EditFoodActivity2) getSupportActivity()).getString(R.string.edit_addportion));
        return rv;
    }

    @Override
    protected final List<FoodPortion> getFoodItems() {
        final List<FoodPortion> rv = super.getFoodItems();
        // The add entry always goes last, after the portions from the superclass.
        rv.add(addPortionItem);
        return rv;
    }

    @Override
    protected final void onPortionSelected(FoodPortion portion) {
        // The add entry is recognized by its type, not by position in the list.
        if (portion instanceof AddPortionItem) {
            ((EditFoodActivity2) getSupportActivity()).addPortion();
        } else {
            ((EditFoodActivity2) getSupportActivity()).addRefreshListener(portion);
        }

    }

    @Override
    public final void onFoodChanged(Food food) {
    }

    @Override
    public final void transferGuiValues(List<FoodPortion> portions) {
        // The caller's list is cleared first, so it ends up holding the adapter's items,
        // except the add entry. Without an adapter it stays empty.
        portions.clear();
        final ListAdapter adapter = getListAdapter();
        if (adapter == null) {
            Log.e("EditPortionsFragment.transferGuiValues(...)", "Unable to get list adapter!");
        } else {
            // Items are read straight from the adapter, so the caller gets the same portion
            // objects the list shows.
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                final Object item = adapter.getItem(i);
                if (!(item instanceof AddPortionItem)) {
                    portions.add((FoodPortion) item);
                }
            }
        }
    }

}
