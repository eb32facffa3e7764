package unnamed;

/**
 * Declares no members of its own; all behaviour is inherited.
 */
public class DialogFragmentBase extends androidx.fragment.app.i {
}
