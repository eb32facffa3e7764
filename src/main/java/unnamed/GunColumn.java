package unnamed;

/**
 * A column that a list can be custom-sorted on. Only enums implement it: SettingsStore saves a
 * column as its enum class and name() and reads it back with Enum.valueOf.
 *
 * The stores name the three column methods differently (GunRepository.GunField: getColumnName,
 * getOrderClause, getLabelResId; AmmoStore.AmmoField: getColumn, getSortClause, getLabelRes).
 * An implementation overrides one name of each pair and the other name answers through it, so an
 * implementation that overrides neither would recurse.
 */
public interface GunColumn
{
    String name();

    /** The SQL column to order by. */
    default String getColumnName()
    {
        return getColumn();
    }

    default String getColumn()
    {
        return getColumnName();
    }

    /** The text that follows the column in ORDER BY (collation and direction). */
    default String getOrderClause(boolean descending)
    {
        return getSortClause(descending);
    }

    default String getSortClause(boolean descending)
    {
        return getOrderClause(descending);
    }

    /** String resource of the column's label. */
    default int getLabelResId()
    {
        return getLabelRes();
    }

    default int getLabelRes()
    {
        return getLabelResId();
    }

    /** The label as the custom sort dialog asks for it. */
    default int getTitleRes()
    {
        return getLabelResId();
    }
}
