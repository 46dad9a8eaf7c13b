// Stand-in for the Google Mobile Ads SDK (not usable here): only the members the app calls.
package com.google.android.gms.ads.initialization;

import java.util.Map;

/**
 * The adapter states, by adapter class name, after initialization.
 */
public interface InitializationStatus {

    Map<String, AdapterStatus> getAdapterStatusMap();
}
