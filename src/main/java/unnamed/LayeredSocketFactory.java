/*
 * Deprecated Apache HttpClient socket-factory contract that adds a method for layering a new
 * socket over an already connected one, given a target host and port.
 */
package unnamed;

import org.apache.http.HttpHost;
import org.apache.http.conn.scheme.SchemeSocketFactory;

import java.io.IOException;
import java.net.Socket;

@Deprecated
public interface LayeredSocketFactory extends SchemeSocketFactory {
    Socket createLayeredSocket(final Socket socket, final String target, final int port, final HttpHost host) throws IOException;
}
