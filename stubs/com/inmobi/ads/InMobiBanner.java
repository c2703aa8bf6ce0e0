// Stand-in for the InMobi SDK's banner view.
package com.inmobi.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The creative is the file named after the placement id in the folder of the system property
 * "stubs.ads"; no file is no fill, and a file whose text is "error" fails the load. A loaded
 * creative's text is shown in the banner. Callbacks are posted to the main looper. A tap is an
 * interaction; when the creative contains "mraid.expand" the tap also opens it over the
 * activity's content (displayed), and it closes by itself (dismissed).
 */
public class InMobiBanner extends FrameLayout {
    private static final long REFRESH_INTERVAL_MS = 60 * 1000;

    private final Activity activity;
    private final long placementId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BannerAdListener listener;
    private boolean autoRefresh = true;
    private String creative;

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    public InMobiBanner(Activity activity, long placementId) {
        super(activity);
        this.activity = activity;
        this.placementId = placementId;
        setOnClickListener(v -> tap());
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * When on (the default), a loaded banner loads a new creative every minute.
     */
    public void setEnableAutoRefresh(boolean enabled) {
        this.autoRefresh = enabled;
    }

    public void setBannerSize(int widthDp, int heightDp) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(widthDp * density));
        setMinimumHeight(Math.round(heightDp * density));
    }

    public void load() {
        main.post(() -> {
            String text = InMobiInterstitial.readCreative(placementId);
            if (text == null || text.trim().equals("error")) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(text == null
                        ? InMobiAdRequestStatus.StatusCode.NO_FILL : InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR));
                return;
            }
            creative = text;
            removeAllViews();
            TextView body = new TextView(getContext());
            body.setText(text);
            addView(body);
            listener.onAdLoadSucceeded(this);
            if (autoRefresh) {
                main.postDelayed(this::load, REFRESH_INTERVAL_MS);
            }
        });
    }

    private void tap() {
        String text = creative;
        if (text == null) {
            return;
        }
        main.post(() -> {
            listener.onAdInteraction(this, new HashMap<>());
            if (!text.contains("mraid.expand")) {
                return;
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            TextView expanded = new TextView(activity);
            expanded.setText(text);
            content.addView(expanded, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdDisplayed(this);
            main.post(() -> {
                content.removeView(expanded);
                listener.onAdDismissed(this);
            });
        });
    }
}
