/*
 * Scales a number of parallel loads to the active connection through ConnectivityManager. It has
 * static methods only and is never instantiated.
 */
package com.belbelix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.RequiresPermission;

public class ConnectionPolicy {

    private ConnectionPolicy() {
    }

    /**
     * How many of count loads may run in parallel on the current connection: all of them on an
     * unmetered network, half (at least one) on a metered one, none offline.
     */
    @RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    public static int adjustCount(Context context, int count) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // Returns 0 without a connectivity service, without an active connected network, or for a
        // count of zero or less.
        if (network == null || !network.isConnected() || count <= 0) {
            return 0;
        }
        if (manager.isActiveNetworkMetered()) {
            // Halves, rounding up: a count of 5 gives 3, and 1 gives 1.
            return (count + 1) / 2;
        }
        return count;
    }
}
