package unnamed;

import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.util.Collection;

/**
 * {@link CookieSpecFactory} implementation that builds cookie specs from the
 * date pattern and single cookie header parameters.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class RFC2109SpecFactory implements CookieSpecFactory, CookieSpecProvider {

    public final CookieSpec cookieSpec;

    public RFC2109SpecFactory() {
        this(null, false);
    }

    public RFC2109SpecFactory(final String[] datepatterns, boolean oneHeader) {
        cookieSpec = new RFC2109Spec(datepatterns, oneHeader);
    }

    @Override
    public CookieSpec newInstance(final HttpParams params) {
        // Each call builds a fresh RFC2109Spec from the parameters. A missing date-pattern collection
        // passes null, and a missing single-header flag counts as false. Null params gives the
        // no-argument RFC2109Spec.
        if (params != null) {
            Collection<?> patterns = (Collection<?>) params.getParameter(
                    "http.protocol.cookie-datepatterns");
            String[] datepatterns;
            if (patterns != null) {
                datepatterns = patterns.toArray(new String[patterns.size()]);
            } else {
                datepatterns = null;
            }
            boolean oneHeader = params.getBooleanParameter(
                    "http.protocol.single-cookie-header", false);
            return new RFC2109Spec(datepatterns, oneHeader);
        } else {
            return new RFC2109Spec();
        }
    }

    @Override
    public CookieSpec create(HttpContext context) {
        // Returns the one instance built in the constructor for every call; the context is never
        // read.
        return cookieSpec;
    }

}
