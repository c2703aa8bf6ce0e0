/*
 * Maps a provider's details object. The integration type sits beside the SDK id and the template
 * name, and unwrapping gathers those two into one nested holder.
 */
package com.ixtenix.ads.models;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonUnwrapped;

/**
 * The "d" section of a provider payload, e.g. {"t":"sdk","a":"ca-app-pub-…"}. The integration data
 * is read from the same object: "a" is the network's SDK/app id and "n" the template name.
 */
public class AdProviderGridDetails {
    @JsonProperty("t")
    public String integrationType;

    /**
     * Built from keys of the enclosing object, not from a nested object.
     */
    @JsonUnwrapped
    public IntegrationData integrationData;

    public static class IntegrationData {
        @JsonProperty("a")
        public String sdkId;
        @JsonProperty("n")
        public String templateName;
    }
}
