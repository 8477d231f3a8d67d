// Stand-in for Google Play services' PendingResult; the real one needs Google Play services and is not served here.
package com.google.android.gms.common.api;

/**
 * A result that comes later, handed to a callback on the main thread.
 */
public abstract class PendingResult<R> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
