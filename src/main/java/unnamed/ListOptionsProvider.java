package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * What a list screen offers for sorting and filtering, with T its fixed sort orders.
 *
 * Most lists name the sort methods getSortOrders, getSortLabelRes and setSort; the target list
 * names them getSortOptions, getSortOptionLabel and onSortOrderChanged. A list overrides one set.
 * The first set is the one to call: by default it answers through the second set.
 */
public interface ListOptionsProvider<T extends OrderOption>
{
    String getFilterSummary();

    void onColumnsChanged(List<GunColumn> columns, List<Boolean> selections);

    boolean hasColumnOptions();

    T getSelectedSortOrder();

    List<GunColumn> getColumnOptions();

    boolean isReversed();

    /** The sort order the list is showing now. */
    default T getCurrentSortOrder()
    {
        return getSelectedSortOrder();
    }

    default List<T> getSortOrders()
    {
        return getSortOptions();
    }

    /** String resource naming the order. */
    default int getSortLabelRes(T order)
    {
        return getSortOptionLabel(order);
    }

    default void setSort(T order, boolean reverse)
    {
        onSortOrderChanged(order, reverse);
    }

    default List<T> getSortOptions()
    {
        return Collections.emptyList();
    }

    default int getSortOptionLabel(T order)
    {
        return 0;
    }

    default void onSortOrderChanged(T order, boolean reverse)
    {
    }
}
