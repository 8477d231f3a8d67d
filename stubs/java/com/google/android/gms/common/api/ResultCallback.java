// Stand-in for Google Play services' ResultCallback; the real one needs Google Play services and is not served here.
package com.google.android.gms.common.api;

/**
 * Receives the result of a PendingResult on the main thread.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
