/*
 * Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
 * (google-api-client-android). This is a stand-in, not the library: the real one fetches an OAuth2
 * token for the account from the device's Google services, which can't be had here. This one adds
 * a local bearer token, made from the selected account's name, to every request. Only the members
 * the app calls.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

/**
 * Credential for the selected account: sets "Authorization: Bearer local-&lt;account name&gt;" on
 * each request (nothing while no account is selected).
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    /**
     * The scopes are granted as asked: the local token is not limited to any.
     */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (selectedAccount != null) {
            request.getHeaders().setAuthorization("Bearer local-" + selectedAccount.name);
        }
    }
}
