// Stand-in for Google Play services' Status; the real one needs Google Play services and is not served here.
package com.google.android.gms.common.api;

/**
 * The status code of an API call: 0 is success, anything else a failure.
 */
public final class Status {

    public static final int SUCCESS = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
