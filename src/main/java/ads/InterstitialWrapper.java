package ads;

import android.app.Activity;
import android.content.Context;

/**
 * An interstitial ad that is loaded first and shown later.
 */
public interface InterstitialWrapper {

    void showAd(Activity activity);

    boolean isAdLoaded();

    void loadAd(Context context);
}
