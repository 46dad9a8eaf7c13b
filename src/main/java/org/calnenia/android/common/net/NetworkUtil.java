package org.calnenia.android.common.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.core.content.ContextCompat;

/**
 * Network utility class.
 */
public final class NetworkUtil {

    private static final NetworkUtil INSTANCE = new NetworkUtil();

    private NetworkUtil() {
    }

    /**
     * @return instance to work on network
     */
    public static NetworkUtil getInstance() {
        return INSTANCE;
    }

    /**
     * @param context
     *            context
     * 
     * @return true if this device is able to establish an internet connection, false if not, null if it could not be checked
     * 
     * @throws IllegalArgumentException
     *             if {@code context} was null
     */
    @SuppressLint("MissingPermission")
    public Boolean isOnline(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        try {
            final Context applicationContext = context.getApplicationContext();
            // The service is looked up through the application context, whatever kind of context
            // was passed in.
            final ConnectivityManager connMgr = ContextCompat.getSystemService(applicationContext, ConnectivityManager.class);
            if (connMgr == null) {
                // Null means "could not check", which callers must keep apart from false.
                return null;
            }
            final Network network = connMgr.getActiveNetwork();
            if (network == null) {
                // No active network counts as offline.
                return Boolean.FALSE;
            }
            final NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(network);
            // This only reflects the capability the network declares; no connection is attempted
            // here.
            return Boolean.valueOf(networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        } catch (SecurityException e) {
            // A missing permission, or an API absent on the running platform, gives "unknown"
            // rather than a crash.
            return null;
        } catch (NoSuchMethodError e) {
            return null;
        }
    }

}
