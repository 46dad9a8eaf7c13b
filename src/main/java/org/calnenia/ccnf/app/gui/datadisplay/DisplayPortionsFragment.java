/*
 * Shows a food's name in a list header and the food's portions as list rows, and passes a tapped
 * portion on to subclasses. onCreateView inflates the layout and header and caches the name view.
 * onActivityCreated registers the fragment with the hosting DisplayFoodActivity2.
 * onDatabaseChanged runs from onResume and as that registered listener; it reads the food and its
 * entries from the activity and builds a new PortionListAdapter. onDestroyView tears down the ad
 * and clears the cached views, so any later refresh returns early.
 */
package org.calnenia.ccnf.app.gui.datadisplay;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.List;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.common.ads.AdLoader;
import org.calnenia.ccnf.app.context.AppContext;
import org.calnenia.ccnf.app.io.model.Food;
import org.calnenia.ccnf.app.io.model.FoodPortion;
import org.calnenia.ccnf.app.io.model.NutrientIndex;
import org.calnenia.ccnf.app.io.model.ProductId;
import org.calnenia.ccnf.app.io.settings.EnergyUnit;
import org.calnenia.ccnf.app.io.settings.Preferences;
import org.calnenia.ccnf.app.io.settings.UnitSystem;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;

/**
 * This fragment displays the portion list of a food.
 * Subclasses handle the selection of a portion in onPortionSelected.
 */
public class DisplayPortionsFragment extends ListFragment implements DatabaseChangeListener {
    
    /**
     * Both units are read from preferences only in onCreateView, so a changed preference shows up
     * once the view is created again.
     */
    protected EnergyUnit energyUnit;
    protected UnitSystem settings;
    /**
     * A null rootView means no view exists; onDatabaseChanged checks it before touching any view.
     */
    protected View rootView;
    protected TextView nameTextView;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((DisplayFoodActivity2) getSupportActivity()).addRefreshListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        energyUnit = Preferences.getEnergyUnit(getSupportActivity());
        settings = Preferences.getUnitSystem(getSupportActivity());
        rootView = inflater.inflate(R.layout.display_portions_fragment, container, false);
        // The header is inflated without a parent, and addHeaderView then puts it at list position
        // 0, above the portion rows.
        View headerView = inflater.inflate(R.layout.display_portions_header, null);
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        // the header holds the name of the food
        listView.addHeaderView(headerView);
        nameTextView = (TextView) headerView.findViewById(R.id.nameEditText);
        
        // no ads when one of these products is present
        AppContext appContext = (AppContext) ((DisplayFoodActivity2) getSupportActivity()).getAppContext();
        // If the activity's AppContext reports any of the listed products, the ad container is set
        // to GONE; it stays in the layout.
        if (appContext.hasAnyProduct((DisplayFoodActivity2) getSupportActivity(), ProductId.VINCENT, ProductId.JULES,
                ProductId.MIA, ProductId.BUTCH, ProductId.KOONS)) {
            View adContainer = rootView.findViewById(R.id.adView);
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume makes the list show the current database and food, even if
        // they changed while the fragment was paused.
        onDatabaseChanged();
        // load ad
        View adContainer = rootView.findViewById(R.id.adView);
        if (adContainer != null) {
            AdLoader.getInstance().loadAd((DisplayFoodActivity2) getSupportActivity(), (AdView) adContainer);
        }
    }
    
    @Override
    public void onDestroyView() {
        // cleanup ad
        AdView ad = (AdView) getSupportActivity().findViewById(R.id.adView);
        if (ad != null) {
            LinearLayout mainView = (LinearLayout) rootView.findViewById(R.id.mainLayout);
            if (mainView != null) {
                mainView.removeView(ad);
            }
            ad.removeAllViews();
            ad.destroy();
        }
        super.onDestroyView();
        // Clearing these makes onDatabaseChanged return at once until onCreateView runs again.
        rootView = null;
        nameTextView = null;
    }
    
    @Override
    public void onListItemClick(ListView list, View item, int position, long id) {
        // do not handle header selections
        if (this.getListView().getItemAtPosition(position) instanceof FoodPortion) {
            onPortionSelected((FoodPortion) this.getListView().getItemAtPosition(position));
        }
    }
    
    /**
     * Receives the tapped portion; it does nothing here, and subclasses override it to act on the
     * selection.
     */
    protected void onPortionSelected(final FoodPortion portion) {
        // hook for subclasses
    }
    
    @Override
    public final void onDatabaseChanged() {
        
        if (rootView == null) {
            // not ready to be shown yet
            return;
        }
        if (((DisplayFoodActivity2) getSupportActivity()).getDatabase() == null) {
            // can't show values yet because we have no database
            return;
        }
        // The food is read again after initFoodForId, because loading by id may still leave it
        // null.
        if (((DisplayFoodActivity2) getSupportActivity()).getFood() == null) {
            // no food loaded yet
            ((DisplayFoodActivity2) getSupportActivity()).initFoodForId();
        }        
        Food food = ((DisplayFoodActivity2) getSupportActivity()).getFood();
        if (food == null) {
            Log.e("DisplayPortionsFragment.displayFood()",
                    "Food for ID was null: " + ((DisplayFoodActivity2) getSupportActivity()).getFoodId());
            return;
        }

        TextView textView = nameTextView;
        String name = food.getName();
        // A missing name view or food name throws, whereas a missing database or food only makes
        // the method return.
        if (textView == null) {
            throw new IllegalArgumentException("textView was null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name was null");
        }
        textView.setText(name);

        // Each refresh replaces the old adapter. The new one gets the rows from getFoodItems, the
        // food's amount basis and energy value, and the cached units.
        PortionListAdapter adapter = new PortionListAdapter((DisplayFoodActivity2) getSupportActivity(), getFoodItems(), food.getAmountBasis(),
                settings, energyUnit, food.getValue(NutrientIndex.INDEX_ENERGY));
        this.setListAdapter(adapter);
        
        // update menu (if it's ready already)
        getSupportActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Supplies the list rows, by default the activity's food entries; subclasses may return
     * another list. Taps act only on elements that are FoodPortion.
     */
    protected List getFoodItems() {
        return ((DisplayFoodActivity2) getSupportActivity()).getFoodEntries();
    }

}
