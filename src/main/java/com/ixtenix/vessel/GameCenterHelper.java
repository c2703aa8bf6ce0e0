/*
 * Keeps sign-in with the account service, plus a stored copy of its outcome. signIn hands a
 * callback to AccountClient. Each answer first writes the result under SIGNED_IN_KEY in the
 * "prefs" file, then tells whichever listener is set at that moment. getRememberedSignInStatus
 * reads that stored flag, which is false until any answer arrives, while isSignedIn asks the
 * service on every call.
 */
package com.ixtenix.vessel;

import android.content.Context;
import android.content.SharedPreferences;

import com.accountservice.AccountClient;
import com.ixtenix.funnetworks.util.Logger;

/**
 * Sign-in with the game-account service. The last result is remembered in "prefs", so it is known
 * without asking the service; results reach the one listener on the UI thread.
 */
public class GameCenterHelper {

    private static final String TAG = Logger.createTag(GameCenterHelper.class);
    /**
     * Key in the same "prefs" file that holds O7Vessel's user state and Util's vessel_sfx flag;
     * the class-name prefix keeps it apart from those keys.
     */
    private static final String SIGNED_IN_KEY = "GameCenterHelper.signedIn";

    public interface GameCenterSignInListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    /**
     * volatile so the callback thread sees the latest listener set from any thread; a later
     * setSignInListener replaces the previous one, and null silences results.
     */
    private static volatile GameCenterSignInListener signInListener;

    public static void setSignInListener(GameCenterSignInListener listener) {
        signInListener = listener;
    }

    public static boolean getRememberedSignInStatus() {
        return prefs().getBoolean(SIGNED_IN_KEY, false);
    }

    /**
     * Asks the service, which may differ from the remembered status.
     */
    public static boolean isSignedIn() {
        return AccountClient.getSignedInAccount() != null;
    }

    /**
     * Starts the sign-in; the service answers on the UI thread.
     */
    public static void signIn() {
        AccountClient.signIn(new AccountClient.SignInCallback() {
            @Override
            public void onSignedIn(String account) {
                Logger.debug(TAG, "signed in as %s", account);
                remember(true);
                // Read once into a local, so a concurrent setSignInListener(null) between the
                // check and the call cannot cause a null dereference.
                GameCenterSignInListener listener = signInListener;
                if (listener != null) {
                    listener.onSignInSucceeded();
                }
            }

            @Override
            public void onSignInFailed() {
                Logger.debug(TAG, "sign in failed");
                // A failure overwrites an earlier true, so the remembered status reflects only the
                // latest attempt.
                remember(false);
                GameCenterSignInListener listener = signInListener;
                if (listener != null) {
                    listener.onSignInFailed();
                }
            }
        });
    }

    private static void remember(boolean signedIn) {
        // apply() writes to disk asynchronously, but a read right after still sees the new value
        // from the in-memory copy.
        prefs().edit().putBoolean(SIGNED_IN_KEY, signedIn).apply();
    }

    private static SharedPreferences prefs() {
        return O7Vessel.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
