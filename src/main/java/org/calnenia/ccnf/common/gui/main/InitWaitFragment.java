/*
 * Shows a waiting screen with the app's large logo, asking the app context for the portrait or
 * landscape variant to match the current screen orientation. Ads are turned off for this screen.
 */
package org.calnenia.ccnf.common.gui.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.ccnf.common.R;

public class InitWaitFragment extends AbstractCalneNiaFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        devLog("InitWaitFragment", "onCreateView");
        final View fragmentView = inflater.inflate(R.layout.init_wait_fragment, container, false);

        this.setFragmentView(fragmentView);
        // Any orientation other than landscape, including undefined, counts as portrait.
        final boolean portrait = this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

        final AbstractCalneNiaActivity baseActivity = (AbstractCalneNiaActivity) this.getActivity();
        // Without an activity no app context is available, so the logo view keeps the image it was
        // inflated with.
        if (baseActivity != null) {
            final IAppContext appContext = baseActivity.getAppContext();
            ((ImageView) fragmentView.findViewById(R.id.logo)).setImageResource(appContext.getHugeAppLogoResId(portrait));
        }

        return fragmentView;
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

}
