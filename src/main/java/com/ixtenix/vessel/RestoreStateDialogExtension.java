/*
 * Lets the host change the restore-state dialog's content and its new-game flow without changing
 * RestoreStateDialog; the dialog itself is passed in so implementations can reach its views.
 */
package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;

import org.json.JSONObject;

/**
 * Fills and drives the restore-state dialog's views. The dialog calls initialiseExtensionFields
 * once its content view is set; the two options return true when they handled the step.
 */
public interface RestoreStateDialogExtension {

    void initialiseExtensionFields(JSONObject userState, Context context, Dialog dialog);

    boolean showNewGameConfirmOption(Dialog dialog);

    boolean closeNewGameConfirmOption(Dialog dialog);
}
