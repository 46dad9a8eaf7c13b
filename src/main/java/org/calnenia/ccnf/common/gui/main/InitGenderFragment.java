/*
 * Shows the gender spinner and, before the page is displayed, selects the entry whose code in the
 * gendercodes array equals the gender stored in the preferences.
 */
package org.calnenia.ccnf.common.gui.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * Allows the user to select the gender.
 * 
 */
public class InitGenderFragment extends AbstractCalneNiaFragment implements IInitFragmentWithUpdate {
	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		devLog("InitGenderFragment", "onCreateView");
		View view = inflater.inflate(R.layout.init_gender_fragment, container, false);
		setFragmentView(view);
		return getFragmentView();
	}

	@Override
	protected boolean supportsAds() {
		return false;
	}

	/**
	 * Returns without change if the activity, the view or the spinner is missing. The spinner
	 * position is taken as the index in gendercodes, so that array must line up with the spinner's
	 * entries. When the stored code is not found, the current selection is left as is.
	 */
	@Override
	public void updateUiBeforeDisplay() {
		AbstractInitActivity parentActivity = (AbstractInitActivity) getActivity();
		if (parentActivity == null) {
			return;
		}
		View view = getFragmentView();
		if (view == null) {
			return;
		}
		Spinner ddSpinner = (Spinner) view.findViewById(R.id.genderSpinner);
		if (ddSpinner == null) {
			return;
		}
		Resources res = getResources();
		String code = ((ICcnfAppContext) parentActivity.getAppContext()).getPreferences().getGender(getContext())
				.getCode();
		String[] codes = res.getStringArray(R.array.gendercodes);
		int pos = -1;
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code)) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) {
			ddSpinner.setSelection(pos);
		}
	}

}
