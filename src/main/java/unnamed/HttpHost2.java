/*
 * Models an HTTP host as a hostname, port, scheme and optional InetAddress. Instances support
 * cloning and serialization. Equality and hashing ignore the case of the hostname and scheme, but
 * the original hostname is kept for output. toHostString and toURI leave out the port when it is
 * -1, and toString is the URI form.
 */
package unnamed;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Locale;

import org.apache.http.util.Args;
import org.apache.http.util.LangUtils;

public final class HttpHost2 implements Cloneable, Serializable {
    public final String hostname;
    /**
     * A lower-case copy used only by equals and hashCode, so "Example.com" and "example.com"
     * match, while hostname keeps its original case for output.
     */
    public final String lowercaseHostname;
    public final int port;
    public final String schemeName;
    public final InetAddress address;

    public HttpHost2(String hostname, int port) {
        this(hostname, port, null);
    }

    public HttpHost2(String hostname, int port, String schemeName) {
        // Args.containsNoBlanks throws IllegalArgumentException when the name is null, empty or
        // contains whitespace.
        this.hostname = Args.containsNoBlanks(hostname, "Host name");
        this.lowercaseHostname = hostname.toLowerCase(Locale.ROOT);
        // A null scheme becomes "http", and any other scheme is lower-cased, so "HTTPS" and
        // "https" compare equal.
        this.schemeName = schemeName != null?schemeName.toLowerCase(Locale.ROOT):"http";
        this.port = port;
        // Hosts built from a name alone have no address, and equals only matches them with other
        // address-less hosts.
        this.address = null;
    }

    public HttpHost2(InetAddress address, int port, String scheme) {
        // Arguments are evaluated left to right, so Args.notNull rejects a null address before
        // address.getHostName() could be reached.
        this(Args.notNull(address, "Inet address"), address.getHostName(), port, scheme);
    }

    public HttpHost2(InetAddress address, String hostname, int port, String scheme) {
        this.address = Args.notNull(address, "Inet address");
        // Unlike the name-only constructor, this one only rejects a null hostname and does not
        // check it for blanks.
        this.hostname = Args.notNull(hostname, "Hostname");
        this.lowercaseHostname = this.hostname.toLowerCase(Locale.ROOT);
        this.schemeName = scheme != null?scheme.toLowerCase(Locale.ROOT):"http";
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getHostName() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /**
     * super.clone copies the field references into a new instance.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getSchemeName() {
        return schemeName;
    }

    public String toHostString() {
        // A port of -1 means no port: "Example.com" with 8080 gives "Example.com:8080", with -1
        // just "Example.com". The extra 6 in the capacity covers the colon plus up to five digits.
        if(port != -1) {
            StringBuilder buffer = new StringBuilder(this.hostname.length() + 6);
            buffer.append(this.hostname);
            buffer.append(":");
            buffer.append(Integer.toString(this.port));
            return buffer.toString();
        } else {
            return this.hostname;
        }
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj instanceof HttpHost2) {
            HttpHost2 that = (HttpHost2)obj;
            // The address matches when both sides have none or when both addresses are equal.
            return this.lowercaseHostname.equals(that.lowercaseHostname) && this.port == that.port && this.schemeName.equals(that.schemeName) && (this.address == null? that.address == null:this.address.equals(that.address));
        } else {
            return false;
        }
    }

    public String toURI() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.schemeName);
        buffer.append("://");
        buffer.append(this.hostname);
        if(this.port != -1) {
            buffer.append(':');
            buffer.append(Integer.toString(this.port));
        }

        return buffer.toString();
    }

    /**
     * The hash mixes the same fields that equals compares. A missing address is skipped, and equal
     * hosts are either both without an address or have equal addresses.
     */
    public int hashCode() {
        int hash = 17;
        hash = LangUtils.hashCode(hash, this.lowercaseHostname);
        hash = LangUtils.hashCode(hash, this.port);
        hash = LangUtils.hashCode(hash, this.schemeName);
        if(this.address != null) {
            hash = LangUtils.hashCode(hash, this.address);
        }

        return hash;
    }

    public String toString() {
        return this.toURI();
    }
}
