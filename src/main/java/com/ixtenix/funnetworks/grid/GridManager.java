/*
 * Holds a process-wide flag that tells whether a grid download is under way.
 */
package com.ixtenix.funnetworks.grid;

/**
 * The state of the grid, the remote ad and provider configuration, which the host downloads.
 */
public class GridManager {

    /**
     * volatile, so a value set on the download thread is seen by other threads.
     */
    private static volatile boolean downloading;

    public static boolean isDownloading() {
        return downloading;
    }

    public static void setDownloading(boolean isDownloading) {
        downloading = isDownloading;
    }
}
