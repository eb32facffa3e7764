/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth).
 * This is a stand-in, not the library: its sign-in intent names the one local account instead
 * of opening Google's account picker. Only the members the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

/**
 * Starts a sign-in for one activity.
 */
public class GoogleSignInClient {
    /**
     * Action of the sign-in request.
     */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /**
     * The intent to start for a result. It carries the local account under
     * AccountManager.KEY_ACCOUNT_NAME: handed back as the result data (RESULT_OK), it signs that
     * account in through GoogleSignIn.getSignedInAccountFromIntent; a result without it fails.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setPackage(activity.getPackageName());
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, GoogleSignIn.LOCAL_ACCOUNT);
        return intent;
    }
}
