// Stand-in for the IQZone SDK's ad event listener.
package com.iqzone.android;

public interface AdEventsListener {
    void adLoaded();

    /** No reason is given. */
    void adFailedToLoad();

    void adImpression();

    void videoStarted();

    /**
     * @param skipped true when the video was skipped or stopped before its end
     */
    void videoCompleted(boolean skipped);

    void adDismissed();
}
