// Stand-in for MoPub's MoPub facade, rewarded videos only. A video's creative is the file named after its
// ad unit in the folder of the system property "stubs.ads"; without it the load fails with NO_FILL.
// A show plays the creative in a full-screen dialog and completes by itself: started, completed (not
// successful when the creative's text contains "skip"), then closed. A tap (performClick) on the
// dialog's content while it is up reports a click.
package com.mopub.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One listener serves every ad unit and hears each callback with the ad unit's id. All callbacks are
 * posted to the main looper.
 */
public class MoPub {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Loaded, not yet shown creatives by ad unit. */
    private static final Map<String, String> loadedVideos = new ConcurrentHashMap<>();
    private static volatile Activity videoActivity;
    private static volatile MoPubRewardedVideoListener videoListener;

    public static void initializeRewardedVideo(Activity activity) {
        videoActivity = activity;
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        videoListener = listener;
    }

    /**
     * The request parameters are ignored here, while MoPub sends their keywords with the ad
     * request for targeting.
     */
    public static void loadRewardedVideo(final String adUnitId, MoPubRewardedVideoManager.RequestParameters params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String creative = MoPubView.readCreative(adUnitId);
                if (creative != null) {
                    loadedVideos.put(adUnitId, creative);
                }
                MoPubRewardedVideoListener listener = videoListener;
                if (listener == null) {
                    return;
                }
                if (creative != null) {
                    listener.onRewardedVideoLoadSuccess(adUnitId);
                } else {
                    listener.onRewardedVideoLoadFailure(adUnitId,
                            adUnitId == null ? MoPubErrorCode.MISSING_AD_UNIT_ID : MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    /** True from a successful load until the video is shown. */
    public static boolean hasRewardedVideo(String adUnitId) {
        return adUnitId != null && loadedVideos.containsKey(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        final String creative = adUnitId == null ? null : loadedVideos.remove(adUnitId);
        if (creative == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final MoPubRewardedVideoListener listener = videoListener;
                final Dialog dialog = new Dialog(videoActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                WebView view = new WebView(videoActivity);
                view.loadDataWithBaseURL(null, creative, "text/html", "UTF-8", null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onRewardedVideoClicked(adUnitId);
                                }
                            }
                        });
                    }
                });
                dialog.setContentView(view);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (listener != null) {
                            listener.onRewardedVideoClosed(adUnitId);
                        }
                    }
                });
                dialog.show();
                if (listener != null) {
                    listener.onRewardedVideoStarted(adUnitId);
                }
                // The video ends by itself on a later turn of the looper; the close follows it.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRewardedVideoCompleted(Collections.singleton(adUnitId),
                                    new MoPubReward(!creative.contains("skip")));
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
    }
}
