package unnamed;

import org.apache.http.HttpMessage;

/**
 * Content length operations.
 */
public interface ContentLengthStrategy {

    /**
     * Returns the length of the content enclosed in the given message.
     *
     * @param message the message to analyze.
     *
     * @return content length.
     */
    long getLength(HttpMessage message);

}
