/*
 * Adapts an older Apache RedirectHandler to the RedirectStrategy interface. It asks the wrapped
 * handler whether a response redirects and where it points, then builds the follow-up request
 * itself.
 */
package unnamed;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

@Deprecated
public class RedirectStrategyWrapper implements RedirectStrategy {

    public final RedirectHandler delegate;

    public RedirectStrategyWrapper(RedirectHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public HttpRequestBase getRedirect(HttpRequest request,
                                   HttpResponse response,
                                   HttpContext context) throws ProtocolException {
        URI uri = delegate.getLocationURI(response, context);
        // A HEAD request is redirected as HEAD, and every other method, POST included, becomes a
        // bodiless GET to the new location.
        if (request.getRequestLine().getMethod().equalsIgnoreCase("HEAD"))
            return new HttpHead(uri);

        return new HttpGet(uri);
    }

    @Override
    public boolean isRedirected(HttpRequest request,
                                HttpResponse response,
                                HttpContext context) {
        // The redirect decision rests on the response and context alone; the request is ignored.
        return delegate.isRedirectRequested(response, context);
    }

    public RedirectHandler getDelegate() {
        return delegate;
    }
}
