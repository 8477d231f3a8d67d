// Stand-in for Google Play services' ConnectionResult; the real one needs Google Play services and is not served here.
package com.google.android.gms.common;

/**
 * The outcome of connecting a GoogleApiClient, as an error code.
 */
public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
