/*
 * Names the scenes that open the consent dialog, each with its string value.
 */
package com.ixtenix.funnetworks.consent;

/**
 * The scene from which the consent dialog was opened.
 */
public enum ConsentFromSceneType {
    SETTINGS("settings");

    private final String value;

    ConsentFromSceneType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
