package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.ixtenix.o7vessel.R;

/**
 * A general-purpose message (by default, asking to rate the app): the title and text come from
 * universal_dialog_title and universal_dialog_message; a button closes it.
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
    }
}
