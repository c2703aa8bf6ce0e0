// Stand-in for Firebase's FirebaseApp: initializeApp returns the app and does nothing else.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp app;

    /** Repeat calls return the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Never reads Firebase options, unlike Firebase, which returns null when the app's
        // resources hold none.
        if (app == null) {
            app = new FirebaseApp();
        }
        return app;
    }
}
