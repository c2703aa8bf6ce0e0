/*
 * A deserializer for String fields whose JSON may hold any value, so the field stays a String
 * whatever JSON shape arrives.
 */
package com.ixtenix.ads.models;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Keeps a value as raw text: a scalar gives its text, an object or array its JSON text.
 */
public class PreventDeserializationStringDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonToken token = jp.getCurrentToken();
        // Reading the tree consumes the whole nested value through its closing token. For example,
        // {"k":[1,2]} comes back as that JSON text, while 5 and "x" come back as 5 and x.
        if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
            return jp.readValueAsTree().toString();
        }
        return jp.getText();
    }
}
