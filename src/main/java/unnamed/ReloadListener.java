package unnamed;

/**
 * A screen or list that can load its shown data again after a dialog changed it.
 */
public interface ReloadListener {
    void reloadForm();
}
