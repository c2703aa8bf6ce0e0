// Stand-in for MoPub's MraidBridge: only the holder of MraidWebView, the web view an MRAID creative runs in.
package com.mopub.mraid;

import android.content.Context;
import android.webkit.WebView;

public class MraidBridge {

    /**
     * Runs the creative. Loading "javascript:mraid.close()" closes the ad through the owner's close
     * action.
     */
    public static class MraidWebView extends WebView {
        private static final String CLOSE_URL = "javascript:mraid.close()";

        private final Runnable closeAction;

        public MraidWebView(Context context, Runnable closeAction) {
            super(context);
            this.closeAction = closeAction;
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url);
            if (CLOSE_URL.equals(url)) {
                closeAction.run();
            }
        }
    }
}
