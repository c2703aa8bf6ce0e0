/*
 * Builds handlers that post work to the main thread.
 */
package com.ixtenix.ads.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerFactory {

    /** A handler on the main thread; callable from any thread. */
    public static Handler createUiHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
