/*
 * Holds the build's store group as a settable static value, read through getStoreGroup.
 */
package com.ixtenix.funnetworks;

/**
 * The build's configuration, owned by the host app, which sets it before the library runs.
 */
public class AppConfig {

    /** The store group of this build: "googleplay" for that store's builds. Never null. */
    public static String storeGroup = "googleplay";

    public static String getStoreGroup() {
        return storeGroup;
    }
}
