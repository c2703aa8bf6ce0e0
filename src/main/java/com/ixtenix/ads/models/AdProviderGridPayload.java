package com.ixtenix.ads.models;

import android.support.annotation.Nullable;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Payload for one ad provider, parsed from a "backendId:{json}" string. Only the single-letter
 * keys are read from the JSON; providerBackendId and providerPayloadJson are filled in from the
 * raw string after parsing.
 */
public class AdProviderGridPayload {
    /**
     * Logging tag
     */
    private static final String TAG = Logger.createTag(AdProviderGridPayload.class);

    /**
     * Payload body
     */
    @JsonProperty("d")
    public AdProviderGridDetails details;

    /**
     * Placement identifier
     */
    @JsonProperty("p")
    @JsonDeserialize(using = PreventDeserializationStringDeserializer.class)
    public String placement;

    /**
     * Provider backend id that was parsed from backend response
     */
    public String providerBackendId;

    /**
     * Json payload string that was parsed to create this object
     */
    public String providerPayloadJson;
    /**
     * Ad request timeout override for this specific ad provider
     */
    @JsonProperty("c")
    public AdRequestTimeout adRequestTimeoutOverride;

    /**
     * Per-provider overrides under key "c". A missing "aRT" leaves the timeout at 0, a missing
     * "aL" leaves the age limit at -1, and a missing "cD" leaves adCoppaDynamic null.
     */
    public static class AdRequestTimeout {
        @JsonProperty("aRT")
        public int adRequestTimeoutSeconds;
        @JsonProperty("aL")
        public int adProviderAgeLimit = -1;
        @JsonProperty("cD")
        public String adCoppaDynamic = null;
    }

    /**
     * Returns null when there is no ":{" separator, the JSON fails to parse, details or
     * integrationType is missing, or integrationData has neither sdkId nor templateName. The limit
     * of 2 keeps every later ":{" inside the JSON part. For example, X:{"d":{}} splits into X and
     * "d":{}}.
     */
    @Nullable
    public static AdProviderGridPayload getAdProviderGridPayload(String payloadString) {
        // the payload looks something like this: "Admob:{"d":{"a":"ca-app-pub-0000000000000000~**...
        // we split at the first ":{" so we can get the key and the json object separately
        final String[] tokens = payloadString.split(":\\{", 2);
        // A string with no ":{" gives a single token, so there is no JSON part to parse.
        if (tokens.length != 2) {
            return null;
        }

        // the key is the provider backend id
        String providerBackendId = tokens[0];

        // note that we readd "{" because the tokenizing removes it
        String providerPayloadJson = "{" + tokens[1];

        AdProviderGridPayload adProviderGridPayload;
        try {
            adProviderGridPayload = Util.JSONStringToObj(providerPayloadJson, AdProviderGridPayload.class);
        } catch (IOException e) {
            Logger.error(TAG, "Invalid ad provider payload for BackendId '%s", providerBackendId, e);
            return null;
        }

        // details is checked first so that reading integrationType cannot throw.
        if (adProviderGridPayload.details == null || adProviderGridPayload.details.integrationType == null) {
            if (Logger.isDebugEnabled()) {
                Logger.error(TAG, "Missing 'details' json subsection from provider payload", new Exception());
            }
            return null;
        }

        if (adProviderGridPayload.details.integrationData == null ||
                (adProviderGridPayload.details.integrationData.sdkId == null &&
                        adProviderGridPayload.details.integrationData.templateName == null)
               ) {
            return null;
        }

        // Assigned last, so these fields always reflect the split input, whatever the JSON held.
        adProviderGridPayload.providerBackendId = providerBackendId;
        adProviderGridPayload.providerPayloadJson = providerPayloadJson;
        return adProviderGridPayload;
    }

    /**
     * Uses the same split as getAdProviderGridPayload. A string with no ":{" is returned whole.
     */
    public static String getBEIdentifierFromJson(String json) {
        final String[] tokens = json.split(":\\{", 2);
        return tokens[0];
    }
}
