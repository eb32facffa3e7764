/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (play-services-auth).
 * This is a stand-in, not the library: it only records what the app asks for (id, e-mail,
 * scopes); the local sign-in grants all of it. Only the members the app calls.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a sign-in asks for.
 */
public class GoogleSignInOptions {
    /**
     * Plain sign-in: the account's id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(true, false, Collections.<Scope>emptyList());

    private final boolean requestId;
    private final boolean requestEmail;
    private final List<Scope> scopes;

    GoogleSignInOptions(boolean requestId, boolean requestEmail, List<Scope> scopes) {
        this.requestId = requestId;
        this.requestEmail = requestEmail;
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
    }

    /**
     * Builds options starting from given ones.
     */
    public static final class Builder {
        private boolean requestId;
        private boolean requestEmail;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(GoogleSignInOptions options) {
            this.requestId = options.requestId;
            this.requestEmail = options.requestEmail;
            this.scopes.addAll(options.scopes);
        }

        public Builder requestId() {
            requestId = true;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestId, requestEmail, scopes);
        }
    }
}
