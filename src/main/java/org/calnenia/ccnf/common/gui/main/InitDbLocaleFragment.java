/*
 * Initialization step that lets the user choose the database locale from radio buttons for
 * English, German, Spanish, Italian and French. Buttons for locales the app context does not
 * support are hidden. The button that matches the current app locale is preselected, but only when
 * that locale is supported.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class InitDbLocaleFragment extends AbstractCalneNiaFragment {
    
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
        
        devLog("InitDbLocaleFragment", "onCreateView");
        
        final View view = inflater.inflate(R.layout.init_db_locale_fragment, container, false);
        
        setFragmentView(view);
        
        final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
        
        // Hiding with GONE lets the remaining buttons close up the space. These lookups are not
        // null-checked, so each of the five button ids must exist in the inflated layout.
        if (! appContext.isAppLocaleSupported(AppLocale.EN)) {
            view.findViewById(R.id.dbLocaleEnButton).setVisibility(View.GONE);
        }
        if (! appContext.isAppLocaleSupported(AppLocale.DE)) {
            view.findViewById(R.id.dbLocaleDeButton).setVisibility(View.GONE);
        }
        if (! appContext.isAppLocaleSupported(AppLocale.ES)) {
            view.findViewById(R.id.dbLocaleEsButton).setVisibility(View.GONE);
        }
        if (! appContext.isAppLocaleSupported(AppLocale.IT)) {
            view.findViewById(R.id.dbLocaleItButton).setVisibility(View.GONE);
        }
        if (! appContext.isAppLocaleSupported(AppLocale.FR)) {
            view.findViewById(R.id.dbLocaleFrButton).setVisibility(View.GONE);
        }
        
        // preselect the current locale if it is supported
        final AppLocale currentLocale = AppLocale.getCurrentLocale(appContext);
        // If the current locale is not supported, no button is checked here.
        if (appContext.isAppLocaleSupported(currentLocale)) {
            RadioButton dbLocaleButton = null;
            switch (currentLocale) {
            case DE:
                dbLocaleButton = (RadioButton) view.findViewById(R.id.dbLocaleDeButton);
                break;
            case ES:
                dbLocaleButton = (RadioButton) view.findViewById(R.id.dbLocaleEsButton);
                break;
            case IT:
                dbLocaleButton = (RadioButton) view.findViewById(R.id.dbLocaleItButton);
                break;
            case FR:
                dbLocaleButton = (RadioButton) view.findViewById(R.id.dbLocaleFrButton);
                break;
            // Covers EN and every other AppLocale value without its own case. All of them check
            // the English button.
            default:
                dbLocaleButton = (RadioButton) view.findViewById(R.id.dbLocaleEnButton);
                break;
            }
            // The result is checked for null before use, which the hiding calls above do not do.
            if (dbLocaleButton != null) {
                dbLocaleButton.setChecked(true);
            }
        }
        
        return view;
    }

}
