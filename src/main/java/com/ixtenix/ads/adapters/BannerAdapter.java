package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * An in-view ad. Whoever adds getView() to a layout displays it; show only reports whether there
 * is a view to display.
 */
public abstract class BannerAdapter<T extends BaseAdapter.GridParams> extends BaseAdapter<T> {

    public BannerAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    /**
     * The banner view, null before the first fetch.
     */
    public abstract View getView();

    @Override
    public void show(Activity activity) {
        if (getView() != null) {
            onAdShowSuccess();
        } else {
            onAdShowFail();
        }
    }
}
