// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services need a repair
// by the user. The advertising-id stand-in never needs one, so nothing throws it.
package com.google.android.gms.common;

/**
 * Carries no status code or intent here, unlike Play services' class.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
