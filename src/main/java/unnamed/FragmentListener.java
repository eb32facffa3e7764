package unnamed;

import androidx.fragment.app.Fragment;

public interface FragmentListener {
    /**
     * Invoked with the manager and the fragment that was attached.
     */
    void onFragmentAttached(androidx.fragment.app.i manager, Fragment fragment);
}
