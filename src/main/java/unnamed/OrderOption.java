package unnamed;

/**
 * Marks a fixed sort order of a list (each store's SortOrder enum). The list screens and the sort
 * dialog pass these around without calling anything on them.
 */
public interface OrderOption
{
}
