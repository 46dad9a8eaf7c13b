/*
 * Turns the portion display list into an editing list that works with the hosting activity, which
 * is cast to FoodListener. A click on a real portion calls the host's onPortionChanged, and a
 * click on a fake entry calls onRefresh. After a normal load, the list may gain a fake "add
 * portion" entry or a hint that private foods have no portions, depending on edition, food ID and
 * host. onResume and onStop pass this fragment to the host through onFoodSelected and
 * onFoodChanged. onItemsSelected fills a given list with every adapter item.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import app.food.listener.FoodListener;

import app.ui.callbacks.ItemsListener;

import datetime.NutritionScreen;

import java.util.List;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.datadisplay.DisplayPortionsFragment;
import org.calnenia.ccnf.common.gui.datadisplay.PortionListAdapter;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Portion;

public class EditPortionsFragment extends DisplayPortionsFragment implements ItemsListener {

    private PortionListAdapter.FakeStringPortion fakeAddPortion;
    private PortionListAdapter.FakeStringPortion fakeNoPortions;

    /**
     * Returns null when the fragment is not attached, and every caller checks for that.
     */
    private FoodListener getPortionsHost() {
        return (FoodListener) getActivity();
    }

    @Override
    protected void onPortionSelected(final Portion portion) {
        final FoodListener portionsHost = getPortionsHost();
        if (portionsHost == null) {
            // if view was not attached yet, ignore any clicks on portions
            return;
        }
        // Both fake entries lead to onRefresh, including the no-portions hint.
        if (portion instanceof PortionListAdapter.FakeStringPortion) {
            // a fake entry was clicked, notify the host
            portionsHost.onRefresh();
        } else {
            // otherwise simply select the chosen portion
            portionsHost.onPortionChanged(portion);
        }
    }

    @Override
    protected List loadPortionList(final Food food, final boolean refresh) {
        final List list = super.loadPortionList(food, refresh);
        // Extra entries are added only on a normal load, when the host is not loading and the add
        // entry is not already in the list.
        if (!refresh) {
            final NutritionScreen host = getPortionsHost();
            if ((host != null) && (!host.isLoading()) && (!list.contains(this.fakeAddPortion))) {
                // Outside the world edition the add entry is always appended. In the world
                // edition, user-defined foods get the hint, and other foods get the add entry only
                // when the host is an EditFoodActivity2 with fewer than 10 nutrition rows. For
                // example, world edition, a predefined food and 12 rows: nothing is appended.
                if (!CcnfEdition.WORLD.equals(host.getAppContext().getEdition())) {
                    // if we did not just ask for a refresh, then append the "add portion" to the list
                    list.add(this.fakeAddPortion);
                } else if (IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(food.getId())) {
                    list.add(this.fakeNoPortions);
                } else if ((host.getNutritionRows().size() < 10) && (host instanceof EditFoodActivity2)) {
                    list.add(this.fakeAddPortion);
                }
            }
        }
        return list;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        devLog("EditPortionsFragment", "onCreateView");
        // The fake entries are created before super builds the view, so they already exist if the
        // list loads during view creation.
        this.fakeAddPortion = new PortionListAdapter.FakeStringPortion(this.getString(R.string.edit_addportion), R.drawable.add_actionbar);
        this.fakeNoPortions = new PortionListAdapter.FakeStringPortion(this.getString(R.string.edit_noportions4privatefoods), R.drawable.help_gray);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        final FoodListener portionsHost = getPortionsHost();
        if (portionsHost != null) {
            portionsHost.onFoodSelected(this);
        }
    }

    @Override
    public void onStop() {
        final FoodListener portionsHost = getPortionsHost();
        if (portionsHost != null) {
            portionsHost.onFoodChanged(this);
        }
        super.onStop();
    }

    @Override
    public void onItemsSelected(final List selectedItems) {
        final Adapter listAdapter = getListAdapter();
        if (listAdapter == null) {
            Log.e("EditPortionsFragment", "Unable to get list adapter!");
            return;
        }
        // The passed list is cleared and refilled with every adapter item cast to Portion, fake
        // entries included.
        selectedItems.clear();
        for (int i = 0, size = listAdapter.getCount(); i < size; i++) {
            selectedItems.add((Portion) listAdapter.getItem(i));
        }
    }
}
