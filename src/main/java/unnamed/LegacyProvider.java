package unnamed;

/**
 * Marked deprecated. getProvider hands back the underlying Delegate.
 */
@Deprecated
public interface LegacyProvider extends BaseProvider {

    Delegate getProvider();
}
