// Stand-in for the IQZone SDK's full-screen (interstitial and rewarded video) ad manager.
package com.iqzone.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/**
 * The creative is the file named after the placement id in the folder of the system property
 * "stubs.ads"; with no file the load fails. Callbacks are posted to
 * the main looper. A show needs a loaded ad and an attached activity, and plays by itself:
 * impression; for a creative containing "video", videoStarted then videoCompleted (skipped when
 * the text contains "skip"); then dismissed.
 */
public class IQzoneInterstitialAdManager {
    private static final String TAG = "IQzoneInterstitial";

    private final String placementId;
    private final AdEventsListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Activity activity;
    private volatile String creative;

    public IQzoneInterstitialAdManager(Context context, String placementId, AdEventsListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void onAttached(Activity activity) {
        this.activity = activity;
    }

    public void onDetached() {
        this.activity = null;
    }

    public void loadInterstitial() {
        main.post(() -> {
            String text = readCreative(placementId);
            if (text == null) {
                listener.adFailedToLoad();
            } else {
                creative = text;
                listener.adLoaded();
            }
        });
    }

    public void showInterstitial() {
        String text = creative;
        if (text == null || activity == null) {
            Log.w(TAG, "showInterstitial: " + (text == null ? "no ad loaded" : "no attached activity"));
            return;
        }
        creative = null;
        main.post(() -> {
            listener.adImpression();
            if (text.contains("video")) {
                listener.videoStarted();
                listener.videoCompleted(text.contains("skip"));
            }
            listener.adDismissed();
        });
    }

    /** The creative of a placement, or null for no fill; the native ad reads it here too. */
    public static String readCreative(String placementId) {
        String folder = System.getProperty("stubs.ads");
        if (folder == null || placementId == null) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(Paths.get(folder, placementId)), "UTF-8");
        } catch (IOException | InvalidPathException e) {
            return null;
        }
    }
}
