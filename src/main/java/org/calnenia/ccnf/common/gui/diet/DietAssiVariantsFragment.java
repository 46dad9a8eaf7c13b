/*
 * Shows the variants step of the diet assistant as a list of DietVariant rows plus a spinner of
 * new-proposal values. onCreateView registers with DietAssiActivity, fills the spinner once from a
 * string array and adds a menu provider whose save item appears only on the VARIANTS step, with
 * the drawer closed and at least one variant selected. While resumed it is a data change listener;
 * each change shows the preferred energy unit, rebuilds a DietVariantAdapter over the activity's
 * variant list with the activity as provider, and refreshes the menu.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaListFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

import androidx.core.view.MenuProvider;

public class DietAssiVariantsFragment extends AbstractCalneNiaListFragment implements DietAssiActivity.IMenuProviderFragment, IDataChangeListener {

    private static final String TAG = "DietAssiVariantsFragment";

    /**
     * Set in onCreateView and cleared by removeMenuProvider; null means no provider of this
     * fragment is registered.
     */
    private MenuProvider menuProvider;

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        return null; // no ads here
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        // Without a live activity no view is built, and dataChanged later stops at its fragment
        // view check.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        devLog(TAG, "onCreateView");

        // Register fragment with activity
        activity.registerFragment(this);

        final View fragmentView = inflater.inflate(R.layout.diet_variants_fragment, container, false);
        setFragmentView(fragmentView);

        // The spinner is filled only here, not in dataChanged, so its entries do not follow later
        // data changes.
        fillNewProposalSpinner(activity, fragmentView);

        menuProvider = new MenuProvider() {

            @Override
            public void onCreateMenu(final Menu menu, final MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.diet_variants, menu);
            }

            @Override
            public boolean onMenuItemSelected(final MenuItem menuItem) {
                // The captured activity may be finishing by the time the item is clicked, so
                // nothing is done then.
                if (activity.isFinishing()) {
                    return false;
                }
                final int id = menuItem.getItemId();
                if (id == R.id.saveButton) {
                    activity.pressedVariantsNextButton();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPrepareMenu(final Menu menu) {
                if (activity.isFinishing()) {
                    return;
                }
                // The scan stops at the first selected variant; an empty variant list leaves the
                // flag false and hides the save item.
                boolean hasSelectedProposal = false;
                for (final DietVariant oneProposal : activity.getVariants()) {
                    if (oneProposal.isSelected()) {
                        hasSelectedProposal = true;
                        break;
                    }
                }
                final boolean navOpen = activity.isNavDrawerOpen();
                final int viewPagerIndex = activity.getViewPagerIndex();
                // The save item needs all three conditions: e.g. on the VARIANTS step with the
                // drawer closed but no variant ticked, it stays hidden.
                final boolean isOnStep = viewPagerIndex == DietAssiActivity.Steps.VARIANTS.getIndex();
                final MenuItem showMoreItem = menu.findItem(R.id.saveButton);
                if (showMoreItem != null) {
                    showMoreItem.setVisible(!navOpen && isOnStep && hasSelectedProposal);
                }
                MenuProvider.super.onPrepareMenu(menu);
            }

        };
        activity.addMenuProvider(menuProvider);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity != null) {
            activity.addDataChangeListener(this);
        }
        // Runs right after registering so the list and unit label reflect current data when the
        // fragment returns.
        dataChanged();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, pairing with onResume.
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity != null) {
            activity.removeDataChangeListener(this);
        }
        super.onStop();
    }

    @Override
    public void removeMenuProvider() {
        if (menuProvider != null) {
            final DietAssiActivity activity = (DietAssiActivity) getActivity();
            // A finishing activity is not touched; the reference is dropped either way, so
            // repeated calls do nothing.
            if (activity != null && !activity.isFinishing()) {
                activity.removeMenuProvider(menuProvider);
            }
            menuProvider = null;
        }
    }

    @Override
    public void dataChanged() {
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }
        final TextView newProposalUnitTextView = fragmentView.findViewById(R.id.newProposalUnitTextView);
        if (newProposalUnitTextView == null) {
            return;
        }
        // The unit text follows the current preference on every change, shown as the enum's string
        // form.
        final CcnfPreferences prefs = activity.getAppContext().getPreferences();
        final EnergyUnit energyUnit = prefs.getEnergyUnit(activity);
        newProposalUnitTextView.setText(energyUnit.toString());

        final List<DietVariant> variants = activity.getVariants();
        // A new adapter is set on every change, so the rows and their check marks come from the
        // activity's variant objects as they are now.
        final DietVariantAdapter adapter = new DietVariantAdapter(activity, this, variants);
        setListAdapter(adapter);

        // Rebuilding the menu lets onPrepareMenu recheck whether any variant is selected.
        activity.invalidateOptionsMenu();
    }

    /**
     * Fills the spinner with the framework's simple item and drop-down layouts; a layout without
     * the spinner view is left as is.
     */
    private void fillNewProposalSpinner(final FragmentActivity activity, final View fragmentView) {
        final Spinner newProposalSpinner = fragmentView.findViewById(R.id.newProposalSpinner);
        if (newProposalSpinner == null) {
            return;
        }
        final String[] newProposalValues = getResources().getStringArray(R.array.newProposalSpinnerValues);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, newProposalValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        newProposalSpinner.setAdapter(adapter);
    }

}
