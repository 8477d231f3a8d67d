// Stand-in for Google Play services' OptionalPendingResult; the real one needs Google Play services and is not served here.
package com.google.android.gms.common.api;

/**
 * A PendingResult whose result may already be there: then isDone() is true and get() returns it.
 */
public abstract class OptionalPendingResult<R> extends PendingResult<R> {
    public abstract boolean isDone();

    public abstract R get();
}
