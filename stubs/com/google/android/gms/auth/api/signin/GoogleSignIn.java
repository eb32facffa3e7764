/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth).
 * This is a stand-in, not the library: Google sign-in can't be had here, so it signs in one local
 * account ("user@localhost"). Tasks are the real play-services-tasks ones. Only the members the
 * app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Entry point of the sign-in.
 */
public final class GoogleSignIn {
    /**
     * The one account this stand-in signs in.
     */
    static final String LOCAL_ACCOUNT = "user@localhost";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Reads the account from a sign-in result. A result without an account name fails with an
     * ApiException (SIGN_IN_REQUIRED).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
                    "No signed-in account in the result")));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
