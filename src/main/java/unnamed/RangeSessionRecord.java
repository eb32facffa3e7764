package unnamed;

/**
 * One visit to a range, a row of the range_sessions table. Its targets are the target_table rows
 * whose range_id is this id.
 */
public class RangeSessionRecord {

    private String id;
    private String name = "";
    // Long.MIN_VALUE means no date.
    private long date = Long.MIN_VALUE;
    private String notes = "";
    private long lastUpdate;
    private long initialCreate;

    public RangeSessionRecord() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The name of the range.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRangeName() {
        return getName();
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getInitialCreate() {
        return initialCreate;
    }

    public void setInitialCreate(long initialCreate) {
        this.initialCreate = initialCreate;
    }
}
