/*
 * Adapts an IQzone native ad to NativeAdapter, with this adapter as the SDK's AdEventsListener.
 * fetch creates a fresh IQzoneNativeAd for the placement and starts a preloaded load. The SDK then
 * calls adLoaded or adFailedToLoad, which report to the base class. showNativeAd binds the
 * caller's named views and renders the preloaded ad into the container, and closeNativeAd detaches
 * it. All three methods share the ad object field, so fetch has to run before the other two.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqzone.android.AdEventsListener;
import com.iqzone.android.nativeads.IQzoneNativeAd;
import com.iqzone.android.nativeads.InflatedIQZoneNativeViewBinderBuilder;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration parameters:
 *      (string) placement: IQZone placement string
 */
public class IQZoneNativeAdapter extends NativeAdapter<IQZoneNativeAdapter.GridParams> implements AdEventsListener {
    private static final String TAG = Logger.createTag(IQZoneNativeAdapter.class);

    /**
     * Replaced on every fetch and null until the first one, which is why showNativeAd checks it
     * before rendering.
     */
    private IQzoneNativeAd mIQZoneNativeAd;

    /**
     * Holds the configured placement string; getParams renders it as text, so placement "abc"
     * gives "placement=abc".
     */
    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {
        }
        public GridParams(String placement) {
            this.placement = placement;
        }

        protected String getParams() {
            return "placement=" + placement;
        }
    }

    public IQZoneNativeAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }


    // AdEventsListener implementation
    @Override
    public void adLoaded() {
        super.onAdLoadSuccess();
    }

    @Override
    public void adFailedToLoad() {
        // Every load failure is reported as BANNER_NO_FILL, because the listener call carries no
        // error detail to map.
        super.onAdLoadFailed(O7LoadStatus.BANNER_NO_FILL);
    }

    @Override
    public void adImpression() {
    }

    @Override
    public void adDismissed() {
    }

    @Override
    public void videoStarted() {
        super.onAdShowSuccess();
    }

    @Override
    public void videoCompleted(boolean skipped) {
        // A video watched to the end (skipped is false) closes with true; a skipped one closes
        // with false.
        super.onAdClosed(!skipped);
    }

    @Override
    public boolean showNativeAd(Activity activity, Map<String, View> views) {
        Logger.debug(TAG, "showNativeAd()");

        // The caller must supply all six keys, each mapped to a view of the cast type: a missing
        // key gives null, which the getId calls below dereference, and a wrong type throws
        // ClassCastException.
        ImageView iconView = (ImageView) views.get("NativeAdsIconView");
        TextView titleView = (TextView) views.get("NativeAdsTitleLabel");
        TextView descView = (TextView) views.get("NativeAdsDescriptionLabel");
        Button ctaBtn = (Button) views.get("NativeAdsCtaButton");
        LinearLayout mediaView = (LinearLayout) views.get("NativeAdsMediaView");
        LinearLayout containerView = (LinearLayout) views.get("NativeAdsContainerView");
        // The privacy icon and text views are built here rather than taken from views, and get
        // generated ids so the binder can refer to them by id.
        ImageView privacyImgView = new ImageView(activity);
        privacyImgView.setId(View.generateViewId());
        TextView privacyTextView = new TextView(activity);
        privacyTextView.setId(View.generateViewId());

        // The binder is rooted at the container view, and each ad asset is bound by the id of the
        // view that will hold it, for example the description text to descView and the main image
        // to the media layout.
        InflatedIQZoneNativeViewBinderBuilder builder = new InflatedIQZoneNativeViewBinderBuilder(containerView);

        builder.callToActionId(ctaBtn.getId()).iconImageId(iconView.getId()).textId(descView.getId());
        builder.titleId(titleView.getId()).mainImageId(mediaView.getId());
        builder.privacyInformationIconImageId(privacyImgView.getId()).privacyCallToActionId(privacyTextView.getId());

        // Rendering happens only once fetch has created an ad; show success is reported and true
        // returned in either case.
        if (this.mIQZoneNativeAd != null)
            this.mIQZoneNativeAd.renderVerifiedPreloadedAd(builder.build());

        super.onAdShowSuccess();
        return true;
    }

    @Override
    public void closeNativeAd() {
        this.mIQZoneNativeAd.onDetached();
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);

        Logger.debug(TAG, "setup()");
        // GDPR state is pushed here and again before each load in fetch.
        IQZoneManager.updateGDPR(this);
    }

    @Override
    public void show(Activity activity) {
    }

    @Override
    public void fetch(Activity activity) {
        Logger.debug(TAG, "fetch()");
        IQZoneManager.updateGDPR(this);

        // A new ad object per fetch, with this adapter as listener and an empty parameter map; it
        // is attached to the activity before the load starts.
        this.mIQZoneNativeAd = new IQzoneNativeAd(activity, getPlacementId(), this, new HashMap<>(), null);

        this.mIQZoneNativeAd.onAttached(activity);
        this.mIQZoneNativeAd.loadVerifiedPreloadedAd();
    }

    @Override
    public String getPlacementId() {
        // In test mode a fixed test placement string replaces the configured one.
        if (isTestMode()) {
            return "WFltc1NQaUEzN1hCRkw0Zk9RWmhlTWkwbUlmd1NFRGNGS296U29YRkw3QVdGTDlx";
        } else {
            return getGridParams().placement;
        }
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
