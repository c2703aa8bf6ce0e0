/*
 * Static hub holding the application context that the rest of the vessel reads through
 * getAppContext, so init must run before any other call. The user state lives as JSON text in the
 * "prefs" file. syncUserState compares it with the signed-in account's CloudSave entry, then
 * either uploads the local text or queues a RestoreStateDialog. That dialog calls back
 * restoreSavedState or keepLocalState, and both end in upload. Every cloud step stops with a log
 * line when no account is signed in or CloudSave throws.
 */
package com.ixtenix.vessel;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.accountservice.AccountClient;
import com.accountservice.CloudSave;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.vessel.dialogs.VesselDialogQueue;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The vessel's entry point for the host: init(context) first, then settings, the user state and
 * its cloud sync, and the restore-state dialog a differing cloud save brings up.
 */
public class O7Vessel {

    private static final String TAG = Logger.createTag(O7Vessel.class);

    public static final String VERSION_NAME = "1.0.0";

    /**
     * Same "prefs" file as GameCenterHelper's flag and Util's vessel_sfx.
     */
    private static final String USER_STATE_KEY = "O7Vessel.userState";
    private static final String SOCIAL_PAGE_URL = "https://www.facebook.com/studio.example";
    /**
     * Deep link that wraps the web page address, so the page opens in the social app when an
     * installed app handles the scheme.
     */
    private static final String SOCIAL_APP_URL = "fb://facewebmodal/f?href=" + SOCIAL_PAGE_URL;

    /**
     * Hears that settings closed; the host then reads SettingsViewDialog's getters.
     */
    public interface SettingsClosedListener {
        void onSettingsClosed();
    }

    private static volatile Context appContext;
    /**
     * volatile, since the host may set it from any thread; it is false until
     * setAgeGatePassed(true).
     */
    private static volatile boolean ageGatePassed;
    private static volatile SettingsClosedListener settingsClosedListener;

    /**
     * Registers ActivityTracker; call it before any activity of the app resumes.
     */
    public static void init(Context context) {
        // The application context, so holding it statically does not keep an activity alive.
        appContext = context.getApplicationContext();
        Application application = (Application) appContext;
        // When getInstance returns the same tracker, unregistering first means a repeated init
        // still leaves it registered once instead of twice.
        application.unregisterActivityLifecycleCallbacks(ActivityTracker.getInstance());
        application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
    }

    static Context getAppContext() {
        return appContext;
    }

    public static void openSettings(Activity activity) {
        new SettingsViewDialog(activity).show();
    }

    public static void setSettingsClosedListener(SettingsClosedListener listener) {
        settingsClosedListener = listener;
    }

    public static void alertSettingsClosed() {
        // Local copy, so a concurrent setSettingsClosedListener(null) cannot clear it between the
        // check and the call.
        SettingsClosedListener listener = settingsClosedListener;
        if (listener != null) {
            listener.onSettingsClosed();
        }
    }

    /**
     * The vessel's own age gate, set by the host; separate from O7SDK's.
     */
    public static void setAgeGatePassed(boolean passed) {
        ageGatePassed = passed;
    }

    public static boolean isAgeGatePassed() {
        return ageGatePassed;
    }

    /**
     * SHA-256 of the app-local unique user id, in hex, for support.
     */
    public static String getUDIDHash() {
        String id = com.ixtenix.funnetworks.util.Util.getUniqueUserID(appContext);
        try {
            // SHA-256 always yields 32 bytes, so the result is 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero and handles sign: byte 0x0a gives "0a", and byte -1
                // gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the studio's social page in its app when installed, else in the browser.
     */
    public static void openFacebookPage() {
        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        try {
            // Throws ActivityNotFoundException when no installed app handles the deep link, which
            // sends the page to the browser below.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SOCIAL_APP_URL)));
        } catch (ActivityNotFoundException e) {
            Util.navigateToUrl(activity, SOCIAL_PAGE_URL);
        }
    }

    /**
     * The local user state as JSON text; "{}" when nothing is saved.
     */
    public static String readUserState() {
        // With nothing saved, the default "{}" still parses as an empty JSON object.
        return prefs().getString(USER_STATE_KEY, "{}");
    }

    public static void commitUserState(String userState) {
        // Stores the text without checking it; apply() writes asynchronously, though later reads
        // in this process see the new value at once.
        prefs().edit().putString(USER_STATE_KEY, userState).apply();
    }

    /**
     * Compares the local state with the signed-in account's cloud save: none there, the local
     * state is uploaded; a different one brings up the restore-state dialog.
     */
    public static void syncUserState() {
        String account = AccountClient.getSignedInAccount();
        if (account == null) {
            Logger.debug(TAG, "sync skipped: not signed in");
            return;
        }
        String local = readUserState();
        String saved;
        try {
            // Returns null when the account has no save yet, which leads to the first upload
            // below.
            saved = CloudSave.read(account);
        } catch (IOException e) {
            Logger.error(TAG, "cloud save unreadable", e);
            return;
        }
        // Plain text comparison: the same JSON with a different key order or spacing counts as
        // different and brings up the dialog.
        if (saved == null) {
            upload(local);
        } else if (!saved.equals(local)) {
            // Equal texts fall through, so nothing is uploaded or shown.
            showRestoreStateDialog(saved);
        }
    }

    /**
     * Offers the saved state against the local one, in the restore-state dialog.
     */
    public static void showRestoreStateDialog(String savedState) {
        JSONObject saved;
        try {
            // Cloud text that does not parse ends here with a log line and no dialog, leaving both
            // states untouched.
            saved = new JSONObject(savedState);
        } catch (JSONException e) {
            Logger.error(TAG, "saved state is not JSON", e);
            return;
        }
        Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
        // Queued, so it waits behind any dialog the queue is already showing instead of stacking
        // on top of it.
        VesselDialogQueue.getInstance().addToQueueOrShow(
                new RestoreStateDialog(activity, saved, new SplashForceRestoreDialogExtension()));
    }

    /**
     * Restore: the saved state becomes the local one, and the cloud gets the same text.
     */
    static void restoreSavedState(JSONObject savedState) {
        // Serialised once, so the local store and the cloud get identical text and the next
        // syncUserState finds them equal.
        String state = savedState.toString();
        commitUserState(state);
        upload(state);
    }

    /**
     * New game: the local state overwrites the cloud save.
     */
    static void keepLocalState() {
        upload(readUserState());
    }

    private static void upload(String state) {
        // Checked again because the sign-in may have changed since the sync started; write
        // failures are only logged, so the cloud can lag behind the local state.
        String account = AccountClient.getSignedInAccount();
        if (account == null) {
            Logger.debug(TAG, "upload skipped: not signed in");
            return;
        }
        try {
            CloudSave.write(account, state);
        } catch (IOException e) {
            Logger.error(TAG, "cloud save not written", e);
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
