/*
 * Polls one view on the main thread and runs a callback once, when at least half the view's area
 * is on screen. track clears earlier state through stop and posts the first check at once. Each
 * check either finishes or reposts itself after 250 ms. On success, check clears the view and
 * callback before running the callback, so it fires once and stop ends any polling.
 */
package com.belbelix.sdk.mediation;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Watches one view by itself, polling on the main thread, and reports once when at least half of
 * it is on screen.
 */
public class StandaloneVisibilityChecker {

    private static final long CHECK_INTERVAL_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rect visibleRect = new Rect();
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            check();
        }
    };
    @Nullable
    private View view;
    @Nullable
    private Runnable onVisible;

    public StandaloneVisibilityChecker() {
    }

    /** Replaces any earlier view; onVisible runs once, on the main thread. */
    public void track(@NonNull View view, @NonNull Runnable onVisible) {
        stop();
        this.view = view;
        this.onVisible = onVisible;
        handler.post(checkRunnable);
    }

    public void stop() {
        handler.removeCallbacks(checkRunnable);
        view = null;
        onVisible = null;
    }

    private void check() {
        // Copies the fields to locals; once stop has cleared them, a check that was already queued
        // returns without rescheduling.
        View view = this.view;
        Runnable onVisible = this.onVisible;
        if (view == null || onVisible == null) {
            return;
        }
        if (isVisible(view)) {
            // Clears state before the callback runs, so a callback that calls track again is not
            // undone afterwards.
            stop();
            onVisible.run();
        } else {
            handler.postDelayed(checkRunnable, CHECK_INTERVAL_MS);
        }
    }

    private boolean isVisible(@NonNull View view) {
        // Computed as long so large views don't overflow int. A zero-size view never counts as
        // visible.
        long area = (long) view.getWidth() * view.getHeight();
        if (area == 0 || !view.isShown() || !view.getGlobalVisibleRect(visibleRect)) {
            return false;
        }
        // Half or more must be visible. A 100×100 view has area 10000; a visible rect of 100×50
        // gives 2×5000 = 10000 ≥ 10000, so it counts, while 100×49 does not.
        return 2L * visibleRect.width() * visibleRect.height() >= area;
    }
}
