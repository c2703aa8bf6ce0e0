/*
 * Fills a restore-state dialog with two summaries: the zone from the user state passed to
 * initialiseExtensionFields, and the zone, coins and keys from the state O7Vessel reads locally.
 * In both, the zone is the "id" of the last object in the "rD" array, and only desert, jungle and
 * arctic map to an icon and title. showNewGameConfirmOption and closeNewGameConfirmOption swap the
 * confirm panel against the saved-game and new-game panels using 200 ms alpha animations.
 */
package com.ixtenix.vessel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ixtenix.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashForceRestoreDialogExtension implements RestoreStateDialogExtension {

    @Override
    public void initialiseExtensionFields(JSONObject userState, Context context, Dialog dialog) {
        ImageView ivRestoreZoneIcon = dialog.findViewById(R.id.ivRestoreZoneIcon);
        OutlineableTextView txbRestoreZoneTitle = dialog.findViewById(R.id.txbRestoreZoneTitle);
        // Stays empty if any JSONException occurs (no "rD", no last object, no "id"); the early
        // return then also skips initNewGameFields.
        String zoneId = "";
        try {
            JSONArray rD = userState.getJSONArray("rD");
            zoneId = rD.getJSONObject(rD.length() - 1).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (zoneId.isEmpty()) {
            return;
        }
        // An unknown id leaves the views as laid out, but the new-game fields are still filled.
        switch (zoneId) {
            case "desert":
                ivRestoreZoneIcon.setImageResource(R.drawable.desert);
                txbRestoreZoneTitle.setText(R.string.restore_desert_text);
                break;

            case "jungle":
                ivRestoreZoneIcon.setImageResource(R.drawable.jungle);
                txbRestoreZoneTitle.setText(R.string.restore_jungle_text);
                break;

            case "arctic":
                ivRestoreZoneIcon.setImageResource(R.drawable.arctic);
                txbRestoreZoneTitle.setText(R.string.restore_arctic_text);
                break;
        }
        initNewGameFields(dialog);
    }

    private void initNewGameFields(Dialog dialog) {
        OutlineableTextView coinsTextView;
        OutlineableTextView keysTextView;
        ImageView ivRestoreZoneIcon;
        OutlineableTextView txbRestoreZoneTitle;
        String zoneCurrentId = "";
        String coins = "";
        String keys = "";
        // Reads the locally stored state, not the userState passed to initialiseExtensionFields.
        String userState = O7Vessel.readUserState();


        coinsTextView = dialog.findViewById(R.id.txbRestoreCurrency1_mock);
        keysTextView = dialog.findViewById(R.id.txbRestoreCurrency2_mock);
        ivRestoreZoneIcon = dialog.findViewById(R.id.ivNewGameIcon);
        txbRestoreZoneTitle = dialog.findViewById(R.id.txbNewGameTitle);

        try {
            JSONObject userStateObject = new JSONObject(userState);
            JSONArray rD = userStateObject.getJSONArray("rD");
            zoneCurrentId = rD.getJSONObject(rD.length() - 1).getString("id");
            // "cVs.coins.b" walks cVs, then coins, then reads "b"; any missing step yields "0".
            coins = getUserStateObjectByPath(userStateObject, "cVs.coins.b", "0");
            keys = getUserStateObjectByPath(userStateObject, "cVs.keys.b", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no current zone the method returns before the coin and key texts are set.
        if (zoneCurrentId.isEmpty()) {
            return;
        }

        coinsTextView.setText(coins);
        keysTextView.setText(keys);

        switch (zoneCurrentId) {
            case "desert":
                ivRestoreZoneIcon.setImageResource(R.drawable.desert);
                txbRestoreZoneTitle.setText(R.string.restore_desert_text);
                break;

            case "jungle":
                ivRestoreZoneIcon.setImageResource(R.drawable.jungle);
                txbRestoreZoneTitle.setText(R.string.restore_jungle_text);
                break;

            case "arctic":
                ivRestoreZoneIcon.setImageResource(R.drawable.arctic);
                txbRestoreZoneTitle.setText(R.string.restore_arctic_text);
                break;
        }
    }

    // Follows a dot-separated path of nested objects and returns the string at its end, or the default.
    private String getUserStateObjectByPath(JSONObject userStateObject, String path, String defaultValue) {
        // An empty default is returned at once without reading the path.
        if (defaultValue.isEmpty()) {
            return defaultValue;
        }
        String[] objectPath = path.split("\\.");
        try {
            for (int index = 0; index < objectPath.length; index++) {
                // Only the last segment assigns the result, so a failure at any earlier step
                // returns the default unchanged; for "cVs.keys.b" with no "keys" object the result
                // is "0".
                if (index == objectPath.length - 1) {
                    defaultValue = userStateObject.getString(objectPath[index]);
                } else {
                    userStateObject = userStateObject.getJSONObject(objectPath[index]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    @Override
    public boolean showNewGameConfirmOption(Dialog dialog) {
        View llNewGameConfirm;
        View savedGameFoundLayout;
        View llNewGame;
        llNewGameConfirm = dialog.findViewById(R.id.llNewGameConfirm);
        savedGameFoundLayout = dialog.findViewById(R.id.savedGameFoundLayout);
        llNewGame = dialog.findViewById(R.id.llNewGame);

        animateShowView(llNewGameConfirm);
        animateHideView(savedGameFoundLayout);
        animateHideView(llNewGame);
        // Always returns true after starting the animations.
        return true;
    }

    @Override
    public boolean closeNewGameConfirmOption(Dialog dialog) {
        View llNewGameConfirm;
        View savedGameFoundLayout;
        View llNewGame;

        llNewGameConfirm = dialog.findViewById(R.id.llNewGameConfirm);
        savedGameFoundLayout = dialog.findViewById(R.id.savedGameFoundLayout);
        llNewGame = dialog.findViewById(R.id.llNewGame);

        animateHideView(llNewGameConfirm);
        animateShowView(savedGameFoundLayout);
        animateShowView(llNewGame);
        return true;
    }

    private void animateHideView(View view) {
        // Fades alpha from 1 to 0 over 200 ms, with no fill after the animation ends.
        Animation hideAnim = new AlphaAnimation(1.0f, 0.0f);
        hideAnim.setDuration(200);
        hideAnim.setFillAfter(false);
        view.startAnimation(hideAnim);
        view.setVisibility(View.GONE);
    }

    private void animateShowView(View view) {
        // Fades alpha from 0 to 1 over 200 ms and keeps the final alpha.
        Animation showAnim = new AlphaAnimation(0.0f, 1.0f);
        showAnim.setDuration(200);
        showAnim.setFillAfter(true);
        view.startAnimation(showAnim);
        view.setVisibility(View.VISIBLE);
    }
}
