/*
 * Holds a user principal and password for HTTP authentication, parsed from one "user:password"
 * string. Equality, hash code and string form all come from the principal alone, so two instances
 * with the same user name but different passwords compare equal.
 */
package unnamed;

import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;
import org.apache.http.util.Args;
import org.apache.http.util.LangUtils;

import java.io.Serializable;
import java.security.Principal;

public class UsernamePasswordCredentials implements Credentials, Serializable {

    public final BasicUserPrincipal principal;
    public final String password;

    /**
     * The constructor with the username and password combined string argument.
     *
     * @param usernamePassword the username:password formed string
     * @see BasicUserPrincipal
     */
    @Deprecated
    public UsernamePasswordCredentials(final String usernamePassword) {
        super();
        Args.notNull(usernamePassword, "Username:password string");
        // Splits at the first colon only: "bob:a:b" gives user "bob" and password "a:b", and ":x"
        // gives an empty user name.
        final int atColon = usernamePassword.indexOf(':');
        if (atColon >= 0) {
            this.principal = new BasicUserPrincipal(usernamePassword.substring(0, atColon));
            this.password = usernamePassword.substring(atColon + 1);
        } else {
            this.principal = new BasicUserPrincipal(usernamePassword);
            // Without a colon the whole string becomes the user name and the password stays null.
            this.password = null;
        }
    }

    @Override
    public Principal getUserPrincipal() {
        return this.principal;
    }

    /**
     * Get the password for these credentials.
     */
    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof UsernamePasswordCredentials) {
            final UsernamePasswordCredentials that = (UsernamePasswordCredentials) o;
            if (LangUtils.equals(this.principal, that.principal)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares only the principal, so equal instances share a hash
        // code.
        return this.principal.hashCode();
    }

    @Override
    public String toString() {
        // The password is left out of the string form.
        return this.principal.toString();
    }

}
