/*
 * Static helpers that take apart, clean up and rebuild java.net.URI values, using the Apache
 * HttpClient URIBuilder, Args and TextUtils classes. extractHost pulls the target host, port and
 * scheme out of an absolute URI into an HttpHost2, and parses the raw authority itself when URI
 * cannot. normalizeUri removes dot-segments and lower-cases the scheme and host. resolveReference
 * resolves a reference against a base and then passes the result through normalizeUri.
 * normalizeForComparison and rewriteUri rebuild non-opaque URIs for comparison or for a new
 * target. No state is shared between calls.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Stack;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.Args;
import org.apache.http.util.TextUtils;

/**
 * Helper class for {@link URI} manipulation.
 */
public class UriUtils {
    /**
     * Extracts the target host from a {@link URI}.
     *
     * @param uri the uri from which to get the host.
     * @return the host representation, or null if none could be extracted.
     */
    public static HttpHost2 extractHost(final URI uri) {
        if (uri == null) {
            return null;
        }

        HttpHost2 target = null;
        if (uri.isAbsolute()) {
            // getPort gives -1 when the URI has no port, and the manual parse below can replace
            // it.
            int port = uri.getPort(); // may be overridden later
            String host = uri.getHost();
            // URI leaves the host null when the authority is not a valid server name, for example
            // one with an underscore, so the raw authority string is used instead.
            if (host == null) { // normal parse failed; let's do it ourselves
                host = uri.getAuthority();
                if (host != null) {
                    // Strip off any leading user credentials
                    int at = host.indexOf('@');
                    // Anything up to the first '@' is user info and is dropped, while a bare
                    // "user@" leaves no host.
                    if (at >= 0) {
                        if (host.length() > at + 1) {
                            host = host.substring(at + 1);
                        } else {
                            host = null; // @ on its own
                        }
                    }
                    // Extract the port suffix, if present
                    if (host != null) {
                        int colon = host.indexOf(':');
                        if (colon >= 0) {
                            int pos = colon + 1;
                            int len = 0;
                            // Only the run of digits right after the colon is used, so
                            // "my_host:8080x" gives port 8080 and host "my_host".
                            for (int i = pos; i < host.length(); i++) {
                                if (Character.isDigit(host.charAt(i))) {
                                    len++;
                                } else {
                                    break;
                                }
                            }
                            if (len > 0) {
                                // A digit run too large for an int fails to parse, and the port
                                // then keeps the value from getPort.
                                try {
                                    port = Integer.parseInt(host.substring(pos, pos + len));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                            // The host is cut at the colon even when no digits follow it.
                            host = host.substring(0, colon);
                        }
                    }
                }
            }
            String scheme = uri.getScheme();
            // A null or blank host, or a relative URI, makes the method return null.
            if (!TextUtils.isBlank(host)) {
                try {
                    // If the constructor rejects these values, the exception is swallowed and the
                    // result stays null.
                    target = new HttpHost2(host, port, scheme);
                } catch (IllegalArgumentException iae) {
                    // ignore
                }
            }
        }
        return target;
    }

    /**
     * Removes dot-segments from the path and lower-cases scheme and host.
     */
    public static URI normalizeUri(final URI uri) throws URISyntaxException {

        // If arg isOpaque or Authority is not-set we will not normalize
        if (uri.isOpaque() || null == uri.getAuthority()) {
            return uri;
        }

        // Args.check throws IllegalArgumentException when the URI has no scheme.
        Args.check(uri.isAbsolute(),
                "Base URI must be absolute");

        final URIBuilder builder = new URIBuilder(uri);

        // strip absolute path component of its 'dot-segments'
        final String path = builder.getPath();
        if (path != null && !path.equals("/")) {
            // Empty and "." segments are skipped, and ".." pops the last kept segment or is
            // ignored at the root, so "/a/./b/../c/" keeps a and c and builds "/a/c".
            final String[] inputSegments = path.split("/");
            final Stack<String> outputSegments = new Stack<String>();
            for (final String inputSegment : inputSegments) {
                if ((inputSegment.isEmpty()) || (".".equals(inputSegment))) {
                    // Do nothing
                } else if ("..".equals(inputSegment)) {
                    if (!outputSegments.isEmpty()) {
                        outputSegments.pop();
                    }
                } else {
                    outputSegments.push(inputSegment);
                }
            }

            final StringBuilder outputBuffer = new StringBuilder();
            for (final String outputSegment : outputSegments) {
                outputBuffer.append('/').append(outputSegment);
            }
            // split drops the trailing empty segment, so a trailing slash is added back here. For
            // an empty path, -1 equals -1, so the result becomes "/".
            if (path.lastIndexOf('/') == path.length() - 1) {
                outputBuffer.append('/');
            }
            builder.setPath(outputBuffer.toString());
        }

        // Scheme
        if (builder.getScheme() != null) {
            // Locale.ROOT keeps case mapping the same in every locale, for example Turkish, where
            // 'I' does not map to 'i'.
            builder.setScheme(builder.getScheme().toLowerCase(Locale.ROOT));
        }

        // Host
        if (builder.getHost() != null) {
            builder.setHost(builder.getHost().toLowerCase(Locale.ROOT));
        }

        return builder.build();
    }

    /**
     * Resolves a reference against a base URI and normalizes the result.
     */
    public static URI resolveReference(final URI baseUri, final URI reference) {
        Args.notNull(baseUri, "Base URI");
        Args.notNull(reference, "Reference URI");

        URI result = null;
        final String r = reference.toASCIIString();
        if (r.startsWith("?")) {
            // query relative reference
            final String base = baseUri.toASCIIString();
            final int queryIndex = base.indexOf('?');
            final String baseNoQueryString = queryIndex > -1 ? base.substring(0, queryIndex) : base;
            result = URI.create(baseNoQueryString + r);
        } else {
            final boolean emptyReference = r.isEmpty();
            URI resolved;
            // An empty reference gives the base itself without its fragment: it is resolved
            // against "#" and cut at the '#'.
            if (emptyReference) {
                final String resolvedString = baseUri.resolve(URI.create("#")).toASCIIString();
                resolved = URI.create(resolvedString.substring(0,resolvedString.indexOf('#')));
            } else {
                resolved = baseUri.resolve(reference);
            }
            try {
                // Syntax errors from normalization are rethrown unchecked, so callers only see
                // IllegalArgumentException.
                result = normalizeUri(resolved);
            } catch (final URISyntaxException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return result;
    }

    /**
     * Drops user info and fragment, defaults an empty path to "/" and lower-cases the host.
     */
    public static URI normalizeForComparison(final URI uri) throws URISyntaxException {
        Args.notNull(uri, "URI");
        if (uri.isOpaque()) {
            //Check opaque URI
            return uri;
        } else {
            //Normalize the URI
            final URIBuilder builder = new URIBuilder(uri);
            // User info is cleared, so URIs that differ only in credentials compare equal.
            if (builder.getUserInfo() != null) {
                builder.setUserInfo(null);
            }
            if (TextUtils.isEmpty(builder.getPath())) {
                builder.setPath("/");
            }
            // Host
            if (builder.getHost() != null) {
                builder.setHost(builder.getHost().toLowerCase(Locale.ROOT));
            }
            // Remove fragment component
            builder.setFragment(null);
            return builder.build();
        }
    }
    /**
     * For non-opaque URIs, replaces the scheme, host and port with the target's, or clears them
     * when the target is null, and can drop the fragment.
     */
    public static URI rewriteUri(final URI uri, final HttpHost2 target,
                                 final boolean dropFragment) throws URISyntaxException {
        Args.notNull(uri, "URI");
        if (uri.isOpaque()) {
            return uri;
        }
        final URIBuilder builder = new URIBuilder(uri);
        if (null != target) {
            builder.setScheme(target.getSchemeName());
            builder.setHost(target.getHostName());
            builder.setPort(target.getPort());
        } else {
            builder.setScheme(null);
            builder.setHost(null);
            builder.setPort(-1);
        }
        if (dropFragment) {
            builder.setFragment(null);
        }
        // An empty path becomes "/", so the rebuilt URI always has a path.
        if (TextUtils.isEmpty(builder.getPath())) {
            builder.setPath("/");
        }
        return builder.build();
    }

}
