/*
 * Abstract Dialog base that only forwards the context and theme; it adds no queue handling, so
 * subclasses show directly.
 */
package com.ixtenix.vessel.dialogs;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the vessel's dialogs that show at once, outside VesselDialogQueue, such as settings;
 * dialogs opened over them are queued among themselves only.
 */
public abstract class VesselNonQueueableDialog extends Dialog {

    public VesselNonQueueableDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
