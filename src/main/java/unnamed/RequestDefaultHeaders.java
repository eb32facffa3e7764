package unnamed;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

import java.util.Collection;

/**
 * <p>RequestDefaultHeaders is responsible for adding default headers
 * to the request. Default headers are those that should be sent
 * along with each request by default and are taken from the "http.default-headers" collection.</p>
 */
public class RequestDefaultHeaders implements HttpRequestInterceptor {

    /** The collection of default headers. */
    public final Collection<? extends Header> defaultHeaders;

    /**
     * Creates RequestDefaultHeaders interceptor
     * that populates default headers to the request.
     */
    public RequestDefaultHeaders() {
        // With no collection given, only headers from the request parameters are added.
        this(null);
    }


    /**
     * Creates RequestDefaultHeaders interceptor
     * that populates default headers to the request.
     *
     * @param defaultHeaders default headers to set in the request
     */
    public RequestDefaultHeaders(final Collection<? extends Header> defaultHeaders) {
        this.defaultHeaders = defaultHeaders;
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context) {
        Args.notNull(request, "HTTP request");

        String method = request.getRequestLine().getMethod();
        // CONNECT requests, which open a tunnel, get no default headers.
        if (method.equalsIgnoreCase("CONNECT")) {
            return;
        }

        @SuppressWarnings("unchecked")
        // Look for the default headers
        Collection<? extends Header> defHeaders = (Collection<? extends Header>) request.getParams().getParameter(
                "http.default-headers");

        // If no default headers were found in the request, fall back to the ones given to the constructor
        if (defHeaders == null) {
            defHeaders = this.defaultHeaders;
        }
        // Request-parameter headers replace the constructor's collection rather than merge with
        // it. addHeader appends, so a header already present with the same name stays and the
        // default follows it.
        if (defHeaders != null) {
            for (Header defHeader : defHeaders) {
                request.addHeader(defHeader);
            }
        }

    }

}
