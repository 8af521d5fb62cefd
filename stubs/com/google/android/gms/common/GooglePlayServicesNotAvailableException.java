// Stand-in for the ad service's "not available" error, thrown when the device has no advertising ID.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    /**
     * Takes a message, unlike the real class, whose constructor takes an int error code.
     */
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
