package unnamed;

/**
 * The NFA tax stamp of one item: the stamp id and the date the item was acquired under it.
 * itemId is the record's own id, under which its photos are kept (media category "nfa_data").
 */
public class NfaRecord
{
    private String itemId;
    private long dateAcquired;
    private String stampId = "";

    public String getItemId()
    {
        return itemId;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public long getDateAcquired()
    {
        return dateAcquired;
    }

    public void setDateAcquired(long dateAcquired)
    {
        this.dateAcquired = dateAcquired;
    }

    public String getStampId()
    {
        return stampId;
    }

    public void setStampId(String stampId)
    {
        this.stampId = stampId == null ? "" : stampId;
    }
}
