/*
 * Singleton queue that hands dialogs out first in, first out. Only the dialog on screen is
 * tracked. Its dismiss listener clears it and shows the oldest waiting dialog, so each dismissal
 * drains the queue one step.
 */
package com.ixtenix.vessel.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Shows one dialog at a time: a dialog added while another queued one shows waits until that one
 * is dismissed. Used on the UI thread only.
 */
public class VesselDialogQueue {

    private static VesselDialogQueue instance;

    /**
     * Unbounded and kept in arrival order.
     */
    private final Queue<Dialog> waiting = new ArrayDeque<>();
    private Dialog showing;

    public static synchronized VesselDialogQueue getInstance() {
        if (instance == null) {
            instance = new VesselDialogQueue();
        }
        return instance;
    }

    public void addToQueueOrShow(Dialog dialog) {
        // A dialog waits only while the tracked one is still on screen; with nothing tracked, or
        // the tracked one hidden, it is shown at once.
        if (showing != null && showing.isShowing()) {
            waiting.add(dialog);
        } else {
            show(dialog);
        }
    }

    private void show(Dialog dialog) {
        showing = dialog;
        // Replaces any dismiss listener the dialog already had, since a Dialog holds only one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissed) {
                showing = null;
                Dialog next = waiting.poll();
                if (next != null) {
                    show(next);
                }
            }
        });
        dialog.show();
    }
}
