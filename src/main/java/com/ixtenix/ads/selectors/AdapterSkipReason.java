/*
 * The result of the age-gate check that an adapter must pass before it is used.
 */
package com.ixtenix.ads.selectors;

/**
 * Whether an adapter may be used, or why it is skipped.
 */
public enum AdapterSkipReason {
    PASSED,
    AGE_GATE_NOT_PASSED
}
