package unnamed;

/**
 * A list whose shown items can all be deleted at once (menu "Delete All Items").
 */
public interface DeletableList {
    /**
     * Deletes every item the list currently shows and refreshes it.
     */
    void deleteAll();
}
