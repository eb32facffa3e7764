/*
 * A ProtocolException carrying only a message, for a failed parse.
 */
package unnamed;

import org.apache.http.ProtocolException;

public class ParseFailure extends ProtocolException {

	public ParseFailure(String s) {
		super(s);
	}
}
