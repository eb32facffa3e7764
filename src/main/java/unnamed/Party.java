package unnamed;

/**
 * A party row read from a CSV import (SortableEntry's buyer and seller). PartyInfo is the one
 * implementation.
 */
public interface Party
{
    /**
     * The party's name and identification joined with spaces; "" when none is given.
     */
    String getDetails();
}
