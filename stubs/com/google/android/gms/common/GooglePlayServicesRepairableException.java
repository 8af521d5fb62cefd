// Stand-in for the ad service's "repairable" error; the advertising ID stand-in never throws it.
package com.google.android.gms.common;

/**
 * No status code or recovery intent, unlike the real exception.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
