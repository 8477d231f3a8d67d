// Stand-in for Google Play services' GoogleSignInResult; the real one needs Google Play services and is not served here.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * The outcome of a sign-in: a status, and the account when it succeeded.
 */
public final class GoogleSignInResult {

    private final Status status;
    private final GoogleSignInAccount account;

    GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public Status getStatus() {
        return status;
    }

    /** Null unless isSuccess(). */
    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
