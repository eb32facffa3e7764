package unnamed;

/**
 * The host is built from a name alone; all other settings come from HttpHost's single-argument
 * constructor.
 */
public class HostName extends HttpHost {

    public HostName(final String hostname) {
        super(hostname);
    }

}
