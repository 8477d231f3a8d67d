// Stand-in for Google Play services' GoogleSignInAccount; the real one needs Google Play services and is not served here.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * A signed-in Google account. The sign-in screen hands it back as extras of its result intent,
 * under the EXTRA_ keys below; EXTRA_ID or EXTRA_EMAIL must be there for the sign-in to succeed.
 */
public final class GoogleSignInAccount {

    public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.EXTRA_ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.EXTRA_DISPLAY_NAME";
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.api.signin.EXTRA_PHOTO_URL";

    private final String id;
    private final String email;
    private final String displayName;
    private final String photoUrl;

    GoogleSignInAccount(String id, String email, String displayName, String photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Null when the account has no profile picture. */
    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }

    String getPhotoUrlString() {
        return photoUrl;
    }
}
