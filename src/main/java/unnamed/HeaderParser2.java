package unnamed;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/** Generic HTTP element parser.
 */
public class HeaderParser2 {

	public final static HeaderParser2 INSTANCE = new HeaderParser2();
	
	// '=' and ';'
	public final static BitSet TOKEN_DELIMS = TokenParser.a(61, 59);
    // ';'
    public final static BitSet VALUE_DELIMS = TokenParser.a(59);
    
    public final TokenParser tokenParser;
    
    public HeaderParser2() {
        super();
         this.tokenParser = TokenParser.INSTANCE;
    }
    
    public NameValuePair parseHeader(
                final CharArrayBuffer buffer, 
                final ParserCursor cursor) {
        
        Preconditions.notNull(buffer, "Char array buffer");
        Preconditions.notNull(cursor, "Parser cursor");
        
    	// The first pair becomes the element's name and value, and every later pair becomes a
    	// parameter. For a=1;b=2 the element is a=1 with parameter b=2.
    	HttpHeader nvp = parseNameValuePair(buffer, cursor);
        
    	final List<HttpHeader> params = new ArrayList<HttpHeader>();
    	while (!cursor.atEnd()) {
	        final HttpHeader param = parseNameValuePair(buffer, cursor);
	        params.add(param);
        }
    	
        return new BasicHeaderElement(nvp.getName(), nvp.getValue(), 
                params.toArray(new HttpHeader[params.size()]));
    }
    
    public final HttpHeader parseNameValuePair(
            final CharArrayBuffer buffer,
            final ParserCursor cursor) {
        
        final String name = this.tokenParser.f(buffer, cursor, TOKEN_DELIMS);
        if (cursor.atEnd()) {
            return new BasicNameValuePair(name, null);
        }
        // The delimiter is consumed either way. A ';' right after a name gives a pair with no
        // value, and parsing continues at the next name.
        final int valueDelim = buffer.charAt(cursor.getPos());
        cursor.updatePos(cursor.getPos() + 1);
        if (valueDelim != '=') {
            return new BasicNameValuePair(name, null);
        }
        final String value = this.tokenParser.f(buffer, cursor, VALUE_DELIMS);
        // Skips the ';' after the value so that the next call starts at the next name.
        if (!cursor.atEnd()) {
            cursor.updatePos(cursor.getPos() + 1);
        }
        return new BasicNameValuePair(name, value);
    }
    
}
