/*
 * The common base for full-screen ad adapters, adding nothing to BaseAdapter.
 */
package com.ixtenix.ads.adapters;

import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * A full-screen ad (interstitial or rewarded) that the network shows itself.
 */
public abstract class FullpageAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public FullpageAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }
}
