package com.ixtenix.ads.adproviders;

/**
 * The host's registry of ad providers; handed to the ad managers, which only keep it.
 */
public class AdProvidersRegistry {
}
