// Stand-in for the IQZone SDK's builder of a native-ad view binder.
package com.iqzone.android.nativeads;

import android.view.View;

/**
 * Records, for each text asset, the id of the view in the container that shows it. The stand-in's
 * creatives are text only, so the image ids are accepted and the image views left as they are.
 */
public class InflatedIQZoneNativeViewBinderBuilder {
    private final View container;
    private int titleId = View.NO_ID;
    private int textId = View.NO_ID;
    private int callToActionId = View.NO_ID;

    public InflatedIQZoneNativeViewBinderBuilder(View container) {
        this.container = container;
    }

    public InflatedIQZoneNativeViewBinderBuilder titleId(int id) {
        titleId = id;
        return this;
    }

    public InflatedIQZoneNativeViewBinderBuilder textId(int id) {
        textId = id;
        return this;
    }

    public InflatedIQZoneNativeViewBinderBuilder callToActionId(int id) {
        callToActionId = id;
        return this;
    }

    public InflatedIQZoneNativeViewBinderBuilder iconImageId(int id) {
        return this;
    }

    public InflatedIQZoneNativeViewBinderBuilder mainImageId(int id) {
        return this;
    }

    public InflatedIQZoneNativeViewBinderBuilder privacyInformationIconImageId(int id) {
        return this;
    }

    public InflatedIQZoneNativeViewBinderBuilder privacyCallToActionId(int id) {
        return this;
    }

    public InflatedIQZoneNativeViewBinder build() {
        return new InflatedIQZoneNativeViewBinder(container, new int[] {titleId, textId, callToActionId});
    }
}
