/*
 * Fragment shown as the diet assistant's page while the assistant is blocked. It inflates a fixed
 * layout, registers itself with the hosting activity and shows no ads.
 */
package org.calnenia.ccnf.common.gui.diet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;

/**
 * Page of the diet assistant that is shown while the assistant is blocked.
 */
public class DietAssiBlockedFragment extends AbstractCalneNiaFragment {
	
	@Override
	protected String getAdMobUnitId() {
		return null;
	}

	@Override
	protected boolean supportsAds() {
		return false;
	}

	/* Customized implementation of Fragment */
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Returns no view when the activity is missing or finishing. Otherwise the fragment
		// registers itself with the activity before the layout is inflated and kept as the
		// fragment view.
		final DietAssiActivity activity = (DietAssiActivity) getActivity();
		if ((activity == null) || activity.isFinishing()) {
			return null;
		}
		devLog("DietAssiBlockedFragment", "onCreateView");
		activity.registerFragment(this);
		setFragmentView(inflater.inflate(R.layout.diet_blocked_fragment, container, false));
		return getFragmentView();
	}
}
