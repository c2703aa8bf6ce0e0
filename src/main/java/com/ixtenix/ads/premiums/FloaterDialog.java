/*
 * A full-screen dialog hosts ad views in an inner frame layout and reports back to a
 * DialogCallback; if the theme passed in is 0 it falls back to the translucent, no-title
 * full-screen theme. Views go in and out through addView and removeView, and taking any view out
 * dismisses the dialog and tells the callback to drop its reference to it. Back presses and
 * close() do not dismiss directly: they hand the frame layout to the callback's close(View), which
 * decides how the content is torn down.
 */
package com.ixtenix.ads.premiums;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ixtenix.ads.premiums.listeners.DialogCallback;
import com.ixtenix.funnetworks.util.Logger;

public class FloaterDialog extends Dialog {
    private DialogCallback dialogCallback;
    private Activity main;

    private FloaterFrameLayout fl;

    FloaterDialog(Context context, int theme, DialogCallback dialogCallback) {
        super(context, theme == 0 ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : theme);

        this.dialogCallback = dialogCallback;
        // The context must be an Activity; show() copies that activity's system UI visibility onto
        // this dialog.
        main = (Activity)context;
        fl = new FloaterFrameLayout(getContext());
        setContentView(fl, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setCancelable(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the first, non-repeated search key press; every other key,
                // including back, gets normal handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
    }

    @SuppressLint("InlinedApi")
    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    void addView(View view) {
        fl.addView(view);
    }

    void removeView(View view) {
        fl.removeView(view);
    }

    @Override public void show() {
        // Showing with FLAG_NOT_FOCUSABLE set, and copying the activity's system UI visibility
        // before super.show(), keeps the dialog in the activity's system UI mode; focusability is
        // restored right after.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().getDecorView().setSystemUiVisibility(main.getWindow().getDecorView().getSystemUiVisibility());
        super.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override public void onBackPressed() {
        close();
    }

    void close() {
        // The inner frame layout, not the dialog, is passed so the callback can find the ad's web
        // view inside it.
        dialogCallback.close(fl);
    }

    private class FloaterFrameLayout extends FrameLayout {
        FloaterFrameLayout(Context context) {
            super(context);
        }
        @Override
        public void addView(View child) {
            super.addView(child);

            Logger.debug("==1190==", "addView = %s", child);
        }

        @Override
        public void removeView(View view) {
            super.removeView(view);

            Logger.debug("==1190==", "removeView = %s", view);
            // Removing any single view dismisses the whole dialog, so it is meant to hold one view
            // at a time; the callback then clears its stored dialog reference.
            dismiss();
            dialogCallback.removeDialogReference();
        }
    }
}
