// Stand-in for ML Kit internals (not usable here): only the members the app calls.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

/**
 * The NNAPI information message, kept as its serialized bytes.
 */
public final class zzblq {

    private final byte[] bytes;

    private zzblq(final byte[] bytes) {
        this.bytes = bytes;
    }

    public static zzblq zze(final byte[] data, final zzbdv extensionRegistry) throws zzbew {
        if (data == null) {
            throw new zzbew("No data");
        }
        return new zzblq(data.clone());
    }
}
