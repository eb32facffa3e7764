package unnamed;

/**
 * The sortable lists that name their row id getItemId3, their current order getSortOrder3 and
 * their delete-everything-shown deleteAll (ammunition and accessories).
 */
public interface SortListener extends SortableList {

    String getItemId3(int position);

    OrderOption getSortOrder3();

    @Override
    void deleteAll();

    @Override
    default void deleteFiltered() {
        deleteAll();
    }
}
