package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptyListenerProvider implements ListenerProvider {
    @Override
    public Set<Listener2> getListeners() {
        // Always returns the shared immutable empty set, so callers cannot add listeners to it.
        return Collections.emptySet();
    }
}
