/*
 * Compound view that inflates its label and indicator into itself and keeps the checked flag only
 * as View's selected state, so selector drawables follow it. The label text comes from the
 * itemLabel XML attribute, and its typeface from Util's default font. The programmatic setters
 * change the state silently; only onClick flips it and then reports the new value.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.o7vessel.R;

/**
 * A settings row: a label and a check indicator. The check state is the row's selected state,
 * which its indicator draws. A tap flips it and then tells the callback; the setters do not.
 */
public class SettingsCheckItem extends LinearLayout implements View.OnClickListener {

    public interface SettingsCheckItemCallback {
        void onCheckedChanged(boolean isChecked);
    }

    /**
     * Holds one callback; a later setSettingsCallback replaces it, and null stops the reports.
     */
    private SettingsCheckItemCallback callback;

    public SettingsCheckItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // attachToRoot true places the layout's views under this LinearLayout, so the findViewById
        // call below finds them.
        LayoutInflater.from(context).inflate(R.layout.view_settings_check_item, this, true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsCheckItem);
        TextView label = findViewById(R.id.tvSettingsCheckItemLabel);
        label.setText(a.getText(R.styleable.SettingsCheckItem_itemLabel));
        // getDefaultFont returns null when the app ships no font asset.
        label.setTypeface(Util.getDefaultFont(context));
        // A TypedArray must be recycled after reading; the label text has already been copied out
        // of it.
        a.recycle();
        setClickable(true);
        setOnClickListener(this);
    }

    public void setOptionChecked() {
        setSelected(true);
    }

    public void setOptionUnchecked() {
        setSelected(false);
    }

    public void setSettingsCallback(SettingsCheckItemCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Computed before setSelected so the callback gets the value just set: tapping an
        // unchecked row reports true.
        boolean checked = !isSelected();
        setSelected(checked);
        if (callback != null) {
            callback.onCheckedChanged(checked);
        }
    }
}
