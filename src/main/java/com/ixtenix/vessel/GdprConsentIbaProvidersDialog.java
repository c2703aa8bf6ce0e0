/*
 * Consent dialog in which agree and disagree both record a choice. The agree flag goes to O7SDK as
 * the ad-tracking status and, together with the scene from setMode, into a preferences-question
 * event. Call setMode, and enableCloseButton if wanted, before show, because onCreate reads
 * closeEnabled to set the close button's visibility. A call to enableCloseButton after creation
 * updates the button directly instead.
 */
package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;

/**
 * The consent tool for interest-based ads, listing their providers. It must be answered (agree or
 * disagree) unless enableCloseButton() was called; the answer is saved as the ad-tracking switch
 * and sent as an event with the scene that opened the tool.
 */
public class GdprConsentIbaProvidersDialog extends Dialog implements View.OnClickListener {

    /**
     * Sent as-is in the event; it stays null if setMode is never called.
     */
    private String mode;
    private boolean closeEnabled;
    private View closeButton;

    public GdprConsentIbaProvidersDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    /**
     * The scene the tool was opened from, e.g. ConsentFromSceneType.SETTINGS.getValue().
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public void enableCloseButton() {
        closeEnabled = true;
        setCancelable(true);
        // closeButton is null until onCreate, which then applies closeEnabled itself.
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_gdpr_consent);
        closeButton = findViewById(R.id.btnGdprConsentClose);
        closeButton.setVisibility(closeEnabled ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(this);
        findViewById(R.id.btnGdprConsentAgree).setOnClickListener(this);
        findViewById(R.id.btnGdprConsentDisagree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Util.playButtonClickSoundEffect(getContext());
        int id = v.getId();
        // The close button records nothing; any other button counts as an answer, and only the
        // agree id gives true, so disagree sends false.
        if (id != R.id.btnGdprConsentClose) {
            boolean agreed = id == R.id.btnGdprConsentAgree;
            O7SDK.setAdTrackingEnabledStatus(getContext(), agreed);
            O7SDK.addAndSendEvent("preferences-question", "data-protection", agreed ? "agree" : "disagree", mode,
                    null, null, null, null, null, false);
        }
        // Every button, close included, dismisses the dialog.
        dismiss();
    }
}
