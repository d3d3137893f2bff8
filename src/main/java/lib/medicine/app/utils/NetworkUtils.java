/*
 * Both checks read the system's current default network. isOnline is true for any connected
 * network; isOnWifi is true only when that network is Wi-Fi.
 */
package lib.medicine.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state from ConnectivityManager (needs ACCESS_NETWORK_STATE).
 */
public class NetworkUtils {
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so both checks answer false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only the default network is checked, so a device on both Wi-Fi and mobile data answers
        // by whichever one is the default.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
