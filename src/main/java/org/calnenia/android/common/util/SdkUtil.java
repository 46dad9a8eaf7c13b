package org.calnenia.android.common.util;

import android.os.Build;

/**
 * The API level of the device.
 */
public final class SdkUtil {

    private SdkUtil() {
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }
}
