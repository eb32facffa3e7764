package unnamed;

/**
 * One permit or membership, a row of the permits table.
 */
public class PermitRecord {

    /**
     * The kind of entry. The edit screen uses the spinner position as the ordinal, so the order
     * here must match R.array.permit_types. Only Permit shows the state field.
     */
    public enum PermitType {
        Permit("License/Permit"),
        Membership("Membership"),
        Other("Other");

        private final String label;

        PermitType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * How long before the expiration the alert fires. The order must match R.array.alert_dates.
     * Custom takes its day count from the edit screen instead.
     */
    public enum AlertDate {
        OneDay(1, "1 day before"),
        OneWeek(7, "1 week before"),
        TwoWeeks(14, "2 weeks before"),
        OneMonth(30, "1 month before"),
        TwoMonths(60, "2 months before"),
        ThreeMonths(90, "3 months before"),
        SixMonths(180, "6 months before"),
        Custom(0, "Custom (days before)");

        private final int days;
        private final String label;

        AlertDate(int days, String label) {
            this.days = days;
            this.label = label;
        }

        public int getDays() {
            return days;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private String id;
    private String name = "";
    private String description = "";
    private String notes = "";
    // Long.MIN_VALUE means no expiration date.
    private long expiration = Long.MIN_VALUE;
    private PermitType type = PermitType.Permit;
    private boolean alertEnabled;
    private int alertDays;
    private long lastUpdate;
    private long initialCreate;

    public PermitRecord() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The state (for a Permit) or name; the list and the CSV show it as the state.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return getName();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public long getExpirationDate() {
        return getExpiration();
    }

    public PermitType getType() {
        return type;
    }

    public void setType(PermitType type) {
        this.type = type;
    }

    public boolean isAlertEnabled() {
        return alertEnabled;
    }

    public void setAlertEnabled(boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
    }

    /**
     * A value of 0 or more is an AlertDate ordinal; a negative value is minus a custom day count.
     */
    public int getAlertDays() {
        return alertDays;
    }

    public void setAlertDays(int alertDays) {
        this.alertDays = alertDays;
    }

    /**
     * The number of days before the expiration that the alert fires.
     */
    public int getAlertOffsetDays() {
        return alertDays >= 0 ? AlertDate.values()[alertDays].getDays() : -alertDays;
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
