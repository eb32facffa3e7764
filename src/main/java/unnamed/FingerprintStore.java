package unnamed;

import android.content.Context;

/**
 * The key holder under the name the free build's Application and the utilities screen use. It is
 * LibraryInitializer: both names give the same instance.
 */
public final class FingerprintStore {

    private FingerprintStore() {
    }

    public static void initialize(Context ctx) {
        LibraryInitializer.initialize(ctx);
    }

    public static LibraryInitializer getInstance() {
        return LibraryInitializer.getInstance();
    }
}
