package ads;

/**
 * Told about the outcome of loading an ad.
 */
public interface AdListenerCallback {

    void onAdFailedToLoad(int errorCode);

    void onAdLoaded();
}
