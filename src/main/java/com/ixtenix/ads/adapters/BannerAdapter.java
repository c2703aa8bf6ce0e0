/*
 * An ad network adapter for ads shown inside the host's layout. It tracks whether the latest fetch
 * succeeded and turns show into a success or failure report.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * An in-view ad. Whoever adds getView() to a layout displays it; show only reports whether there
 * is a loaded view to display.
 */
public abstract class BannerAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    /** The latest fetch loaded. */
    private boolean loaded;

    public BannerAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    /**
     * The banner view, null before the first fetch.
     */
    public abstract View getView();

    @Override
    protected void onAdLoadSuccess() {
        // Set before super reports the load, so a handler that calls show while handling the event
        // already sees the ad as loaded.
        loaded = true;
        super.onAdLoadSuccess();
    }

    @Override
    protected void onAdLoadFailed(O7LoadStatus status) {
        // A failed refetch makes show fail, even though an earlier view may still exist.
        loaded = false;
        super.onAdLoadFailed(status);
    }

    @Override
    public void show(Activity activity) {
        if (loaded && getView() != null) {
            // BaseAdapter reports this once per load; further calls are dropped until the next
            // load or close.
            onAdShowSuccess();
        } else {
            onAdShowFail();
        }
    }
}
