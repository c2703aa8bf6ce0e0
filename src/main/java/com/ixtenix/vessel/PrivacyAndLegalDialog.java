/*
 * Titleless dialog that renders the privacy_and_legal_text string as HTML with tappable links, and
 * closes through its close button with the click sound.
 */
package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

/**
 * The privacy policy and legal notes, with their links, and a button that closes it.
 */
public class PrivacyAndLegalDialog extends Dialog {

    public PrivacyAndLegalDialog(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_privacy_and_legal);
        TextView text = findViewById(R.id.tvPrivacyAndLegalText);
        // Html.fromHtml turns the string's markup, anchors included, into spans; the one-argument
        // form is deprecated, hence the suppression.
        text.setText(Html.fromHtml(getContext().getString(R.string.privacy_and_legal_text)));
        // Without LinkMovementMethod the anchor spans still render, but tapping them does nothing.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        Util.dismissOnClick(this, R.id.btnPrivacyAndLegalClose);
    }
}
