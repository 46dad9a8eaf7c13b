/*
 * Shows the tips step of the diet assistant inside DietAssiActivity and switches three of its four
 * tip texts on or off. On creation it registers with the activity, inflates its layout and adds a
 * menu provider whose OK item is visible only on the TIPS step while the nav drawer is closed.
 * While resumed it is a data change listener; each change reloads the assistant event through a
 * callback and shows tips 2 to 4 only when the stored basic energy needs are below the activity's
 * calculated value. The activity calls removeMenuProvider to take the menu away again.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;

import app.dataload.DietAssistantEvents;

import androidx.core.view.MenuProvider;

public class DietAssiTipsFragment extends AbstractCalneNiaFragment implements DietAssiActivity.IMenuProviderFragment, IDataChangeListener {

    private static final String TAG = "DietAssiTipsFragment";

    /**
     * Set in onCreateView and cleared by removeMenuProvider; null means this fragment has no
     * provider registered with the activity.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null when the activity is gone or finishing leaves no fragment view, so later
        // dataChanged calls stop at their fragment view check.
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        devLog(TAG, "onCreateView");

        // Register fragment with activity
        activity.registerFragment(this);

        // The container is passed only for layout parameters; attachToRoot is false because the
        // fragment machinery attaches the returned view.
        final View fragmentView = inflater.inflate(R.layout.diet_tips_fragment, container, false);
        // Kept through setFragmentView so dataChanged can find the tip TextViews later.
        setFragmentView(fragmentView);

        menuProvider = new MenuProvider() {

            @Override
            public void onCreateMenu(final Menu menu, final MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.diet_tips, menu);
            }

            @Override
            public boolean onMenuItemSelected(final MenuItem menuItem) {
                // The provider keeps the activity captured in onCreateView, so it checks that the
                // activity is not finishing before acting on a click.
                if (activity.isFinishing()) {
                    return false;
                }
                final int id = menuItem.getItemId();
                if (id == R.id.okButton) {
                    activity.pressedTipsOkButton();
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
                // The provider stays registered while other steps are shown, so visibility is
                // decided from the current pager index: if the pager is on any step other than
                // TIPS, or the drawer is open, the OK item is hidden.
                final boolean navOpen = activity.isNavDrawerOpen();
                final int viewPagerIndex = activity.getViewPagerIndex();
                final boolean isOnStep = viewPagerIndex == DietAssiActivity.Steps.TIPS.getIndex();
                final MenuItem showMoreItem = menu.findItem(R.id.okButton);
                if (showMoreItem != null) {
                    showMoreItem.setVisible(!navOpen && isOnStep);
                }
                MenuProvider.super.onPrepareMenu(menu);
            }

        };
        activity.addMenuProvider(menuProvider);

        return getFragmentView();
    }

    @Override
    public void onResume() {
        // The listener is added on resume and dataChanged runs at once, so the tips match the
        // current data without waiting for the next change.
        super.onResume();
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity != null) {
            activity.addDataChangeListener(this);
        }
        dataChanged();
    }

    @Override
    public void onStop() {
        // Removed before super.onStop, pairing with the registration in onResume so a stopped
        // fragment gets no updates.
        final DietAssiActivity activity = (DietAssiActivity) getActivity();
        if (activity != null) {
            activity.removeDataChangeListener(this);
        }
        super.onStop();
    }

    @Override
    public void removeMenuProvider() {
        // After the first call menuProvider is null, so repeated calls do nothing; when the
        // activity is finishing the reference is only dropped locally.
        if (menuProvider != null) {
            final DietAssiActivity activity = (DietAssiActivity) getActivity();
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
        final TextView tv1 = fragmentView.findViewById(R.id.tipsTextView1);
        final TextView tv2 = fragmentView.findViewById(R.id.tipsTextView2);
        final TextView tv3 = fragmentView.findViewById(R.id.tipsTextView3);
        final TextView tv4 = fragmentView.findViewById(R.id.tipsTextView4);
        // Tip 1 is never changed, but any missing view among the four stops the update before the
        // data load starts.
        if (tv1 == null || tv2 == null || tv3 == null || tv4 == null) {
            return;
        }
        final IDataAccessCallback<EventDietAssistant> dietAssiCallback = new IDataAccessCallback<EventDietAssistant>() {

            @Override
            public void onFailure(final IDataAccessError failureInfo) {
                // Load failures go to the activity's own error handling; the tip visibility stays
                // as it was.
                activity.handleDataAccessError(failureInfo);
            }

            @Override
            public void onCancelled() {
                // cancelled - ignore
            }

            @Override
            public void onSuccess(final EventDietAssistant data) {
                final int basicEnergyNeeds = data.getBasicEnergyNeeds();
                final int calculatedBasicEnergyNeeds = activity.getCalculatedBasicEnergyNeeds();
                // Example: stored needs 1500 and calculated needs 1800 give 1500 < 1800, so tips 2
                // to 4 are shown; equal values or a higher stored value hide them with GONE.
                final boolean enteredBelowCalculated = basicEnergyNeeds < calculatedBasicEnergyNeeds;
                tv2.setVisibility(enteredBelowCalculated ? View.VISIBLE : View.GONE);
                tv3.setVisibility(enteredBelowCalculated ? View.VISIBLE : View.GONE);
                tv4.setVisibility(enteredBelowCalculated ? View.VISIBLE : View.GONE);
                // The menu is rebuilt so onPrepareMenu re-evaluates the OK item after the view
                // changes.
                activity.invalidateOptionsMenu();
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

        };
        // The load is started with a new DateNoTime and the callback above; the views update only
        // when it reports back.
        DietAssistantEvents.loadAssistantEventForActivity(activity, new DateNoTime(), dietAssiCallback);
    }

}
