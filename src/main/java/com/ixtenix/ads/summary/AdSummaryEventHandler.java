package com.ixtenix.ads.summary;

/**
 * The host's receiver of ad summaries; handed to the ad managers, which only pass it on.
 */
public interface AdSummaryEventHandler {
}
