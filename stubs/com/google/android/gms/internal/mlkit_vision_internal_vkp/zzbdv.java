// Stand-in for ML Kit internals (not usable here): only the members the app calls.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

/**
 * The (empty) registry of protocol message extensions.
 */
public final class zzbdv {

    private static final zzbdv EMPTY = new zzbdv();

    private zzbdv() {
    }

    public static zzbdv zza() {
        return EMPTY;
    }
}
