/*
 * Reuses the weight picker for the desired weight, with its own layout and views and no
 * unit-system spinner. Its default is the current weight reported by the activity. It does not
 * reload when the page is shown. Instead it refreshes the wheels whenever the activity reports a
 * data change, and it listens only from onResume until onStop.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.simonvt.numberpicker.NumberPicker;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

public class InitUserWeightDesiredFragment extends InitUserWeightFragment implements IDataChangeListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            devLog("InitUserWeightDesiredFragment", "onCreateView");
            // The parent onCreateView calls the getLayoutId and assignUiElements overrides below,
            // so this fragment's own layout and views are used.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return null;
    }

    @Override
    public void updateUiBeforeDisplay() {
        // intentionally left blank
    }

    @Override
    public void onResume() {
        super.onResume();

        // register to data changed events
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if (initActivityParent != null) {
            // Pairs with the removal in onStop, so the listener is registered only while the
            // fragment is started.
            initActivityParent.addDataChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        // don't listen to data changes anymore
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if (initActivityParent != null) {
            initActivityParent.removeDataChangeListener(this);
        }

        super.onStop();
    }

    @Override
    public void dataChanged() {
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            // true makes the parent take its value from getDefaultWeightKg below, which is the
            // activity's current weight when there is one.
            this.updateEnableState(true);
        }
    }

    @Override
    protected void assignUiElements() {
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        this.leftPicker = (NumberPicker) fragmentView.findViewById(R.id.userWeightDesiredPicker1);
        this.rightPicker = (NumberPicker) fragmentView.findViewById(R.id.userWeightDesiredPicker2);
        this.rightTextView = (TextView) fragmentView.findViewById(R.id.userWeightDesiredTextView2);
        // A null spinner makes the parent skip setting up the spinner and skip syncing it in
        // setMenuVisibility.
        this.unitSystemSpinner = null; // ignore fields that do not apply
    }

    @Override
    protected int getLayoutId() {
        return R.layout.init_user_weight_desired_fragment;
    }

    @Override
    protected double getDefaultWeightKg(final UnitSystem unitSystem) {
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            final double curWeightKg = initActivityParent.getCurrentWeightKg();
            // A value of zero or less means no current weight is known. The parent default then
            // applies: the latest stored weight or a unit-specific default.
            if (curWeightKg <= 0d) {
                return super.getDefaultWeightKg(unitSystem);
            }
            return curWeightKg;
        }
        return super.getDefaultWeightKg(unitSystem);
    }

}
