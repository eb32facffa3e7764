/*
 * An HTTP request message built around a request line. The method and URI are copied out of that
 * line at construction and kept for toString and for rebuilding the line.
 */
package unnamed;

import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.util.Args;

public class HttpRequestLine 
        extends AbstractHttpMessage implements HttpRequest {

    /* RequestLine */
    public RequestLine requestLine;
    public final String method;
    public final String uri;

    public HttpRequestLine(final String method, final String uri, final ProtocolVersion ver) {
        this(new BasicRequestLine(method, uri, ver));
    }

    public HttpRequestLine(final RequestLine requestline) {
        super();
        this.requestLine = Args.notNull(requestline, "Request line");
        this.method = requestline.getMethod();
        this.uri = requestline.getUri();
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return getRequestLine().getProtocolVersion();
    }
    @Override
    public RequestLine getRequestLine() {
        // requestLine is public and not final, so it can be null here. It is then rebuilt from the
        // saved method and URI with HTTP/1.1.
        if (this.requestLine == null) {
            this.requestLine = new BasicRequestLine(this.method, this.uri, 
                    HttpVersion.HTTP_1_1);
        }
        return this.requestLine;
    }
    @Override
    public String toString() {
        // Prints the method, the URI and the header group, but not the protocol version.
        return this.method + ' ' + this.uri + ' ' + this.headergroup;
    }
}
