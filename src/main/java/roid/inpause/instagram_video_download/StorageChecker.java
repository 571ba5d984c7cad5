/*
 * Wraps ConnectivityManager's per-type NetworkInfo lookup as two 0/1 checks, one for Wi-Fi and one
 * for mobile data, using the manager fetched once in the constructor.
 */
package roid.inpause.instagram_video_download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network: the primary status is Wi-Fi, the secondary
 * one mobile data. Each status is 1 when that network is connected, else 0.
 */
public class StorageChecker {
    private final ConnectivityManager connectivityManager;

    public StorageChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public int getPrimaryStatus() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public int getSecondaryStatus() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private int isConnected(int type) {
        NetworkInfo info = connectivityManager.getNetworkInfo(type);
        // A null NetworkInfo, as for a device without that radio, counts as not connected.
        return info != null && info.isConnected() ? 1 : 0;
    }
}
