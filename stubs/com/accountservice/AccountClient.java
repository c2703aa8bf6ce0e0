// Stands in for the game-account sign-in service behind com.ixtenix.vessel.GameCenterHelper. The
// device's account is the one named by the System property "stubs.account"; with none, sign-in fails.
package com.accountservice;

import android.os.Handler;
import android.os.Looper;

public class AccountClient {

    public interface SignInCallback {
        void onSignedIn(String account);

        void onSignInFailed();
    }

    private static volatile String session;

    /**
     * Signs in with the device's account. The result is posted to the main looper.
     */
    public static void signIn(final SignInCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String account = deviceAccount();
                session = account;
                if (account != null) {
                    callback.onSignedIn(account);
                } else {
                    callback.onSignInFailed();
                }
            }
        });
    }

    /**
     * The signed-in account while the device still holds it; otherwise null.
     */
    public static String getSignedInAccount() {
        String account = session;
        return account != null && account.equals(deviceAccount()) ? account : null;
    }

    private static String deviceAccount() {
        String account = System.getProperty("stubs.account");
        return account == null || account.isEmpty() ? null : account;
    }
}
