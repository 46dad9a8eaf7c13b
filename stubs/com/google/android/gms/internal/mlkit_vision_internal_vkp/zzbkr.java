// Stand-in for ML Kit internals (not usable here): only the members the app calls.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

/**
 * The device information message, kept as its serialized bytes.
 */
public final class zzbkr {

    private final byte[] bytes;

    private zzbkr(final byte[] bytes) {
        this.bytes = bytes;
    }

    public static zzbkr zze(final byte[] data, final zzbdv extensionRegistry) throws zzbew {
        if (data == null) {
            throw new zzbew("No data");
        }
        return new zzbkr(data.clone());
    }
}
