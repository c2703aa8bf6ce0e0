// Stand-in for the InMobi SDK's full-screen (interstitial and rewarded) ad.
package com.inmobi.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The creative is the file named after the placement id in the folder of the system property
 * "stubs.ads"; no file is no fill, and a file whose text is "error" fails the load. Callbacks are
 * posted to the main looper. show() puts the creative over the activity's content until the ad
 * closes by itself: displayed, then the reward unless the text contains "skip", then dismissed. A
 * tap on the shown creative is an interaction. An ad whose file is gone by show time fails to
 * display.
 */
public class InMobiInterstitial {
    private final Activity activity;
    private final long placementId;
    private final InterstitialAdListener2 listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The loaded creative; null when no ad is ready. */
    private volatile String creative;

    public interface InterstitialAdListener2 {
        void onAdReceived(InMobiInterstitial ad);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDismissed(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    public InMobiInterstitial(Activity activity, long placementId, InterstitialAdListener2 listener) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        main.post(() -> {
            String text = readCreative(placementId);
            if (text == null) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
            } else if (text.trim().equals("error")) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR));
            } else {
                listener.onAdReceived(this);
                creative = text;
                listener.onAdLoadSucceeded(this);
            }
        });
    }

    public boolean isReady() {
        return creative != null;
    }

    public void show() {
        String text = creative;
        creative = null;
        if (text == null || readCreative(placementId) == null) {
            main.post(() -> listener.onAdDisplayFailed(this));
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView adView = new TextView(activity);
        adView.setText(text);
        adView.setOnClickListener(v -> main.post(() -> listener.onAdInteraction(this, new HashMap<>())));
        Runnable attach = () -> content.addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // On the UI thread the creative is on screen (and can be tapped) as soon as show returns.
        if (Looper.getMainLooper().isCurrentThread()) {
            attach.run();
        } else {
            main.post(attach);
        }
        main.post(() -> {
            listener.onAdWillDisplay(this);
            listener.onAdDisplayed(this);
            main.post(() -> {
                if (!text.contains("skip")) {
                    listener.onAdRewardActionCompleted(this, new HashMap<>());
                }
                content.removeView(adView);
                listener.onAdDismissed(this);
            });
        });
    }

    /** The creative of a placement, or null for no fill; the banner reads it here too. */
    static String readCreative(long placementId) {
        String folder = System.getProperty("stubs.ads");
        if (folder == null) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(Paths.get(folder, Long.toString(placementId))), "UTF-8");
        } catch (IOException | InvalidPathException e) {
            return null;
        }
    }
}
