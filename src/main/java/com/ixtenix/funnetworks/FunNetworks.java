/*
 * Exposes the library version and keeps the push-subscription flag in the app's shared "prefs"
 * file.
 */
package com.ixtenix.funnetworks;

import android.content.Context;

/**
 * Library-wide values: its version, and the push-subscription flag that the push code writes.
 */
public class FunNetworks {

    private static final String VERSION = "1.0.0";

    /**
     * Package-private. The class prefix keeps this key apart from the other keys in the same prefs
     * file.
     */
    static final String PUSH_SUBSCRIBED_KEY = "FunNetworks.isSubscribedToPush";

    public static String getVersion() {
        return VERSION;
    }

    public static boolean getIsSubscribedToPush(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(PUSH_SUBSCRIBED_KEY, false);
    }

    public static void setIsSubscribedToPush(Context context, boolean subscribed) {
        // apply writes to disk in the background, but a read in the same process right afterwards
        // sees the new value.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean(PUSH_SUBSCRIBED_KEY, subscribed).apply();
    }
}
