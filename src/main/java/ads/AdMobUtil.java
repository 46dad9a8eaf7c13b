package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Access to the ads: consent, banners and interstitials.
 */
public interface AdMobUtil {

    void initialize(Activity context);

    AdMobBanner wrapAdView(View view);

    boolean isAdView(View view);

    boolean isSupported();

    void setUserAge(int age);

    void requestConsent(Activity context, boolean refresh);

    /**
     * @return whether a consent form can be shown, i.e. ads are supported
     */
    default boolean canShowConsentForm() {
        return isSupported();
    }

    /**
     * Shows the consent form; with refresh, an existing consent can be edited.
     */
    default void showConsentForm(Activity context, boolean refresh) {
        requestConsent(context, refresh);
    }

    AdMobBanner createAdView(Context context);

    InterstitialWrapper createAdLoader(Context context, String adUnitId, AdListenerCallback listener);
}
