/*
 * Serves as the base for HTTP authentication schemes that keep a challenge's parameters in a map.
 * parseChallenge splits the header value into name/value elements, stores them under lowercased
 * names and replaces the previous challenge. getParameter lowercases its lookup the same way, so
 * matching ignores case. When no charset is given, ASCII is used.
 */
package unnamed;

import org.apache.http.Consts;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.impl.auth.AuthSchemeBase;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AuthChallengeState extends AuthSchemeBase implements Serializable {

    /**
     * Authentication parameters, can be used by concrete implementations.
     */
    public final Map<String, String> params;

    /**
     * The charset is transient, so it is null after deserialization; getCharset then falls back to
     * ASCII.
     */
    public transient Charset charset;

    public AuthChallengeState(final Charset cs) {
        this.params = new HashMap<>();
        this.charset = cs != null ? cs : Consts.ASCII;
    }

    @Override
    public void parseChallenge(final CharArrayBuffer buffer, final int beginIndex, final int endIndex) {
        final HeaderElement[] elements = BasicHeaderValueParser.INSTANCE.parseElements(buffer,
                new ParserCursor(beginIndex, buffer.length()));
        // Cleared first so parameters from an earlier challenge do not survive the new one.
        this.params.clear();
        for (final HeaderElement element : elements) {
            this.params.put(element.getName().toLowerCase(Locale.ROOT), element.getValue());
        }
    }

    @Override
    public String getRealm() {
        return this.getParameter("realm");
    }

    public String getCredentialCharset(final HttpRequest request) {
        // A request-level "http.auth.credential-charset" parameter takes precedence over the
        // scheme's own charset.
        String charset = (String) request.getParams().getParameter("http.auth.credential-charset");
        if (charset == null) {
            charset = this.getCharset().name();
        }
        return charset;
    }

    public Charset getCharset() {
        return this.charset != null ? this.charset : Consts.ASCII;
    }

    public String getParameter(final String name) {
        if (name == null) {
            return null;
        }
        // Lowercased with the root locale to match the keys parseChallenge stores, e.g. "Realm"
        // finds "realm".
        return this.params.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, String> getParameters() {
        // This returns the live map, not a copy, so changes made through it are seen by
        // getParameter.
        return this.params;
    }

}
