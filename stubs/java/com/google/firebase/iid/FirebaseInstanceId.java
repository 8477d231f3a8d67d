// Stand-in for Firebase's FirebaseInstanceId; the real one needs Google Play services and Google's servers to issue a token, and is not served here.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Issues this install's registration token. The token is made once, at random, and kept in the
 * application's SharedPreferences file PREFS until the app's data is cleared. Its form is
 *   22 URL-safe base64 characters (16 random bytes, the instance id)
 *   + ":" + "APA91b" + 134 URL-safe base64 characters (100 random bytes),
 * 163 characters in all, matching ^[A-Za-z0-9_-]{22}:APA91b[A-Za-z0-9_-]{134}$.
 * When a new token is made, the app's FirebaseInstanceIdService is started with
 * ACTION_TOKEN_REFRESH, so its onTokenRefresh runs.
 */
public final class FirebaseInstanceId {

    public static final String PREFS = "firebase_instance_id_standin";
    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final SecureRandom random = new SecureRandom();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Context app = application();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = randomId(16) + ":APA91b" + randomId(100);
            prefs.edit().putString(KEY_TOKEN, token).commit();
            try {
                app.startService(new Intent(ACTION_TOKEN_REFRESH).setPackage(app.getPackageName()));
            } catch (RuntimeException e) {
                // Not allowed to start a service now; the token is still issued.
            }
        }
        return token;
    }

    private String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static Context application() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application to keep the token in", e);
        }
        if (app == null) {
            throw new IllegalStateException("No application to keep the token in");
        }
        return app;
    }
}
