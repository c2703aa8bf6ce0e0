/*
 * Parses provider grid strings of the form "<backend id>:<json>". In the JSON, "d" holds the
 * integration type ("t") and its data, "p" the placement, and "c" a request-timeout override.
 * Input with no colon, malformed JSON, or missing "d", "d.t" or "p" yields null.
 */
package com.ixtenix.ads.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdProviderGridPayloadTest {

    @Test
    public void parsesBackendIdAndPayload() {
        // Keys: d.t is the integration type, d.a the sdkId, p the placement, and c.aRT the timeout
        // seconds; x and z are extra keys the parser must accept.
        String json = "{\"d\":{\"t\":\"sdk\",\"a\":\"app-1\",\"x\":5},\"p\":{\"k\":[1,\"v\"]},\"c\":{\"aRT\":7},\"z\":0}";
        AdProviderGridPayload payload = AdProviderGridPayload.getAdProviderGridPayload("Backend:" + json);

        assertEquals("sdk", payload.details.integrationType);
        assertEquals("app-1", payload.details.integrationData.sdkId);
        // The placement object is kept as JSON text, not as parsed values.
        assertEquals("{\"k\":[1,\"v\"]}", payload.placement);
        assertEquals(7, payload.adRequestTimeoutOverride.adRequestTimeoutSeconds);
        assertEquals("Backend", payload.providerBackendId);
        // The whole text after the colon is kept as the payload JSON.
        assertEquals(json, payload.providerPayloadJson);
        assertEquals("Backend", AdProviderGridPayload.getBEIdentifierFromJson("Backend:" + json));
        // d.n fills templateName, and p may be a plain string.
        assertEquals("tpl", AdProviderGridPayload.getAdProviderGridPayload("B:{\"d\":{\"t\":\"x\",\"n\":\"tpl\"},\"p\":\"raw\"}")
                .details.integrationData.templateName);
    }

    @Test
    public void rejectsIncompletePayloads() {
        // No colon, so there is no JSON part.
        assertNull(AdProviderGridPayload.getAdProviderGridPayload("Backend"));
        assertNull(AdProviderGridPayload.getAdProviderGridPayload("Backend:{\"d\":"));
        assertNull(AdProviderGridPayload.getAdProviderGridPayload("Backend:{\"p\":\"x\"}"));
        // d without t is rejected even when other data is present.
        assertNull(AdProviderGridPayload.getAdProviderGridPayload("Backend:{\"d\":{\"a\":\"app-1\"}}"));
        // d.t without p is rejected.
        assertNull(AdProviderGridPayload.getAdProviderGridPayload("Backend:{\"d\":{\"t\":\"sdk\"}}"));
    }
}
