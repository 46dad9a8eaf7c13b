/*
 * Initialization step that shows diet tips. Three of the tips are visible only when the stored
 * basic energy needs are below the value the host activity calculates. The fragment listens to the
 * activity for data changes from onResume to onStop, and it also refreshes once on each resume.
 * Each refresh loads the diet assistant event asynchronously and toggles the three tip views on
 * the UI thread. Load failures go to the activity's error handling.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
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
import tasks.ViewRefreshTask;

public class InitDietTipsFragment extends AbstractCalneNiaFragment implements IDataChangeListener {
    
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final AbstractInitActivity activity = (AbstractInitActivity) getActivity();
        
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        
        devLog("InitDietTipsFragment", "onCreateView");
        
        final View resultView = inflater.inflate(R.layout.init_diet_tips_fragment, container, false);
        
        setFragmentView(resultView);
        
        new ViewRefreshTask().execute((View) resultView.findViewById(R.id.innerLayout));
        
        return resultView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        final AbstractInitActivity activity = (AbstractInitActivity) getActivity();
        if (activity != null) {
            // The listener is registered first, so later changes call dataChanged again. The
            // direct call below brings the tips up to date with anything that changed while the
            // fragment was stopped.
            activity.addDataChangeListener(this);
        }
        
        this.dataChanged();
    }

    @Override
    public void onStop() {
        final AbstractInitActivity activity = (AbstractInitActivity) getActivity();
        if (activity != null) {
            // Removed in onStop so a stopped fragment gets no updates. The next onResume registers
            // it again.
            activity.removeDataChangeListener(this);
        }
        
        super.onStop();
    }
    
    @Override
    public void dataChanged() {
        final AbstractInitActivity activity = (AbstractInitActivity) getActivity();
        
        if (activity == null || activity.isFinishing()) {
            return;
        }
        
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        
        final TextView tipsTextView2 = (TextView) fragmentView.findViewById(R.id.tipsTextView2);
        final TextView tipsTextView3 = (TextView) fragmentView.findViewById(R.id.tipsTextView3);
        final TextView tipsTextView4 = (TextView) fragmentView.findViewById(R.id.tipsTextView4);
        // All three tip views must exist. If any one is missing, no data is loaded.
        if (tipsTextView2 == null || tipsTextView3 == null || tipsTextView4 == null) {
            return;
        }
        
        // The callback captures the activity and these three views from the current fragment view,
        // and it updates exactly those views when the load finishes.
        final IDataAccessCallback<EventDietAssistant> callback = new IDataAccessCallback<EventDietAssistant>() {

            @Override
            public void onSuccess(EventDietAssistant result) {
                int basicEnergyNeeds = result.getBasicEnergyNeeds();
                int calculatedBasicEnergyNeeds = activity.getCalculatedBasicEnergyNeeds();
                // Example: stored needs of 1500 against a calculated 1800 show the three tips,
                // while 1800 or more hides them. Equal values count as not below.
                final boolean isBelowCalculated = basicEnergyNeeds < calculatedBasicEnergyNeeds;
                tipsTextView2.setVisibility(isBelowCalculated ? View.VISIBLE : View.GONE);
                tipsTextView3.setVisibility(isBelowCalculated ? View.VISIBLE : View.GONE);
                tipsTextView4.setVisibility(isBelowCalculated ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // Errors are handed to the activity. A cancelled load leaves the tips as they
                // were.
                activity.handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Asks for onSuccess on the UI thread, because the setVisibility calls must run
                // there.
                return true;
            }
        };
        DietAssistantEvents
                .loadAssistantEventForActivity(activity, new DateNoTime(), callback);
    }
    
}
