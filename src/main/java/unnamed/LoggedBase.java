package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
public abstract class LoggedBase {
    public final Logger log;
    public final Lock lock;
    public Set<Listener> listeners;
    public ResultHolder state;

    /**
     * Each instance gets its own lock, listener set and logger named after the concrete subclass.
     */
    public LoggedBase() {
        this.listeners = new HashSet();
        this.state = new ResultHolder();
        this.lock = new ReentrantLock();
        this.log = LoggerFactory.getLogger(getClass());
    }
}
