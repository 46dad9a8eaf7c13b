// Stand-in for the Google Mobile Ads SDK (not usable here): only the members the app calls.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A request for an ad, with extras per ad network.
 */
public final class AdRequest {

    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(final Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static final class Builder {

        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(final Class<?> adapterClass, final Bundle extras) {
            this.networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(this.networkExtras));
        }
    }
}
