// Stand-in for the IQZone SDK's native-ad view binder, the type that
// InflatedIQZoneNativeViewBinderBuilder.build() returns.
package com.iqzone.android.nativeads;

import android.view.View;
import android.widget.TextView;

/**
 * A container and the ids of its title, text and call-to-action views.
 */
public class InflatedIQZoneNativeViewBinder {
    private final View container;
    private final int[] assetIds;

    InflatedIQZoneNativeViewBinder(View container, int[] assetIds) {
        this.container = container;
        this.assetIds = assetIds;
    }

    /**
     * Sets the assets (title, text, call to action, in that order) on the views found in the
     * container; ids missing from it are skipped.
     */
    void fill(String[] assets) {
        for (int i = 0; i < assetIds.length && i < assets.length; i++) {
            View view = assetIds[i] == View.NO_ID ? null : container.findViewById(assetIds[i]);
            if (view instanceof TextView) {
                ((TextView) view).setText(assets[i]);
            }
        }
    }
}
