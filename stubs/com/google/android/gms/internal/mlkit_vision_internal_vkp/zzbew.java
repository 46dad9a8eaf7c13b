// Stand-in for ML Kit internals (not usable here): only the members the app calls.
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

import java.io.IOException;

/**
 * A protocol message could not be parsed.
 */
public class zzbew extends IOException {

    public zzbew(final String message) {
        super(message);
    }
}
