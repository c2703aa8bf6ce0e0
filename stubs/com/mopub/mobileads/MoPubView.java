// Stand-in for MoPub's MoPubView: a banner view that loads one HTML creative per loadAd(). The creative
// of an ad unit is the file named after it in the folder of the system property "stubs.ads"; without it
// the load fails with NO_FILL. A tap (performClick) on the creative's MraidWebView reports a click, and
// expands the ad when the creative's text contains "mraid.expand".
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mopub.common.CloseableLayout;
import com.mopub.mraid.MraidBridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Every callback is posted to the main looper. A load calls loadCustomEvent with the creative under
 * "Html-Response-Body", whose base adds an MraidWebView through addView, then reports loaded.
 */
public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private static final String HTML_BODY = "Html-Response-Body";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OnClickListener tapListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            tap();
        }
    };
    private BannerAdListener bannerAdListener;
    private String unitId;
    private String creativeText;
    private MraidBridge.MraidWebView creativeView;
    private CloseableLayout expandedLayout;

    public MoPubView(Context context) {
        super(context);
    }

    /** The stand-in never refreshes by itself; it loads only on loadAd(). */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        bannerAdListener = listener;
    }

    /** Test and live requests get the same fill from stubs.ads. */
    public void setTesting(boolean testing) {
    }

    public void setAdUnitId(String adUnitId) {
        unitId = adUnitId;
    }

    public String getAdUnitId() {
        return unitId;
    }

    /** Targeting does not change the fill from stubs.ads. */
    public void setKeywords(String keywords) {
    }

    /** The Activity this view was created with, or null when its context is not one. */
    public Activity getActivity() {
        return getContext() instanceof Activity ? (Activity) getContext() : null;
    }

    /** Requests one ad for the current ad unit; exactly one loaded or failed follows. */
    public void loadAd() {
        final String requestedUnit = unitId;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String creative = readCreative(requestedUnit);
                if (creative == null) {
                    if (bannerAdListener != null) {
                        bannerAdListener.onBannerFailed(MoPubView.this,
                                requestedUnit == null ? MoPubErrorCode.MISSING_AD_UNIT_ID : MoPubErrorCode.NO_FILL);
                    }
                    return;
                }
                Map<String, String> serverExtras = new HashMap<>();
                serverExtras.put(HTML_BODY, creative);
                loadCustomEvent(MraidBridge.class.getName(), serverExtras);
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    /** Replaces the shown creative with the one in serverExtras. */
    protected void loadCustomEvent(String customEventClassName, Map<String, String> serverExtras) {
        // customEventClassName is ignored here, and the creative always goes into an MraidWebView;
        // MoPub instead loads the banner custom event class it names.
        detach(creativeView);
        creativeText = serverExtras.get(HTML_BODY);
        creativeView = new MraidBridge.MraidWebView(getContext(), new Runnable() {
            @Override
            public void run() {
                closeCreative();
            }
        });
        creativeView.loadDataWithBaseURL(null, creativeText, "text/html", "UTF-8", null);
        creativeView.setOnClickListener(tapListener);
        addView(creativeView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void tap() {
        if (creativeText == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerClicked(MoPubView.this);
                }
                if (expandedLayout == null && creativeText.contains("mraid.expand") && getActivity() != null) {
                    // The creative moves into a CloseableLayout on the activity content.
                    expandedLayout = new CloseableLayout(getContext());
                    detach(creativeView);
                    expandedLayout.addView(creativeView);
                    ((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(expandedLayout);
                    if (bannerAdListener != null) {
                        bannerAdListener.onBannerExpanded(MoPubView.this);
                    }
                }
            }
        });
    }

    /** mraid.close(): an expanded creative comes back into this view, then collapsed is reported. */
    private void closeCreative() {
        final MraidBridge.MraidWebView closing = creativeView;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (expandedLayout != null) {
                    detach(closing);
                    detach(expandedLayout);
                    expandedLayout = null;
                    addView(closing, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                if (bannerAdListener != null) {
                    bannerAdListener.onBannerCollapsed(MoPubView.this);
                }
            }
        });
    }

    private static void detach(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /** The creative of an ad unit, or null for no fill. Also read by MoPubInterstitial and MoPub. */
    public static String readCreative(String adUnitId) {
        String folder = System.getProperty("stubs.ads");
        if (folder == null || adUnitId == null) {
            return null;
        }
        try {
            return Files.readString(Paths.get(folder, adUnitId));
        } catch (IOException | InvalidPathException e) {
            return null;
        }
    }
}
