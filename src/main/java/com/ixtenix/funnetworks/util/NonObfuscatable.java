package com.ixtenix.funnetworks.util;

/**
 * Marks a class whose fields are filled by name (by reflection or the JSON mapper), so that
 * obfuscation keeps those names.
 */
public interface NonObfuscatable {
}
