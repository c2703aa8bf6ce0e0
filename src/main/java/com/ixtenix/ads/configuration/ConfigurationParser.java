/*
 * Turns the host's configuration JSON into an instance of a given config class, falling back to a
 * default instance. The same parser can be asked for several classes, and each call parses the
 * stored JSON again.
 */
package com.ixtenix.ads.configuration;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

/**
 * Maps the host's configuration JSON onto a manager's config class. Keys the class lacks are
 * ignored; with no JSON, or JSON that cannot be read, the config keeps its defaults.
 */
public class ConfigurationParser {

    private static final String TAG = Logger.createTag(ConfigurationParser.class);

    private final String configJson;

    /** @param configJson the configuration JSON, or null for the defaults */
    public ConfigurationParser(String configJson) {
        this.configJson = configJson;
    }

    /** Never null. The class needs a public no-argument constructor. */
    public <C> C parse(Class<C> configClass) {
        if (configJson != null) {
            try {
                // Each call builds a new instance.
                C config = Util.JSONStringToObj(configJson, configClass);
                // A null result from the conversion also falls back to the defaults.
                if (config != null) {
                    return config;
                }
            } catch (IOException e) {
                // A read failure is logged, not thrown, and the defaults are used.
                Logger.warning(TAG, "Unreadable configuration for %s, using defaults", configClass.getSimpleName(), e);
            }
        }
        try {
            // Builds the defaults through the no-argument constructor, so field initialisers
            // supply the default values.
            return configClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Thrown when the class cannot be built without arguments, for example when it has no
            // no-argument constructor or that constructor throws.
            throw new IllegalArgumentException("No default configuration for " + configClass, e);
        }
    }
}
