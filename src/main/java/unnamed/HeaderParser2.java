/*
 * Parses one header element of the form name=value;param=value;... from a character buffer,
 * starting at the cursor's position. parseHeader reads the leading pair with parseNameValuePair.
 * It then keeps calling it until the cursor reaches its end, and each later pair becomes a
 * parameter of the returned BasicHeaderElement. Both methods advance the same cursor, so each call
 * starts where the previous one stopped.
 */
package unnamed;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderElement;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.ParserCursor;
import org.apache.http.message.TokenParser;
import org.apache.http.util.Args;
import org.apache.http.util.CharArrayBuffer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** Generic HTTP element parser.
 */
public class HeaderParser2 {

	public final static HeaderParser2 INSTANCE = new HeaderParser2();
	
	/**
	 * A name stops at '=' or ';', but a value stops only at ';', so a value may itself contain
	 * '='.
	 */
	public final static BitSet TOKEN_DELIMS = TokenParser.INIT_BITSET('=', ';');
    public final static BitSet VALUE_DELIMS = TokenParser.INIT_BITSET(';');
    
    public final TokenParser tokenParser;
    
    public HeaderParser2() {
        super();
         this.tokenParser = TokenParser.INSTANCE;
    }
    
    public HeaderElement parseHeader(
                final CharArrayBuffer buffer, 
                final ParserCursor cursor) {
        
        Args.notNull(buffer, "Char array buffer");
        Args.notNull(cursor, "Parser cursor");
        
    	NameValuePair nvp = parseNameValuePair(buffer, cursor);
        
    	final List<NameValuePair> params = new ArrayList<NameValuePair>();
    	while (!cursor.atEnd()) {
	        final NameValuePair param = parseNameValuePair(buffer, cursor);
	        params.add(param);
        }
    	
        return new BasicHeaderElement(nvp.getName(), nvp.getValue(), 
                params.toArray(new NameValuePair[params.size()]));
    }
    
    public final NameValuePair parseNameValuePair(
            final CharArrayBuffer buffer,
            final ParserCursor cursor) {
        
        final String name = this.tokenParser.parseToken(buffer, cursor, TOKEN_DELIMS);
        if (cursor.atEnd()) {
            return new BasicNameValuePair(name, null);
        }
        // The character that ended the name is consumed either way. For example, "a;b" ends name a
        // at ';', skips the ';' and returns a with a null value.
        final int valueDelim = buffer.charAt(cursor.getPos());
        cursor.updatePos(cursor.getPos() + 1);
        if (valueDelim != '=') {
            return new BasicNameValuePair(name, null);
        }
        final String value = this.tokenParser.parseToken(buffer, cursor, VALUE_DELIMS);
        // Skips the ';' after the value so that the next call begins at the next pair's name.
        if (!cursor.atEnd()) {
            cursor.updatePos(cursor.getPos() + 1);
        }
        return new BasicNameValuePair(name, value);
    }
    
}
