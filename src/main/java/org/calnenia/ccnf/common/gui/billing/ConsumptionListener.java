/*
 * Relays consumption results for an already-owned consumable: a failure reaches the activity as a
 * failed purchase, and a finished consumption buys the same product again through
 * BillingActivity.startPurchaseFromConsume.
 */
package org.calnenia.ccnf.common.gui.billing;

import android.util.Log;

import org.calnenia.android.common.billing.IConsumptionListener;
import org.calnenia.googleplaybilling.prefs.StoredLicense;

class ConsumptionListener implements IConsumptionListener {

	/**
	 * The activity that receives both outcomes.
	 */
	final BillingActivity activity;

	ConsumptionListener(final BillingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void consumptionFailed(final boolean canceledByUser) {
		Log.i("BillingActivity", "consumptionFailed(" + canceledByUser + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		activity.purchaseFailed(canceledByUser);
	}

	@Override
    public void consumptionFinished(final String productCode, final StoredLicense tempLicense) {
		Log.i("BillingActivity", "consumptionFinished"); //$NON-NLS-1$
		BillingActivity.startPurchaseFromConsume(activity, productCode);
	}
}
