/*
 * Shows a birthday date picker as an initialization step. onCreateView limits the years to 1900
 * through the current year and sets a default birthday. updateUiBeforeDisplay later replaces that
 * default with the birthday stored in the preferences, provided the fragment has an activity and a
 * view. Ads are switched off.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;

import ui.DatePicker;

public class InitBirthdayFragment extends AbstractCalneNiaFragment implements IInitFragmentWithUpdate {

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        devLog("InitBirthdayFragment", "onCreateView");
        
        View resultView = inflater.inflate(R.layout.init_birthday_fragment, container, false);
        setFragmentView(resultView);

        final DatePicker birthdayPicker = (DatePicker) resultView.findViewById(R.id.birthdayPicker);
        // The upper bound is read from the device clock when the view is created, so the newest
        // selectable year is the year at that moment.
        birthdayPicker.setMinMaxYears(1900, Calendar.getInstance().get(Calendar.YEAR));
        birthdayPicker.setCalendar(IPreferencesDefaults.DEFAULT_USER_BIRTHDAY);
        
        return resultView;
    }
    
    @Override
    public void updateUiBeforeDisplay() {
        // If the host is not an AbstractInitActivity, the cast throws. If the fragment is
        // detached, the result is null and the method returns early.
        final AbstractCalneNiaActivity activity = (AbstractInitActivity) getActivity();
        if (activity == null) {
            // no valid activity
            return;
        }
        final View fragmentView = getFragmentView();
        // The view is null if onCreateView has not run yet. In that case the picker keeps its
        // default, or does not exist yet.
        if (fragmentView == null) {
            return;
        }
        
        final DatePicker birthdayPicker = (DatePicker) fragmentView.findViewById(R.id.birthdayPicker);
        if (birthdayPicker != null) {
            birthdayPicker.setCalendar(((ICcnfAppContext) activity.getAppContext()).getPreferences().getUserBirthday(getContext()));
        }
    }

}
