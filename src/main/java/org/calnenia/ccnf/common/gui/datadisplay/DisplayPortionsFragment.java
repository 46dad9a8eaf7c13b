/*
 * Shows the portion rows of the food that its host activity loads, in a list whose header holds
 * the food name, and shows or hides the edit and save buttons. onCreateView reads the energy unit
 * and unit system from the preferences and adds the header view. onResume registers the fragment
 * with the host as loading, state and preference listener, and onStop removes it again.
 * onLoadingChanged asks the host for data and, on success, builds a new PortionListAdapter from
 * the Food and the stored units. A change to either unit preference reads the units again and
 * reloads, keeping the scroll position.
 */
package org.calnenia.ccnf.common.gui.datadisplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import datetime.LoadingListener;
import datetime.NutritionScreen;
import datetime.StateListener;

import java.util.ArrayList;
import java.util.List;

import ads.HouseAdConfig;

import org.calnenia.android.common.app.AbstractCalneNiaListFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.InHouseAdConfig;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

public class DisplayPortionsFragment extends AbstractCalneNiaListFragment implements LoadingListener, StateListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stored in onCreateView and read again in onSharedPreferenceChanged; every adapter built in
     * bindFood takes the values held at that moment.
     */
    protected EnergyUnit energyUnit;
    protected UnitSystem unitSystem;

    /**
     * Header name field, set in onCreateView; until then it is null, and setTextNonNull would
     * throw for it.
     */
    protected TextView foodNameView;

    /**
     * Static entry point that lets the anonymous data callback in onLoadingChanged set the name
     * through the private setTextNonNull.
     */
    static void setFoodNameText(final DisplayPortionsFragment displayPortionsFragment, final TextView textView, final String foodName) {
        displayPortionsFragment.setTextNonNull(textView, foodName);
    }

    /**
     * Null view or text fails at once with IllegalArgumentException instead of a later
     * NullPointerException; a null food name gives the message "name was null".
     */
    private final void setTextNonNull(final TextView textView, final String text) {
        if (textView == null) {
            throw new IllegalArgumentException("textView was null");
        }
        if (text == null) {
            throw new IllegalArgumentException("name was null");
        }
        textView.setText(text);
    }

    /**
     * Returns the hosting activity as nutrition screen.
     *
     * @return screen associated with this portion list
     */
    private NutritionScreen getPortionHost() {
        // Returns null when the fragment is detached, since casting null succeeds; a host that is
        // not a NutritionScreen throws ClassCastException.
        return (NutritionScreen) this.getActivity();
    }

    /**
     * Returns the layout of this fragment.
     *
     * @return resource id of layout
     */
    private int getLayoutResId() {
        return R.layout.display_portions_fragment;
    }

    /*
     * (non-Javadoc)
     * @see datetime.StateListener#onStateChanged(boolean, boolean)
     */
    @Override
    public void onStateChanged(final boolean canEditFood, final boolean canSaveFood) {
        // With no fragment view stored, for example when onCreateView returned null, there are no
        // buttons to toggle.
        final View view = this.getFragmentView();
        if (view == null) {
            return;
        }
        // Each button is looked up and null-checked on its own, so a layout that lacks one of them
        // still works.
        final FloatingActionButton editFab = view.findViewById(R.id.fab_edit_food2);
        if (editFab != null) {
            if (canEditFood) {
                editFab.show();
            } else {
                editFab.hide();
            }
        }
        final FloatingActionButton saveFab = view.findViewById(R.id.fab_save_food2);
        if (saveFab != null) {
            if (canSaveFood) {
                saveFab.show();
            } else {
                saveFab.hide();
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see datetime.LoadingListener#onLoadingChanged(boolean)
     */
    @Override
    public final void onLoadingChanged(final boolean preserveScrollPosition) {
        if (this.getFragmentView() == null) {
            return;
        }
        final NutritionScreen portionHost = this.getPortionHost();
        if (portionHost == null || portionHost.isFinishing()) {
            return;
        }
        // The edition is read once, before loading. It yields two adapter flags: !isWorld, and
        // isWorld && !virtualFromRecipe. For the world edition with a food built from a recipe
        // both are false; in any other edition they are true, false.
        final boolean isWorld = CcnfEdition.WORLD.equals(portionHost.getAppContext().getEdition());
        portionHost.loadData(new IDataAccessCallback() {

            /*
             * (non-Javadoc)
             * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#callOnSuccessFromUiThread()
             */
            @Override
            public boolean callOnSuccessFromUiThread() {
                // Returning true asks for onSuccess on the UI thread, which bindFood needs because
                // it changes views and the list adapter.
                return true;
            }

            /*
             * (non-Javadoc)
             * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#onCancelled()
             */
            @Override
            public void onCancelled() {
                // no need to do something at the moment
            }

            /*
             * (non-Javadoc)
             * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#onFailure(org.calnenia.android.common.dataaccess.error.IDataAccessError)
             */
            @Override
            public void onFailure(final IDataAccessError error) {
                // Error handling is left to the host activity.
                portionHost.handleDataAccessError(error);
            }

            /*
             * (non-Javadoc)
             * @see org.calnenia.android.common.dataaccess.IDataAccessCallback#onSuccess(java.lang.Object)
             */
            @Override
            public void onSuccess(final Object result) {
                // A non-null result that is not a Food would throw ClassCastException here.
                this.bindFood((Food) result);
            }

            /**
             * Binds the given food to the portions table.
             *
             * @param food
             *            food to bind to the table - <code>null</code> causes nothing but logging of an error
             */
            private void bindFood(final Food food) {
                // Checked again at callback time, because the finishing state checked before
                // loadData may have changed by the time the result arrives.
                if (portionHost.isFinishing()) {
                    // Don't do anything when the activity is already finishing
                    return;
                }
                if (food == null) {
                    Log.e("DisplayPortionsFragment", "Food was null."); //$NON-NLS-1$
                    return;
                }
                // load name
                DisplayPortionsFragment.setFoodNameText(DisplayPortionsFragment.this, DisplayPortionsFragment.this.foodNameView, food.getName());

                // load data in list
                final boolean virtualFromRecipe = food.isVirtualFromRecipe();
                // A new adapter replaces the old one on each load. The portion rows come from
                // loadPortionList, and the host must also be a FragmentActivity for this cast.
                DisplayPortionsFragment.this.setListAdapter(new PortionListAdapter((FragmentActivity) portionHost,
                                                                DisplayPortionsFragment.this.loadPortionList(food, virtualFromRecipe), food.getAmountType(),
                                                                DisplayPortionsFragment.this.unitSystem, DisplayPortionsFragment.this.energyUnit,
                                                                food.getValue(FoodValueIndices.INDEX_ENERGY), !isWorld, isWorld && !food.isVirtualFromRecipe(),
                                                                portionHost.getAppContext().getPreferences()));
                // True when the reload comes from a unit preference change, so the list does not
                // jump back to the top.
                if (preserveScrollPosition) {
                    DisplayPortionsFragment.this.restoreListScrollPosition();
                }
                ((FragmentActivity) portionHost).invalidateOptionsMenu();
            }
        });

    }

    /**
     * Callback method to react on the click on a portion.
     * @param portion portion which was clicked
     */
    protected void onPortionSelected(final Portion portion) {
        // Default implementation is empty
    }

    /**
     * Turns on the superclass ad handling, which then asks for the unit id and house ad config
     * below.
     */
    @Override
    protected boolean supportsAds() {
        return true;
    }

    @Override
    protected String getAdMobUnitId() {
        final Activity activity = this.getActivity();
        // With no activity, or one that is finishing, no ad unit id is returned.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return this.getPortionHost().getAppContext().getAdMobBannerUnitIdForCategory(activity, AdMobBannerCategories.FOOD);
    }

    @Override
    protected HouseAdConfig getImageViewForHouseAdConfig() {
        // The host must also be an AbstractNavDrawerActivity; a detached fragment gets no house ad
        // config.
        AbstractNavDrawerActivity host = (AbstractNavDrawerActivity) this.getPortionHost();
        if (host == null) {
            return null;
        }
        return new InHouseAdConfig(host);
    }

    /**
     * Loads all portions.
     *
     * @param food
     *            food which is selected for portion display
     * @param recalculateForVariableRecipe
     *            flag if the food is virtual from a recipe
     * @return list with portions
     */
    protected List loadPortionList(final Food food, final boolean recalculateForVariableRecipe) {
        // The default uses neither parameter and returns the host's nutrition rows. A detached
        // fragment gets an empty list, so the adapter never receives null.
        final NutritionScreen portionHost = this.getPortionHost();
        if (portionHost == null) {
            return new ArrayList(0);
        }
        return portionHost.getNutritionRows();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returning null here leaves the fragment view unset, so later loading and state callbacks
        // return early.
        final NutritionScreen portionHost = this.getPortionHost();
        if (portionHost == null || portionHost.isFinishing()) {
            return null;
        }

        // logging
        this.devLog("DisplayPortionsFragment", "onCreateView"); //$NON-NLS-1$ //$NON-NLS-2$

        // get information for energy and unit system
        final CcnfPreferences preferences = portionHost.getAppContext().getPreferences();
        // The units are read before any adapter exists, so the first bind uses the user's
        // settings.
        this.energyUnit = preferences.getEnergyUnit(this.getActivity());
        this.unitSystem = preferences.getUnitSystem(this.getActivity());

        final View view = inflater.inflate(this.getLayoutResId(), container, false);
        // Stored so that onStateChanged and onLoadingChanged can check that a view exists before
        // touching it.
        this.setFragmentView(view);

        // The header is inflated without a parent and added to the list, so it scrolls with the
        // rows and takes list position 0.
        final View headerView = inflater.inflate(R.layout.display_portions_header, null);
        final android.widget.ListView list = view.findViewById(android.R.id.list);
        list.addHeaderView(headerView);

        this.foodNameView = headerView.findViewById(R.id.nameEditText);

        return view;
    }

    @Override
    public void onDestroyView() {
        final NutritionScreen portionHost = this.getPortionHost();
        if (portionHost != null) {
            // Also done in onStop. Unregistering here covers a view torn down without a matching
            // stop.
            portionHost.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener((Context) portionHost, this);
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(final android.widget.ListView list, final View view, final int position, final long id) {
        try {
            // The position counts the header, and getItemAtPosition accounts for it; the header
            // item is not a Portion, so clicks on it are ignored.
            final Object itemAtPosition = this.getListView().getItemAtPosition(position);
            if (itemAtPosition instanceof Portion) {
                this.onPortionSelected((Portion) itemAtPosition);
            }
        } catch (IllegalStateException e) {
            // the list view may not be available anymore
            Log.w("DisplayPortionsFragment", "Exception while portion click", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final NutritionScreen portionHost = this.getPortionHost();
        if (portionHost != null) {
            // Registration happens on every resume and is undone in onStop, so the host only
            // notifies a visible fragment.
            portionHost.addLoadingListener(this);
            portionHost.addStateListener(this);
            portionHost.getAppContext().getPreferences().registerOnSharedPreferenceChangeListener((Context) portionHost, this);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final NutritionScreen portionHost = this.getPortionHost();
        if (portionHost == null || portionHost.isFinishing()) {
            return;
        }
        // Android delivers a null key when preferences are cleared, so null is treated like a
        // change to either unit key.
        if (key == null || "unitsystem2".equals(key) || "energyunit".equals(key)) {
            final CcnfPreferences preferences = portionHost.getAppContext().getPreferences();
            this.energyUnit = preferences.getEnergyUnit(this.getActivity());
            this.unitSystem = preferences.getUnitSystem(this.getActivity());
            // Reloads with the new units, passing true so the scroll position is restored after
            // binding.
            this.onLoadingChanged(true);
        }
    }

    @Override
    public void onStop() {
        // Reverses each registration made in onResume before the superclass stop runs.
        final NutritionScreen portionHost = this.getPortionHost();
        if (portionHost != null) {
            portionHost.removeLoadingListener(this);
            portionHost.removeStateListener(this);
            portionHost.getAppContext().getPreferences().unregisterOnSharedPreferenceChangeListener((Context) portionHost, this);
        }
        super.onStop();
    }

}
