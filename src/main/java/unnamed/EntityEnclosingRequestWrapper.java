/*
 * Wraps an entity-enclosing HTTP request so the caller can tell whether it may be sent again. Each
 * entity set on it is wrapped in an inner entity that sets the shared consumed flag when its
 * content is read or written. canResend then combines that flag with the entity's repeatability.
 */
package unnamed;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.ProtocolException;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.RequestWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Request wrapper for entity enclosing requests.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class EntityEnclosingRequestWrapper extends RequestWrapper implements HttpEntityEnclosingRequest {

    /**
     * Holds the wrapped entity, or null when the request has none.
     */
    public HttpEntity entity;
    public boolean consumed;

    public EntityEnclosingRequestWrapper(final HttpEntityEnclosingRequest request)
            throws ProtocolException {
        super(request);
        // Going through setEntity rather than assigning the field wraps the original entity and
        // starts consumed as false.
        setEntity(request.getEntity());
    }

    @Override
    public HttpEntity getEntity() {
        return this.entity;
    }

    @Override
    public void setEntity(final HttpEntity entity) {
        this.entity = entity != null ?  new ConsumingEntityWrapper(entity): null;
        // Replacing the entity resets consumed, because the new content has not been read yet.
        this.consumed = false;
    }

    @Override
    public boolean expectContinue() {
        final Header expect = getFirstHeader("Expect");
        return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
    }

    public boolean canResend() {
        final HttpEntity entity = this.entity;
        // For example, a non-repeatable entity whose writeTo has run gives false, while the same
        // entity before any read gives true.
        return entity == null || entity.isRepeatable() || !this.consumed;
    }

    /**
     * Entity wrapper that marks the request as consumed once its content is read or written.
     */
    public class ConsumingEntityWrapper extends HttpEntityWrapper {

        public ConsumingEntityWrapper(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Set before delegating, so the request counts as consumed even if opening the stream
            // then throws.
            consumed = true;
            return super.getContent();
        }

        @Override
        public void writeTo(final OutputStream outStream) throws IOException {
            consumed = true;
            super.writeTo(outStream);
        }

    }

}
