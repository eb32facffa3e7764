package unnamed;

import java.net.URI;

@Deprecated
public class RedirectStrategyWrapper implements RedirectStrategy {

    public final UriBuilder delegate;

    public RedirectStrategyWrapper(UriBuilder delegate) {
        this.delegate = delegate;
    }

    @Override
    public HttpRequestBase getRedirect(HttpRequest request,
                                   HttpResponse response,
                                   HttpContext context) throws ProtocolException {
        URI uri = delegate.getRedirectUri(response, context);
        // HEAD is followed as HEAD, compared case-insensitively. Every other method, POST
        // included, is followed with GET.
        if (request.getRequestLine().getMethod().equalsIgnoreCase("HEAD"))
            return new HeadRequest(uri);

        return new GetRequest(uri);
    }

    @Override
    public boolean isRedirected(HttpRequest request,
                                HttpResponse response,
                                HttpContext context) {
        // The delegate decides both whether to redirect and where.
        return delegate.isRedirectRequired(response, context);
    }

    public UriBuilder getDelegate() {
        return delegate;
    }
}
