// Stand-in for Google Play services' GoogleSignInApi; the real one needs Google Play services and is not served here.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Google Sign-In without Google Play services. getSignInIntent gives an intent for ACTION_SIGN_IN,
 * which nothing here resolves: whoever plays the sign-in screen returns the result intent, with
 * the account in the GoogleSignInAccount.EXTRA_ keys. A successful result is remembered in the
 * application's SharedPreferences file PREFS, so silentSignIn finds that account at once until
 * signOut forgets it.
 */
public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STANDIN_SIGN_IN";
    public static final String PREFS = "google_sign_in_standin";

    /** The user must sign in through the sign-in screen. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The sign-in screen gave back no account. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static final String KEY_ID = "id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "display_name";
    private static final String KEY_PHOTO = "photo_url";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        String id = extras == null ? null : extras.getString(GoogleSignInAccount.EXTRA_ID);
        String email = extras == null ? null : extras.getString(GoogleSignInAccount.EXTRA_EMAIL);
        if (id == null && email == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED), null);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, email,
                extras.getString(GoogleSignInAccount.EXTRA_DISPLAY_NAME),
                extras.getString(GoogleSignInAccount.EXTRA_PHOTO_URL));
        prefs().edit()
                .putString(KEY_ID, id)
                .putString(KEY_EMAIL, email)
                .putString(KEY_NAME, account.getDisplayName())
                .putString(KEY_PHOTO, account.getPhotoUrlString())
                .commit();
        return new GoogleSignInResult(new Status(Status.SUCCESS), account);
    }

    /**
     * Done at once with the remembered account; otherwise pending, and its callback is told
     * SIGN_IN_REQUIRED.
     */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        SharedPreferences prefs = prefs();
        String id = prefs.getString(KEY_ID, null);
        String email = prefs.getString(KEY_EMAIL, null);
        if (id == null && email == null) {
            return new Later<GoogleSignInResult>(new GoogleSignInResult(new Status(SIGN_IN_REQUIRED), null), false);
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, email,
                prefs.getString(KEY_NAME, null), prefs.getString(KEY_PHOTO, null));
        return new Later<GoogleSignInResult>(new GoogleSignInResult(new Status(Status.SUCCESS), account), true);
    }

    /** Forgets the remembered account. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        prefs().edit().clear().commit();
        return new Later<Status>(new Status(Status.SUCCESS), false);
    }

    private static SharedPreferences prefs() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application to keep the signed-in account in", e);
        }
        if (app == null) {
            throw new IllegalStateException("No application to keep the signed-in account in");
        }
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A result known now: get() returns it when done, and a callback is told on the main thread. */
    private final class Later<R> extends OptionalPendingResult<R> {
        private final R result;
        private final boolean done;

        Later(R result, boolean done) {
            this.result = result;
            this.done = done;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public R get() {
            if (!done) {
                throw new IllegalStateException("Result is not ready");
            }
            return result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
