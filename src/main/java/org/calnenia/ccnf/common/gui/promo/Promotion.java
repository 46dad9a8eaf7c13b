/*
 * Contract for one offer: window setup through schedule or explicit bounds, a display check,
 * dialog result handling, and whether the offer grants a feature.
 */
package org.calnenia.ccnf.common.gui.promo;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.characters.IFeature;

interface Promotion {
	void schedule(long pGoodMonth, int pTimeSpan);
	void setWindowStart(long pWindowStart);
	void setWindowEnd(long pWindowEnd);
	boolean isFeatureValid(Context pContext, IFeature pFeature);
	boolean showIfDue(AbstractCalneNiaActivity pActivity);
	void onDialogResult(AbstractCalneNiaActivity pActivity, long pCallerKey,
			int pResult);
}
