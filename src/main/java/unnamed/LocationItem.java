package unnamed;

import java.util.Objects;

/**
 * One storage location, a row of the locations table. A null or empty parent id means the location
 * is top-level. Latitude and longitude are Float.NaN when the location has no coordinates.
 */
public class LocationItem {

    /**
     * "No location": the first entry of LocationDatabase.getAllLocations, the "Contained in" choice
     * for a top-level location and the gun editor's "no location" choice. Its id is "" so it can be
     * bound as a query argument.
     */
    public static final LocationItem ROOT = named("", "None");

    /**
     * Position 0 of the parent spinner; the same entry as ROOT.
     */
    public static final LocationItem DEFAULT_ENTRY = ROOT;

    /**
     * The "All Locations" entry of the gun list's location filter. It differs from ROOT by name, so
     * choosing it is never taken for choosing "None".
     */
    public static final LocationItem ALL_LOCATIONS = named("", "All Locations");

    private String id = "";
    private String parentId = "";
    private String name = "";
    private String description = "";
    private String street1 = "";
    private String street2 = "";
    private String city = "";
    private String state = "";
    private String country = "";
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;
    private long lastUpdate;
    private long initialCreate;

    public LocationItem() {
    }

    private static LocationItem named(String id, String name) {
        LocationItem item = new LocationItem();
        item.setId(id);
        item.setName(name);
        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    /**
     * The edit screen's name for street1.
     */
    public String getAddressLine1() {
        return getStreet1();
    }

    public void setAddressLine1(String line) {
        setStreet1(line);
    }

    /**
     * The edit screen's name for street2.
     */
    public String getAddressLine2() {
        return getStreet2();
    }

    public void setAddressLine2(String line) {
        setStreet2(line);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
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

    /**
     * Equal when every field is equal. Coordinates compare with Float.compare, so two NaN
     * coordinates are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocationItem)) {
            return false;
        }
        LocationItem other = (LocationItem) o;
        return Float.compare(latitude, other.latitude) == 0
                && Float.compare(longitude, other.longitude) == 0
                && lastUpdate == other.lastUpdate
                && initialCreate == other.initialCreate
                && Objects.equals(id, other.id)
                && Objects.equals(parentId, other.parentId)
                && Objects.equals(name, other.name)
                && Objects.equals(description, other.description)
                && Objects.equals(street1, other.street1)
                && Objects.equals(street2, other.street2)
                && Objects.equals(city, other.city)
                && Objects.equals(state, other.state)
                && Objects.equals(country, other.country);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parentId, name, description, street1, street2, city, state, country,
                latitude, longitude, lastUpdate, initialCreate);
    }

    /**
     * The name, as shown by the gun editor's location spinner.
     */
    @Override
    public String toString() {
        return name;
    }
}
