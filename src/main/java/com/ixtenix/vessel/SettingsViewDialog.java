/*
 * Shows a full-height settings dialog whose rows are built in onCreate from the "prefs"
 * SharedPreferences file, O7SDK consent and age-gate state, and GameCenterHelper sign-in state,
 * then written back through per-row callbacks. The push toggle works in two steps: a tap asks
 * O7SDK to subscribe or unsubscribe, and the outcome arrives as EventBus events that onEvent turns
 * into the checked state. The EventBus listeners are added in onCreate and removed in onStop.
 * GameCenterHelper reports sign-in results to onSignInSucceeded and onSignInFailed, which update
 * the label and may commit and sync user state. A static flag, set in onStart and cleared on back
 * or close, is read through isSettingsOpen.
 */
package com.ixtenix.vessel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.consent.ConsentFromSceneType;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.vessel.dialogs.VesselDialogQueue;
import com.ixtenix.vessel.dialogs.VesselNonQueueableDialog;

public class SettingsViewDialog extends VesselNonQueueableDialog implements View.OnClickListener, EventListener,
        GameCenterHelper.GameCenterSignInListener {

    private ImageButton btnCloseSettingsView;
    private SettingsCheckItem settingsItemPushNotifications;

    private TextView txbGoogleSignInText;
    private TextView tvSettingsAppName;
    private TextView tvSettingsUdidHash;

    private Button btnPrivacyAndLegal;
    private Button btnContact;
    private Button btnShowConsentTool;

    /**
     * Static, so it is shared by every instance; set true in onStart and cleared only by
     * onBackPressed and the close button.
     */
    private static volatile boolean mSettingsOpen = false;

    SettingsViewDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the window is set up before content is
        // attached.
        Util.setWindowToFullScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_settings_view);

        // Captured once; every callback below acts on the activity that was running when the
        // dialog was created.
        final Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        // Makes this dialog the receiver of sign-in results, so onSignInSucceeded and
        // onSignInFailed can rewrite txbGoogleSignInText.
        GameCenterHelper.setSignInListener(this);
        // onEvent ticks the push toggle on and off for these two events.
        EventBus.getInstance().addListener(O7SDK.EVENT_PUSH_SUBSCRIBED, this);
        EventBus.getInstance().addListener(O7SDK.EVENT_PUSH_UNSUBSCRIBED, this);
        final LinearLayout googleSignInButtonLayout = findViewById(R.id.btnGoogleSignIn);
        btnCloseSettingsView = findViewById(R.id.btnCloseSettingsView);
        tvSettingsAppName = findViewById(R.id.tvSettingsAppName);
        TextView tvSettingsAppCopyright = findViewById(R.id.tvSettingsAppCopyright);
        tvSettingsUdidHash = findViewById(R.id.tvSettingsUdidHash);
        TextView tvSettingsTitle = findViewById(R.id.tvSettingsTitle);
        SettingsCheckItem settingsItemMusic = findViewById(R.id.settingsItemMusic);
        SettingsCheckItem settingsItemSFX = findViewById(R.id.settingsItemSFX);
        SettingsCheckItem settingsItemIBA = findViewById(R.id.settingsItemIBA);
        settingsItemPushNotifications = findViewById(R.id.settingsItemPushNotifications);
        txbGoogleSignInText = findViewById(R.id.txbGoogleSignInText);


        TextView txbGoogleConnectTitleText = findViewById(R.id.txbGoogleConnectTitleText);
        TextView txbGoogleConnectSubtitleText = findViewById(R.id.txbGoogleConnectSubtitleText);

        LinearLayout llGoogleSignIn = findViewById(R.id.llGoogleSignIn);

        btnPrivacyAndLegal = findViewById(R.id.btnPrivacyAndLegal);
        btnContact = findViewById(R.id.btnContact);
        btnShowConsentTool = findViewById(R.id.btnShowConsentTool);
        Button btnUniversalDialogShow = findViewById(R.id.btnUniversalDialogShow);
        Button btnOpenFacebook = findViewById(R.id.btnOpenFacebook);
        Button btnShowWebsite = findViewById(R.id.btnShowWebsite);
        SettingsCheckItem settingsItemHighQualityMode = findViewById(R.id.settingsItemHighQualityMode);

        tvSettingsAppName.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsAppCopyright.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsUdidHash.setTypeface(Util.getDefaultFont(getContext()));
        tvSettingsTitle.setTypeface(Util.getDefaultFont(getContext()));
        txbGoogleSignInText.setTypeface(Util.getDefaultFont(getContext()));
        txbGoogleConnectTitleText.setTypeface(Util.getDefaultFont(getContext()));
        txbGoogleConnectSubtitleText.setTypeface(Util.getDefaultFont(getContext()));
        btnPrivacyAndLegal.setTypeface(Util.getDefaultFont(getContext()));
        btnContact.setTypeface(Util.getDefaultFont(getContext()));
        btnShowConsentTool.setTypeface(Util.getDefaultFont(getContext()));
        btnUniversalDialogShow.setTypeface(Util.getDefaultFont(getContext()));
        btnOpenFacebook.setTypeface(Util.getDefaultFont(getContext()));
        btnShowWebsite.setTypeface(Util.getDefaultFont(getContext()));

        btnCloseSettingsView.setOnClickListener(this);
        tvSettingsAppName.setOnClickListener(this);
        // The hash text is always filled in; whether it shows is toggled by tapping the app name
        // in onClick.
        tvSettingsUdidHash.setText(O7Vessel.getUDIDHash());

        String appName = getContext().getResources().getString(R.string.application_name_string) + " " + O7Vessel.VERSION_NAME;
        tvSettingsAppName.setText(appName);
        btnPrivacyAndLegal.setOnClickListener(this);
        btnContact.setOnClickListener(this);
        btnShowWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.navigateToUrl(getContext(), "https://studio.example/");
            }
        });

        // When the remembered status says signed in, only the label changes and no click listener
        // is attached, so the row cannot start a sign-in.
        if (GameCenterHelper.getRememberedSignInStatus()) {
            txbGoogleSignInText.setText(getContext().getResources().getText(R.string.google_signed_in_text));
        } else {
            googleSignInButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!com.ixtenix.funnetworks.util.Util.isOnline(activity)) {
                        VesselDialogQueue.getInstance().addToQueueOrShow(new NoInternetConnectionDialog(activity));
                    } else {
                        signInSignOutClicked();
                    }

                    // Plays in both branches, offline or not.
                    Util.playButtonClickSoundEffect(getContext());
                }
            });
        }
        Util.setCopyrightTextWithLinksToTextView(getContext(), tvSettingsAppCopyright);
        // Under GDPR the consent tool button replaces the IBA row; otherwise the IBA row shows and
        // the button is hidden.
        if (O7SDK.isGdprConsentRequired()) {
            btnShowConsentTool.setVisibility(View.VISIBLE);
            settingsItemIBA.setVisibility(View.GONE);
        } else {
            btnShowConsentTool.setVisibility(View.GONE);
            settingsItemIBA.setVisibility(View.VISIBLE);
            boolean isAdTrackingEnabled = O7SDK.getAdTrackingEnabledStatus();
            // A checked IBA row means tracking is off, so the callback stores the inverse:
            // checking it calls setAdTrackingEnabledStatus(..., false).
            if (!isAdTrackingEnabled) {
                // The initial state is applied before the callback is attached, so setting it here
                // cannot reach that callback.
                settingsItemIBA.setOptionChecked();
            }
            settingsItemIBA.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
                @Override
                public void onCheckedChanged(boolean isChecked) {
                    O7SDK.setAdTrackingEnabledStatus(activity.getApplicationContext(), !isChecked);
                }
            });
        }
        // Attached in both branches; when GDPR does not apply, the button is GONE and cannot be
        // tapped.
        btnShowConsentTool.setOnClickListener(this);


        // Runs after the GDPR branch, so when the age gate is not passed it overrides any VISIBLE
        // set above.
        if (!O7SDK.isAgeGatePassed()) {
            llGoogleSignIn.setVisibility(View.GONE);
            settingsItemIBA.setVisibility(View.GONE);
            btnShowConsentTool.setVisibility(View.GONE);
        }

        // A resource flag can hide the sign-in row even after the age gate is passed.
        if (getContext().getResources().getBoolean(R.bool.vessel_disable_gplay_login)) {
            llGoogleSignIn.setVisibility(View.GONE);
        }

        // The initial push check comes from FunNetworks before the callback is set; later changes
        // come through onEvent.
        if (FunNetworks.getIsSubscribedToPush(activity)) {
            settingsItemPushNotifications.setOptionChecked();
        }
        settingsItemPushNotifications.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
            @Override
            public void onCheckedChanged(final boolean isChecked) {
                // The toggle work is posted to the captured activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!com.ixtenix.funnetworks.util.Util.isOnline(activity)) {
                            VesselDialogQueue.getInstance().addToQueueOrShow(new NoInternetConnectionDialog(activity));

                            // Offline, the toggle is put back to its state before the tap: a check
                            // becomes unchecked and an uncheck becomes checked.
                            if (isChecked) {
                                settingsItemPushNotifications.setOptionUnchecked();
                            } else {
                                settingsItemPushNotifications.setOptionChecked();
                            }
                        } else {
                            Util.playButtonClickSoundEffect(getContext());
                            // Firebase is initialised before each subscribe or unsubscribe
                            // request; the final checked state is set later by onEvent.
                            FirebaseApp.initializeApp(activity);
                            if (isChecked) {
                                O7SDK.subscribeToPushNotifications(activity);
                            } else {
                                O7SDK.unsubscribeToPushNotifications(activity);
                            }
                        }
                    }
                });
            }
        });

        // Only hides the row; the stored HQ value is still read below and can still be checked.
        if (!getContext().getResources().getBoolean(R.bool.vessel_show_highquality_mode_option)) {
            settingsItemHighQualityMode.setVisibility(View.GONE);
        }

        // The getters default to true, so with nothing stored, music, SFX and HQ all start
        // checked.
        if (getMusicEnabled()) {
            settingsItemMusic.setOptionChecked();
        }

        if (getSfxEnabled()) {
            settingsItemSFX.setOptionChecked();
        }

        if (getHqModeEnabled()) {
            settingsItemHighQualityMode.setOptionChecked();
        }

        // Each callback writes its own key, and these keys must match the ones the static getters
        // read.
        settingsItemMusic.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                saveSetting("vessel_music", isChecked);
            }
        });

        settingsItemSFX.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                saveSetting("vessel_sfx", isChecked);
            }
        });

        settingsItemHighQualityMode.setSettingsCallback(new SettingsCheckItem.SettingsCheckItemCallback() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                saveSetting("vessel_highquality_mode", isChecked);
            }
        });

        // The universal dialog button is shown only when its title string resource is non-empty;
        // otherwise the layout's visibility stands.
        if (!getContext().getResources().getString(R.string.universal_dialog_title).isEmpty()) {
            btnUniversalDialogShow.setVisibility(View.VISIBLE);
        }

        btnUniversalDialogShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UniversalViewDialog rateApp = new UniversalViewDialog(getContext());
                VesselDialogQueue.getInstance().addToQueueOrShow(rateApp);

                Util.playButtonClickSoundEffect(getContext());
            }
        });

        btnOpenFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                O7Vessel.openFacebookPage();
            }
        });

        // A second age-gate check, this time through O7Vessel rather than O7SDK, hides
        // btnOpenFacebook.
        if (!O7Vessel.isAgeGatePassed()) {
            btnOpenFacebook.setVisibility(View.GONE);
        }

        RelativeLayout dialogHeaderSettingsView = findViewById(R.id.dialogHeaderSettingsView);
        Util.handleNotch(dialogHeaderSettingsView, tvSettingsTitle);
    }

    /**
     * apply() writes asynchronously but updates the in-memory preferences at once, so the static
     * getters see the new value straight away.
     */
    private void saveSetting(String key, boolean value) {
        SharedPreferences.Editor edit = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        edit.putBoolean(key, value).apply();
    }

    /**
     * Each getter goes through ActivityTracker's current running activity to get an application
     * context, so it needs one to be running; a missing key reads as true.
     */
    public static boolean getMusicEnabled() {
        Context context = ActivityTracker.getInstance().getCurrentRunningActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("vessel_music", true);
    }

    public static boolean getSfxEnabled() {
        Context context = ActivityTracker.getInstance().getCurrentRunningActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("vessel_sfx", true);
    }

    public static boolean getHqModeEnabled() {
        Context context = ActivityTracker.getInstance().getCurrentRunningActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("vessel_highquality_mode", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.resizeWindowOnStart(this.getWindow());
        mSettingsOpen = true;
    }

    /**
     * A dialog stops only when it is dismissed, and each openSettings builds a new one, so its
     * push listeners go here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getInstance().removeListener(O7SDK.EVENT_PUSH_SUBSCRIBED, this);
        EventBus.getInstance().removeListener(O7SDK.EVENT_PUSH_UNSUBSCRIBED, this);
    }

    @Override
    public void onBackPressed() {
        // Same three steps as the close button: cancel, notify O7Vessel, then clear the open flag.
        cancel();
        O7Vessel.alertSettingsClosed();
        mSettingsOpen = false;
    }

    @Override
    public void onClick(View v) {
        // These are separate ifs, not else-ifs: every check runs on each click, matching the view
        // id against each stored button.
        if (v.getId() == btnCloseSettingsView.getId()) {
            cancel();
            O7Vessel.alertSettingsClosed();
            mSettingsOpen = false;
        }
        if (v.getId() == tvSettingsAppName.getId()) {
            // Tapping the app name shows or hides the UDID hash.
            if (tvSettingsUdidHash.getVisibility() == View.GONE) {
                tvSettingsUdidHash.setVisibility(View.VISIBLE);
            } else {
                tvSettingsUdidHash.setVisibility(View.GONE);
            }
        }
        if (v.getId() == btnContact.getId()) {
            Util.navigateToUrl(getContext(), "https://studio.example/contact/android");
            Util.playButtonClickSoundEffect(getContext());
        }
        if (v.getId() == btnPrivacyAndLegal.getId()) {
            PrivacyAndLegalDialog privAndLegal = new PrivacyAndLegalDialog(getContext());
            VesselDialogQueue.getInstance().addToQueueOrShow(privAndLegal);
            Util.playButtonClickSoundEffect(getContext());
        }
        if(v.getId() == btnShowConsentTool.getId()) {
            showConsentTool();
            Util.playButtonClickSoundEffect(getContext());
        }
    }

    /**
     * Only signs in; when the remembered status says signed in, it does nothing. The click sound is
     * the caller's. The live isSignedIn check on the UI thread avoids a second sign-in when the
     * remembered status lags behind.
     */
    private void signInSignOutClicked() {
        boolean signedIn = GameCenterHelper.getRememberedSignInStatus();
        if (!signedIn) {
            ActivityTracker.getInstance().getCurrentRunningActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!GameCenterHelper.isSignedIn()) {
                        GameCenterHelper.signIn();
                    }
                }
            });
        }
    }

    private void showConsentTool() {
        GdprConsentIbaProvidersDialog gdprProvidersDialog = new GdprConsentIbaProvidersDialog(getContext());
        // The scene mode and close button are set before the dialog is queued, and the event is
        // sent before it is shown.
        gdprProvidersDialog.setMode(ConsentFromSceneType.SETTINGS.getValue());
        gdprProvidersDialog.enableCloseButton();

        O7SDK.addAndSendEvent("preferences-question", "data-protection", "manual", "settings", null, null, null, null, null, false);
        VesselDialogQueue.getInstance().addToQueueOrShow(gdprProvidersDialog);
    }

    @Override
    public void onEvent(int id, Object data) {
        // Only the two push events are handled; any other id is ignored.
        switch (id) {
            case O7SDK.EVENT_PUSH_SUBSCRIBED:
                Logger.debug("Push", "subscribed");
                settingsItemPushNotifications.setOptionChecked();
                break;
            case O7SDK.EVENT_PUSH_UNSUBSCRIBED:
                Logger.debug("Push", "unsubscribed");
                settingsItemPushNotifications.setOptionUnchecked();
                break;
        }
    }

    @Override
    public void onSignInSucceeded() {
        Logger.debug("GameCenter", "sign in succeeded");
        txbGoogleSignInText.setText(getContext().getResources().getText(R.string.google_signed_in_text));
        // When this resource flag is set, only the label changes and the user-state commit and
        // sync are skipped.
        if (getContext().getResources().getBoolean(R.bool.disable_gplay_sync)) {
            return;
        }
        // Commits the locally read state first, then starts the sync.
        O7Vessel.commitUserState(O7Vessel.readUserState());
        O7Vessel.syncUserState();
    }

    @Override
    public void onSignInFailed() {
        Logger.debug("GameCenter", "sign in failed");
        // On failure the label goes back to the sign-in prompt.
        txbGoogleSignInText.setText(getContext().getResources().getText(R.string.google_sign_in_text));
    }

    public static boolean isSettingsOpen() {
        return mSettingsOpen;
    }


}
