// Stand-in for the IQZone SDK's native ad.
package com.iqzone.android.nativeads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iqzone.android.AdEventsListener;
import com.iqzone.android.IQzoneInterstitialAdManager;

import java.util.Map;

/**
 * The creative is the file named after the placement id in the folder of the system property
 * "stubs.ads"; with no file the load fails. Its lines are the title,
 * the text and the call to action. Callbacks are posted to the main looper. A render needs a
 * loaded ad and an attached activity; it fills the bound views, then reports the impression and,
 * for a creative containing "video", videoStarted then videoCompleted (skipped when the text
 * contains "skip").
 */
public class IQzoneNativeAd {
    private static final String TAG = "IQzoneNativeAd";

    private final String placementId;
    private final AdEventsListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Activity activity;
    private String creative;

    /**
     * @param extras request extras; the stand-in sends none
     * @param preloaded unused by the stand-in; callers pass null
     */
    public IQzoneNativeAd(Activity context, String placementId, AdEventsListener listener,
            Map<String, String> extras, Object preloaded) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void onAttached(Activity activity) {
        this.activity = activity;
    }

    public void onDetached() {
        this.activity = null;
    }

    public void loadVerifiedPreloadedAd() {
        main.post(() -> {
            String text = IQzoneInterstitialAdManager.readCreative(placementId);
            if (text == null) {
                listener.adFailedToLoad();
            } else {
                creative = text;
                listener.adLoaded();
            }
        });
    }

    public void renderVerifiedPreloadedAd(InflatedIQZoneNativeViewBinder binder) {
        String text = creative;
        if (text == null || activity == null) {
            Log.w(TAG, "render: " + (text == null ? "no ad loaded" : "no attached activity"));
            return;
        }
        binder.fill(text.split("\n"));
        main.post(() -> {
            listener.adImpression();
            if (text.contains("video")) {
                listener.videoStarted();
                listener.videoCompleted(text.contains("skip"));
            }
        });
    }
}
