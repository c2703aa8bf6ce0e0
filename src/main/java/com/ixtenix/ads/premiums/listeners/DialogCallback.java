package com.ixtenix.ads.premiums.listeners;

import android.view.View;

/**
 * The owner of the ad inside a FloaterDialog.
 */
public interface DialogCallback {

    /** Closes the ad found in v, through its mraid.close(). */
    void close(View v);

    /** The dialog dismissed itself; the owner drops its reference. */
    void removeDialogReference();
}
