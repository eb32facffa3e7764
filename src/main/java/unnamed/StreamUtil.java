/*
 * Closes an HTTP entity's content stream, but only for streaming entities; a null entity or null
 * content does nothing.
 */
package unnamed;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    public static void closeStreamingContent(HttpEntity entity) throws IOException {
        if (entity == null) {
            return;
        }
        if (entity.isStreaming()) {
            final InputStream inputStream = entity.getContent();
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
