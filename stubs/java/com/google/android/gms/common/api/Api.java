// Stand-in for Google Play services' Api; the real one needs Google Play services and is not served here.
package com.google.android.gms.common.api;

/**
 * Names one API a GoogleApiClient can be built with; O is the type of its options.
 */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
