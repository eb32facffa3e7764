/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth).
 * This is a stand-in, not the library: Google sign-in can't be had here, so the account is the
 * one local account that GoogleSignIn hands out. Only the members the app calls.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * A signed-in account: its e-mail address and the Account made from it.
 */
public class GoogleSignInAccount {
    /**
     * Account type of Google accounts on a device.
     */
    static final String ACCOUNT_TYPE = "com.google";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }
}
