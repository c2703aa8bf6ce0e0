package com.ixtenix.ads.configuration;

/**
 * The floater manager's settings, mapped from the configuration JSON. Absent keys keep the defaults.
 */
public class FloaterConfig {

    /** How long a floater load waits for its result, in ms. */
    public static final long AD_REFRESH_TIMEOUT = 10000;

    /** The minimum gap between floaters, in seconds. Negative blocks loading unless the app ignores the interval. */
    public long adRichMediaTimespan = -1;

    /** The country code reported with in-context ad requests. */
    public String clientCountryCode = "";
}
