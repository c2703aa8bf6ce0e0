/*
 * Titleless dialog built from dlg_no_internet; its close button plays the click sound and
 * dismisses it, and, since it keeps the default cancelable setting, back also closes it.
 */
package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.ixtenix.o7vessel.R;

/**
 * Says that the step needs a connection, with a button that closes it.
 */
public class NoInternetConnectionDialog extends Dialog {

    public NoInternetConnectionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_no_internet);
        Util.dismissOnClick(this, R.id.btnNoInternetClose);
    }
}
