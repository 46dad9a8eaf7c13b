package org.calnenia.android.common.billing.appstore;

import android.content.Context;
import android.net.Uri;

/**
 * Interface for getting the app store URIs for the individual app stores.
 */
public interface IAppStoreUris {

    /** A market URI for Google Play. Should start a Google Play app. */
    Uri getMarketUriMarketGoogle(Context ctx);

    /** An HTTP URI for Google Play. Should start an Internet browser app. */
    Uri getMarketUriHttpGoogle(Context ctx);

    /** A market URI for Samsung Apps. Should start the Samsung Apps app. */
    Uri getMarketUriSamsung(Context ctx);
}
