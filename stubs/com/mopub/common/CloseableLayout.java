// Stand-in for MoPub's CloseableLayout: the container that an expanded MRAID creative is shown in.
package com.mopub.common;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * MoPubView adds one to the activity content when a creative expands, and removes it when the
 * creative closes.
 */
public class CloseableLayout extends FrameLayout {

    /**
     * Unlike MoPub's CloseableLayout, this one adds no close button.
     */
    public CloseableLayout(Context context) {
        super(context);
    }
}
