package org.calnenia.ccnf.common.gui.util;

import android.view.View;

import java.lang.ref.WeakReference;

import ads.HouseAdConfig;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;

/**
 * An ad configuration that shows an in-house ad.
 */
public class InHouseAdConfig implements HouseAdConfig, View.OnClickListener {


    /**
     * The global in-house ad image counter, alternates between values 0 and 1.
     */
    private static int houseAdImageCounter = 1;

    /**
     * Weak reference to the activity that contains the house ad.
     */
    private final WeakReference<AbstractNavDrawerActivity> activityRef;

    public InHouseAdConfig(AbstractNavDrawerActivity activity) {
        // A weak reference, so the ad configuration does not keep a destroyed activity alive.
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public int getImageResourceId() {
        // The counter starts at 1, so the first call gives 0 (house_ad1), the next 1 (house_ad2),
        // and so on. It is static and unsynchronized, shared by every instance.
        houseAdImageCounter = (houseAdImageCounter + 1) % 2;
        if (houseAdImageCounter == 0) {
            return R.drawable.house_ad1;
        } else {
            return R.drawable.house_ad2;
        }
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        // for notification of onClick events
        return this;
    }

    @Override
    public void onClick(View v) {
        final AbstractNavDrawerActivity tempActivity = this.activityRef.get();
        // Clicks are ignored once the activity is collected or finishing.
        if (tempActivity != null && !tempActivity.isFinishing()) {
            tempActivity.pressedNavDrawerShopButton(PurchaseSources.IN_HOUSE_AD);
        }
    }
}
