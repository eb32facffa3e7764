package unnamed;

import java.util.List;

/**
 * A list the main screen can sort (menu "Sort", and "custom" sort by up to four columns on a long
 * press). ItemListFragment implements these methods for every list over the list's own sort
 * methods (getSortOrders, getSortLabelRes, setSort, getCustomSortKey, setCustomSort, ...), so a list
 * fragment becomes sortable by naming this interface. Every sortable list can also delete what it
 * shows.
 */
public interface SortableList extends DeletableList {

    List<OrderOption> getOrderOptions();

    /**
     * String resource id of the option's label.
     */
    int getOrderLabel(OrderOption option);

    OrderOption getCurrentOrder();

    boolean isReversed();

    void applyOrder(OrderOption option, boolean reversed);

    /**
     * Tag under which the custom sort settings are stored.
     */
    String getSortKey();

    boolean supportsCustomSort();

    List<GunColumn> getColumns();

    void applyCustomSort(List<GunColumn> columns, List<Boolean> reversed);

    /**
     * Deletes every item the list currently shows (with its filter applied).
     */
    void deleteFiltered();

    @Override
    default void deleteAll() {
        deleteFiltered();
    }
}
