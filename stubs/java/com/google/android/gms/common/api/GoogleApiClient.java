// Stand-in for Google Play services' GoogleApiClient; the real one needs Google Play services and is not served here.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/**
 * A client for the APIs added to its Builder. There is no Google Play services process to bind
 * to here, so an auto-managed client is connected as soon as it is built and stays connected
 * until disconnect().
 */
public class GoogleApiClient {

    private FragmentActivity managingActivity;
    private OnConnectionFailedListener failedListener;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.managingActivity = builder.managingActivity;
        this.failedListener = builder.failedListener;
        this.connected = builder.managingActivity != null;
    }

    /** Ends the automatic management started by Builder.enableAutoManage for that activity. */
    public void stopAutoManage(FragmentActivity activity) {
        if (managingActivity == activity) {
            managingActivity = null;
            failedListener = null;
        }
    }

    public void disconnect() {
        connected = false;
    }

    /** Told when the client cannot connect. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private FragmentActivity managingActivity;
        private OnConnectionFailedListener failedListener;

        /** The sign-in stand-in keeps its state in the application, so the context is not kept. */
        public Builder(Context context) {
        }

        /** Connects the client for the activity's lifetime. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.managingActivity = activity;
            this.failedListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
