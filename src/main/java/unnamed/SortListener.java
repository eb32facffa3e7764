package unnamed;

/**
 * The sortable lists that name their row id getItemIdAt, their current order getCurrentSortOrder
 * and their delete-everything-shown deleteAll (ammunition and accessories).
 */
public interface SortListener extends SortableList {

    String getItemIdAt(int position);

    OrderOption getCurrentSortOrder();

    @Override
    void deleteAll();

    @Override
    default void deleteFiltered() {
        deleteAll();
    }
}
