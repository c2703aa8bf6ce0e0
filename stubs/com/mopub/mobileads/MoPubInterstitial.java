// Stand-in for MoPub's MoPubInterstitial: a full-page ad. Its creative is the file named after its ad
// unit in the folder of the system property "stubs.ads"; without it the load fails with NO_FILL.
// show() puts the creative up in a full-screen dialog and completes by itself: shown, then dismissed.
// A tap (performClick) on the dialog's content while it is up reports a click.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

/**
 * Every callback is posted to the main looper.
 */
public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private String keywords;
    /** The loaded creative, until it is shown. */
    private volatile String readyCreative;
    private volatile boolean destroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * The keywords are stored but never read, while MoPub sends them with the ad request for
     * targeting.
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                readyCreative = MoPubView.readCreative(adUnitId);
                if (!live()) {
                    return;
                }
                if (readyCreative != null) {
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
                } else {
                    listener.onInterstitialFailed(MoPubInterstitial.this,
                            adUnitId == null ? MoPubErrorCode.MISSING_AD_UNIT_ID : MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    /** True from a successful load until the ad is shown. */
    public boolean isReady() {
        return readyCreative != null && !destroyed;
    }

    public void show() {
        if (!isReady()) {
            return;
        }
        final String creative = readyCreative;
        readyCreative = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                WebView view = new WebView(activity);
                view.loadDataWithBaseURL(null, creative, "text/html", "UTF-8", null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (live()) {
                                    listener.onInterstitialClicked(MoPubInterstitial.this);
                                }
                            }
                        });
                    }
                });
                dialog.setContentView(view);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (live()) {
                            listener.onInterstitialDismissed(MoPubInterstitial.this);
                        }
                    }
                });
                dialog.show();
                if (live()) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                }
                // The ad closes by itself on a later turn of the looper.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /** No callbacks come after this. */
    public void destroy() {
        destroyed = true;
        readyCreative = null;
    }

    private boolean live() {
        return !destroyed && listener != null;
    }
}
