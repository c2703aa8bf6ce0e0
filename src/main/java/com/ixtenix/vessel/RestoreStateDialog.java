/*
 * Uncancellable choice between the cloud save and the local state, which O7Vessel shows through
 * VesselDialogQueue. The extension fills the views from the saved JSON and may turn the new-game
 * button into a confirm step. Restore and a confirmed new game both call back into O7Vessel, which
 * uploads, and then dismiss, which lets the queue show its next dialog.
 */
package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixtenix.R;

import org.json.JSONObject;

/**
 * Offers a saved state found in the cloud against the local one: restore it, or keep the local
 * state as a new game, which the extension asks to confirm. A choice is required.
 */
class RestoreStateDialog extends Dialog implements View.OnClickListener {

    private final JSONObject savedState;
    /**
     * Supplied by the caller; O7Vessel passes a SplashForceRestoreDialogExtension.
     */
    private final RestoreStateDialogExtension extension;

    RestoreStateDialog(Context context, JSONObject savedState, RestoreStateDialogExtension extension) {
        super(context);
        this.savedState = savedState;
        this.extension = extension;
        // Back and outside taps cannot close it, so the dialog ends only through restore or a new
        // game.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_restore_state);
        // Must follow setContentView, since the extension works on this dialog's views.
        extension.initialiseExtensionFields(savedState, getContext(), this);
        findViewById(R.id.btnRestoreSavedGame).setOnClickListener(this);
        findViewById(R.id.btnNewGame).setOnClickListener(this);
        findViewById(R.id.btnNewGameConfirm).setOnClickListener(this);
        findViewById(R.id.btnNewGameBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Util.playButtonClickSoundEffect(getContext());
        int id = v.getId();
        if (id == R.id.btnRestoreSavedGame) {
            O7Vessel.restoreSavedState(savedState);
            dismiss();
        } else if (id == R.id.btnNewGame) {
            // false means the extension shows no confirm step, so the new game starts at once;
            // true waits for btnNewGameConfirm or btnNewGameBack.
            if (!extension.showNewGameConfirmOption(this)) {
                startNewGame();
            }
        } else if (id == R.id.btnNewGameConfirm) {
            startNewGame();
        } else if (id == R.id.btnNewGameBack) {
            // Its boolean result is ignored, and the dialog stays open either way.
            extension.closeNewGameConfirmOption(this);
        }
    }

    private void startNewGame() {
        O7Vessel.keepLocalState();
        dismiss();
    }
}
