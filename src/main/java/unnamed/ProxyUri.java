package unnamed;

import java.util.regex.Pattern;

public final class ProxyUri extends Identifier {

    /**
     * Pattern to extract userName data section from a potentially full URI
     *
     * This pattern matches everything from the start of a URI until the userinfo block, if present.  The full match
     * with group(0) matches the complete userinfo block, group(1) matches just the username section only.
     */
    public final static Pattern USERINFO_PATTERN = Pattern.compile(":/*([^/@]+)@[^/]+");

    public final String uri;
    public final String userName;

    public ProxyUri(String uri, String userName) {
        super(IdentifierType.URI);

        // Stored already normalized, so buildString always emits the normalized form.
        this.uri = ProxyUri.normalizeUri(uri);
        this.userName = userName;
    }

    /**
     * The character at startIndex is taken to be the colon. The host is checked from just after it
     * up to the next '/' or the end.
     */
    public static boolean hasAuthority(String s, int startIndex) {
        // Move past scheme separator... which has length of 1
        startIndex += 1;

        int atAuth = s.indexOf('/', startIndex);
        atAuth = (atAuth >= 0) ? atAuth : s.length();

        return UriHandler.isValidHost(s, startIndex, atAuth - startIndex);
    }

    public static String normalizeUri(String uri) {

        // Trim whitespace
        uri = uri.trim();

        int atColon = uri.indexOf(':');
        if (atColon >= 0) {
            return ProxyUri.hasAuthority(uri, atColon) ? "http://" + uri : uri;
        }

        // No scheme separator at all
        return "http://" + uri;
    }

    @Override
    public String buildString() {
        // 30 is only an initial capacity hint.
        StringBuilder sb = new StringBuilder(30);

        Identifier.append(this.userName, sb);
        Identifier.append(this.uri, sb);

        return sb.toString();
    }
}
