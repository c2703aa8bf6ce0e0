/*
 * Gives the floater an adapter for event reporting, while its own view does the loading and
 * showing. It reports nothing unless another object calls the protected onAd* methods.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.ads.interfaces.O7AdType;

/**
 * The floater's identity in ad events. The floater loads and shows through its own view, so fetch
 * and show do nothing here.
 */
public class FloaterAdapter extends BaseAdapter<BaseAdapter.GridParams> {

    public FloaterAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    /**
     * Sends no load event; any load result must come from the floater's view.
     */
    @Override
    public void fetch(Activity activity) {
    }

    @Override
    public void show(Activity activity) {
    }

    /**
     * Null: the floater's unit id is held by its view, not by the adapter.
     */
    @Override
    public String getPlacementId() {
        return null;
    }

    @Override
    protected GridParams newGridParams() {
        // The floater has no grid parameters of its own.
        return new GridParams();
    }
}
