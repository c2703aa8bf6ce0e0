/*
 * The base for native ad adapters, which render into views the host supplies instead of showing
 * the ad themselves. showNativeAd renders the fetched ad and closeNativeAd detaches it.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;

import java.util.Map;

/**
 * A native ad, rendered into views that the host owns.
 */
public abstract class NativeAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public NativeAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    /**
     * Renders the fetched ad into the host's views, keyed "NativeAdsIconView",
     * "NativeAdsTitleLabel", "NativeAdsDescriptionLabel", "NativeAdsCtaButton",
     * "NativeAdsMediaView" and "NativeAdsContainerView". True when a render was requested.
     */
    public abstract boolean showNativeAd(Activity activity, Map<String, View> views);

    /**
     * Detaches the shown ad.
     */
    public abstract void closeNativeAd();
}
