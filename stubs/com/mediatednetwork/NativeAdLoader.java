// Stand-in for the outside mediated ad network that NativeAdImpl.loadMediation() asks for a native ad.
// The creative is the file named after the ad unit id in the folder of System property "stubs.ads";
// no file (or no property) is no fill. Results are posted to the main looper. A click opens the
// ad's click-through, which closes again; a video creative's video finishes after its impression.
package com.mediatednetwork;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class NativeAdLoader {

    public interface Listener {

        void onLoaded(Creative creative);

        void onFailed();
    }

    public interface VideoCheckListener {

        void onVideoChecked(boolean available);
    }

    public interface EventListener {

        void onClosed();

        void onVideoCompleted();
    }

    public static final class Creative {

        private final String body;

        Creative(String body) {
            this.body = body;
        }

        /** The creative carries a video asset. */
        public boolean hasVideo() {
            return body.contains("video");
        }

        /** Reports, posted, whether the video asset can be played. */
        public void checkVideo(final VideoCheckListener listener) {
            final boolean available = hasVideo();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoChecked(available);
                }
            });
        }

        /** Opens the click-through; the listener hears, posted, that it closed. */
        public void click(final EventListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onClosed();
                }
            });
        }

        /** Records the impression; a video creative's video then plays and finishes, posted. */
        public void recordImpression(final EventListener listener) {
            if (!hasVideo()) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoCompleted();
                }
            });
        }
    }

    private NativeAdLoader() {
    }

    public static void load(String adUnitId, final Listener listener) {
        final String body = readCreative(adUnitId);
        post(new Runnable() {
            @Override
            public void run() {
                if (body == null) {
                    listener.onFailed();
                } else {
                    listener.onLoaded(new Creative(body));
                }
            }
        });
    }

    private static String readCreative(String adUnitId) {
        String folder = System.getProperty("stubs.ads");
        if (folder == null || adUnitId == null) {
            return null;
        }
        File file = new File(folder, adUnitId);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
