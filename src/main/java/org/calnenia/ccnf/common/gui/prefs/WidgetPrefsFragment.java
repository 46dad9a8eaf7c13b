package org.calnenia.ccnf.common.gui.prefs;

import org.calnenia.ccnf.common.R;

/**
 * Widget settings, shown by WidgetPrefsActivity (layout widget_prefs_activity).
 */
public class WidgetPrefsFragment extends PrefsFragment {

	@Override
	protected int getPrefsXmlId() {
		return R.xml.widget_prefs;
	}
}
