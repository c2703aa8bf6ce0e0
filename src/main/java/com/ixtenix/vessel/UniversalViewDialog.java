/*
 * Titleless dialog whose texts come from its layout. The close button only dismisses it, while the
 * rate button first opens the store listing.
 */
package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixtenix.o7vessel.R;

/**
 * A general-purpose message (by default, asking to rate the app): the title and text come from
 * universal_dialog_title and universal_dialog_message. One button opens the app's store page and
 * closes it, another only closes it.
 */
public class UniversalViewDialog extends Dialog {

    public UniversalViewDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_universal_view);
        Util.dismissOnClick(this, R.id.btnUniversalDialogClose);
        findViewById(R.id.btnUniversalDialogRate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.playButtonClickSoundEffect(getContext());
                // Builds a market-scheme link with the running app's package name as the id, so it
                // follows whichever app hosts the vessel; navigateToUrl only logs when no store
                // app handles it.
                Util.navigateToUrl(getContext(), "market://details?id=" + getContext().getPackageName());
                // Dismissed even when no store opened.
                dismiss();
            }
        });
    }
}
