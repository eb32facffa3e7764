/*
 * Holds one gun's values in memory as a plain bean. The no-argument constructor runs initialize,
 * which sets every field to a default, and each setter afterwards replaces a single field. The
 * String setters turn null into "", except the three id setters, which store what they are given;
 * setMeasureUnit also stores its argument unchecked. The alias methods near the end forward to the
 * main accessors, so they share the same fields and null handling. equals and hashCode cover the
 * same set of fields and must change together.
 */
package unnamed;

import java.util.Objects;

/**
 * One gun of the guns table (see GunRepository). Text fields never hold null: a null given to
 * their setters is kept as "". The ids (own, seller, buyer) stay null until set. Dates are
 * milliseconds, 0 when unset. extraInfo, extraNotes and condition are not stored in the table.
 */
public class Firearm
{
    /**
     * Unit of the barrel length. The ordinal is stored in the units column and is the position in
     * the editor's spinner, so new constants go at the end.
     */
    public enum MeasureUnit
    {
        /**
         * Constant order fixes the ordinals: INCHES is 0 and CENTIMETERS is 1. initialize picks
         * INCHES as the default.
         */
        INCHES("inches"),
        CENTIMETERS("cm");

        /**
         * Short form shown to users through toString; parse also matches against it.
         */
        private final String label;

        MeasureUnit(String label)
        {
            this.label = label;
        }

        /**
         * Returns the short label, so string concatenation prints "cm" rather than "CENTIMETERS".
         * GunPrinter relies on this when it writes a barrel length such as "16.5 cm".
         */
        @Override
        public String toString()
        {
            return label;
        }

        /**
         * Accepts what toString writes or the constant's name, ignoring case and surrounding
         * spaces. Anything else throws IllegalArgumentException.
         */
        public static MeasureUnit parse(String text)
        {
            // A null text is treated as empty, which matches no constant, so null falls through to
            // the exception below instead of failing here.
            String trimmed = text == null ? "" : text.trim();
            for (MeasureUnit unit : values())
            {
                // Either form matches. For example " CM " trims to "CM", equals the label "cm"
                // ignoring case, and yields CENTIMETERS; "inches" and "INCHES" both yield INCHES.
                if (unit.label.equalsIgnoreCase(trimmed) || unit.name().equalsIgnoreCase(trimmed))
                {
                    return unit;
                }
            }
            // The message quotes the untrimmed input, so a null argument reads as "Unknown measure
            // unit: null".
            throw new IllegalArgumentException("Unknown measure unit: " + text);
        }
    }

    /**
     * Null until assigned; unlike the text fields, setId keeps null as given.
     */
    private String id;
    private String name;
    private String manufacturer;
    private String model;
    private String serialNumber;
    private String type;
    private String action;
    private String caliber;
    private String secondaryCaliber;
    /**
     * Dates are epoch milliseconds, with 0 meaning not set. GunPrinter.formatDate prints 0 as
     * blank.
     */
    private long dateAcquired;
    private long dateCleaned;
    /**
     * Money amounts are kept as free text, so this class does no rounding or number parsing on
     * them.
     */
    private String cost;
    private String value;
    private String notes;
    private long roundsFired;
    /**
     * Seller and buyer references are plain strings and, like id, may be null.
     */
    private String sellerId;
    private String buyerId;
    private String soldPrice;
    private long dateSold;
    private boolean sold;
    private String soldNotes;
    /**
     * A length of 0 means no length was entered; GunPrinter leaves the barrel row out in that
     * case.
     */
    private float barrelLength;
    private MeasureUnit measureUnit;
    private String finish;
    /**
     * Stored as a number. 0 means unknown and GunPrinter omits it, while 1994 prints as "1994".
     */
    private long yearOfManufacture;
    private String countryOfManufacture;
    /**
     * Timestamps of the last change and of creation, in milliseconds. Both take part in equals, so
     * two copies that differ only in lastUpdate are not equal.
     */
    private long lastUpdate;
    private long initialCreate;
    /**
     * These three are left out of equals and hashCode.
     */
    private String extraInfo;
    private String extraNotes;
    private String condition;
    /**
     * Delegating to initialize keeps the defaults in one place, so a new instance and a reset
     * instance start out identical.
     */
    public Firearm()
    {
        initialize();
    }

    /**
     * Puts every field back to its default: "" for text, 0 for numbers and dates, null ids, not
     * sold, inches.
     */
    public void initialize()
    {
        // Ids start as null rather than "", the one exception to the empty-text defaults below.
        id = null;
        name = "";
        manufacturer = "";
        model = "";
        serialNumber = "";
        type = "";
        action = "";
        caliber = "";
        secondaryCaliber = "";
        // 0L is the unset marker for every date and count.
        dateAcquired = 0L;
        dateCleaned = 0L;
        cost = "";
        value = "";
        notes = "";
        roundsFired = 0L;
        sellerId = null;
        buyerId = null;
        soldPrice = "";
        dateSold = 0L;
        sold = false;
        soldNotes = "";
        barrelLength = 0F;
        // The unit gets a non-null default, so printing and equals see a value until
        // setMeasureUnit is called.
        measureUnit = MeasureUnit.INCHES;
        finish = "";
        yearOfManufacture = 0L;
        countryOfManufacture = "";
        lastUpdate = 0L;
        initialCreate = 0L;
        // These are reset here too even though equals ignores them, so calling initialize on an
        // existing instance leaves no earlier text behind.
        extraInfo = "";
        extraNotes = "";
        condition = "";    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // Null is replaced with "", so the getter never returns null for this text; every other
        // text setter follows the same rule.
        this.name = name == null ? "" : name;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer == null ? "" : manufacturer;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model == null ? "" : model;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber == null ? "" : serialNumber;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type == null ? "" : type;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action == null ? "" : action;
    }

    public String getCaliber()
    {
        return caliber;
    }

    public void setCaliber(String caliber)
    {
        this.caliber = caliber == null ? "" : caliber;
    }

    public String getSecondaryCaliber()
    {
        return secondaryCaliber;
    }

    public void setSecondaryCaliber(String secondaryCaliber)
    {
        this.secondaryCaliber = secondaryCaliber == null ? "" : secondaryCaliber;
    }

    public long getDateAcquired()
    {
        return dateAcquired;
    }

    public void setDateAcquired(long dateAcquired)
    {
        this.dateAcquired = dateAcquired;
    }

    public long getDateCleaned()
    {
        return dateCleaned;
    }

    public void setDateCleaned(long dateCleaned)
    {
        this.dateCleaned = dateCleaned;
    }

    public String getCost()
    {
        return cost;
    }

    public void setCost(String cost)
    {
        this.cost = cost == null ? "" : cost;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value == null ? "" : value;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String notes)
    {
        this.notes = notes == null ? "" : notes;
    }

    public long getRoundsFired()
    {
        return roundsFired;
    }

    public void setRoundsFired(long roundsFired)
    {
        this.roundsFired = roundsFired;
    }

    public String getSellerId()
    {
        return sellerId;
    }

    public void setSellerId(String sellerId)
    {
        // Stored as given, so a null seller id stays null.
        this.sellerId = sellerId;
    }

    public String getBuyerId()
    {
        return buyerId;
    }

    public void setBuyerId(String buyerId)
    {
        this.buyerId = buyerId;
    }

    public String getSoldPrice()
    {
        return soldPrice;
    }

    public void setSoldPrice(String soldPrice)
    {
        this.soldPrice = soldPrice == null ? "" : soldPrice;
    }

    public long getDateSold()
    {
        return dateSold;
    }

    public void setDateSold(long dateSold)
    {
        this.dateSold = dateSold;
    }

    public boolean isSold()
    {
        return sold;
    }

    public void setSold(boolean sold)
    {
        this.sold = sold;
    }

    public String getSoldNotes()
    {
        return soldNotes;
    }

    public void setSoldNotes(String soldNotes)
    {
        this.soldNotes = soldNotes == null ? "" : soldNotes;
    }

    public float getBarrelLength()
    {
        return barrelLength;
    }

    public void setBarrelLength(float barrelLength)
    {
        // No range check: negative or fractional values are kept as passed.
        this.barrelLength = barrelLength;
    }

    public MeasureUnit getMeasureUnit()
    {
        return measureUnit;
    }

    public void setMeasureUnit(MeasureUnit measureUnit)
    {
        // Stored without a null check, so passing null here replaces the INCHES default.
        this.measureUnit = measureUnit;
    }

    public String getFinish()
    {
        return finish;
    }

    public void setFinish(String finish)
    {
        this.finish = finish == null ? "" : finish;
    }

    public long getYearOfManufacture()
    {
        return yearOfManufacture;
    }

    public void setYearOfManufacture(long yearOfManufacture)
    {
        this.yearOfManufacture = yearOfManufacture;
    }

    public String getCountryOfManufacture()
    {
        return countryOfManufacture;
    }

    public void setCountryOfManufacture(String countryOfManufacture)
    {
        this.countryOfManufacture = countryOfManufacture == null ? "" : countryOfManufacture;
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public long getInitialCreate()
    {
        return initialCreate;
    }

    public void setInitialCreate(long initialCreate)
    {
        this.initialCreate = initialCreate;
    }

    public String getExtraInfo()
    {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo)
    {
        this.extraInfo = extraInfo == null ? "" : extraInfo;
    }

    public String getExtraNotes()
    {
        return extraNotes;
    }

    public void setExtraNotes(String extraNotes)
    {
        this.extraNotes = extraNotes == null ? "" : extraNotes;
    }

    public void setCondition(String condition)
    {
        // Null becomes "" as with the other text fields; condition lies outside equals and
        // hashCode.
        this.condition = condition == null ? "" : condition;
    }

    // Other names for the same fields, as the importers, exporters and target code call them.

    public String getAdditionalCaliber()
    {
        // Forwards to the main getter, so both names read the same field.
        return getSecondaryCaliber();
    }

    public void setAdditionalCaliber(String additionalCaliber)
    {
        // Going through setSecondaryCaliber keeps the null-to-empty rule for this alias too.
        setSecondaryCaliber(additionalCaliber);
    }

    public long getLastCleaningDate()
    {
        return getDateCleaned();
    }

    public void setLastCleaningDate(long lastCleaningDate)
    {
        setDateCleaned(lastCleaningDate);
    }

    public void setSaleDate(long saleDate)
    {
        // Only a setter alias exists for the sale date; it writes dateSold.
        setDateSold(saleDate);
    }

    public String getSalePrice()
    {
        return getSoldPrice();
    }

    public void setSalePrice(String salePrice)
    {
        setSoldPrice(salePrice);
    }

    public String getSaleNotes()
    {
        return getSoldNotes();
    }

    public void setSaleNotes(String saleNotes)
    {
        setSoldNotes(saleNotes);
    }

    public MeasureUnit getBarrelLengthUnits()
    {
        return getMeasureUnit();
    }

    public void setBarrelLengthUnits(MeasureUnit units)
    {
        // Forwards without a null check, like setMeasureUnit.
        setMeasureUnit(units);
    }

    public long getRoundCount()
    {
        return getRoundsFired();
    }

    public void setRoundCount(long roundCount)
    {
        setRoundsFired(roundCount);
    }

    /**
     * Compares the stored fields only, so a gun read back from the table equals the one that was
     * saved.
     */
    @Override
    public boolean equals(Object o)
    {
        // The same instance short-circuits before any field is read.
        if (this == o)
        {
            return true;
        }
        // Comparing getClass instead of using instanceof means a subclass instance never equals a
        // plain Firearm, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        Firearm other = (Firearm) o;
        // Primitives are compared first. Float.compare treats two NaN lengths as equal and 0.0 and
        // -0.0 as different, which matches how the boxed Float hashes in hashCode below.
        return dateAcquired == other.dateAcquired
                && dateCleaned == other.dateCleaned
                && roundsFired == other.roundsFired
                && dateSold == other.dateSold
                && sold == other.sold
                && Float.compare(barrelLength, other.barrelLength) == 0
                && yearOfManufacture == other.yearOfManufacture
                && lastUpdate == other.lastUpdate
                && initialCreate == other.initialCreate
                && measureUnit == other.measureUnit
                && Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(manufacturer, other.manufacturer)
                && Objects.equals(model, other.model)
                && Objects.equals(serialNumber, other.serialNumber)
                && Objects.equals(type, other.type)
                && Objects.equals(action, other.action)
                && Objects.equals(caliber, other.caliber)
                && Objects.equals(secondaryCaliber, other.secondaryCaliber)
                && Objects.equals(cost, other.cost)
                && Objects.equals(value, other.value)
                && Objects.equals(notes, other.notes)
                && Objects.equals(sellerId, other.sellerId)
                && Objects.equals(buyerId, other.buyerId)
                && Objects.equals(soldPrice, other.soldPrice)
                && Objects.equals(soldNotes, other.soldNotes)
                && Objects.equals(finish, other.finish)
                && Objects.equals(countryOfManufacture, other.countryOfManufacture);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields equals compares, with primitives boxed, so equal objects
        // always get equal hashes. A field added to one method has to go into the other.
        return Objects.hash(id, name, manufacturer, model, serialNumber, type, action, caliber,
                secondaryCaliber, dateAcquired, dateCleaned, cost, value, notes, roundsFired,
                sellerId, buyerId, soldPrice, dateSold, sold, soldNotes, barrelLength,
                measureUnit, finish, yearOfManufacture, countryOfManufacture, lastUpdate,
                initialCreate);
    }
}
