package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row of table accessories: a value per AccessoryField, the unit chosen for each measured
 * field (table value_to_unit_of_measure) and the ids of the guns it is linked to (table
 * guns_to_accessories). AccessoryStore reads and writes it.
 */
public class Accessory {

    /**
     * What a field holds and how it is shown. A field without INTEGER, FLOAT or DATE holds text.
     * The names of the three UNITS_ types are stored in value_to_unit_of_measure.field_feature.
     */
    public enum ColumnType {
        PRIMARY,
        INTEGER,
        DATE,
        FLOAT,
        /** Never shown or entered on the form. */
        HIDDEN,
        /** Shown and saved for every accessory type. */
        COMMON,
        UNITS_LINEAR,
        UNITS_MASS,
        UNITS_VOLUME
    }

    /**
     * The columns of table accessories, in column order. Constant names are the column names.
     */
    public enum AccessoryField {
        _id(ColumnType.PRIMARY, ColumnType.HIDDEN),
        Type(ColumnType.COMMON),
        Name(ColumnType.COMMON),
        Manufacturer(ColumnType.COMMON),
        Model(ColumnType.COMMON),
        Serial_Number,
        Date_Acquired(ColumnType.DATE, ColumnType.COMMON),
        Notes(ColumnType.COMMON),
        Length(ColumnType.FLOAT, ColumnType.UNITS_LINEAR),
        Weight(ColumnType.FLOAT, ColumnType.UNITS_MASS),
        Diameter(ColumnType.FLOAT, ColumnType.UNITS_LINEAR),
        Purchase_Price(ColumnType.FLOAT, ColumnType.COMMON),
        Magnification,
        Color,
        Rounds(ColumnType.INTEGER),
        Capacity,
        Number(ColumnType.INTEGER),
        Finish,
        Battery_Type,
        Brightness(ColumnType.INTEGER),
        Decibel_Reduction(ColumnType.FLOAT),
        Caliber,
        Quantity(ColumnType.FLOAT, ColumnType.UNITS_VOLUME),
        CarryPosition,
        Material,
        // Timestamps in milliseconds, so they are kept as DATE (long) values.
        LastUpdate(ColumnType.DATE, ColumnType.HIDDEN),
        InitialCreate(ColumnType.DATE, ColumnType.HIDDEN);

        public final Set<ColumnType> types;

        AccessoryField(ColumnType... types) {
            this.types = types.length == 0 ? EnumSet.noneOf(ColumnType.class)
                    : EnumSet.copyOf(Arrays.asList(types));
        }

        public boolean hasType(ColumnType type) {
            return types.contains(type);
        }

        public boolean hasColumnType(ColumnType type) {
            return hasType(type);
        }

        public boolean hasAnyType(ColumnType... anyTypes) {
            for (ColumnType type : anyTypes) {
                if (hasType(type)) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasAnyColumnType(ColumnType... anyTypes) {
            return hasAnyType(anyTypes);
        }

        public boolean isCommon() {
            return hasType(ColumnType.COMMON);
        }

        public boolean isText() {
            return !hasAnyType(ColumnType.INTEGER, ColumnType.FLOAT, ColumnType.DATE);
        }
    }

    /**
     * The kinds of accessory. The constant name is stored in field Type; each kind lists the
     * fields it shows besides the COMMON ones.
     */
    public enum AccessoryType {
        Scope("Scope", AccessoryField.Magnification, AccessoryField.Length, AccessoryField.Weight,
                AccessoryField.Diameter, AccessoryField.Finish, AccessoryField.Serial_Number),
        Red_Dot("Red Dot Sight", AccessoryField.Magnification, AccessoryField.Color,
                AccessoryField.Brightness, AccessoryField.Battery_Type, AccessoryField.Weight,
                AccessoryField.Finish, AccessoryField.Serial_Number),
        Light("Light", AccessoryField.Brightness, AccessoryField.Battery_Type, AccessoryField.Color,
                AccessoryField.Length, AccessoryField.Weight, AccessoryField.Finish,
                AccessoryField.Serial_Number),
        Laser("Laser", AccessoryField.Color, AccessoryField.Brightness, AccessoryField.Battery_Type,
                AccessoryField.Weight, AccessoryField.Finish, AccessoryField.Serial_Number),
        Magazine("Magazine", AccessoryField.Caliber, AccessoryField.Capacity, AccessoryField.Number,
                AccessoryField.Finish, AccessoryField.Material),
        Suppressor("Suppressor", AccessoryField.Caliber, AccessoryField.Decibel_Reduction,
                AccessoryField.Rounds, AccessoryField.Length, AccessoryField.Diameter,
                AccessoryField.Weight, AccessoryField.Finish, AccessoryField.Serial_Number),
        Holster("Holster", AccessoryField.Material, AccessoryField.CarryPosition, AccessoryField.Color),
        Sling("Sling", AccessoryField.Material, AccessoryField.Color, AccessoryField.Length),
        Bipod("Bipod", AccessoryField.Length, AccessoryField.Weight, AccessoryField.Material,
                AccessoryField.Finish),
        Cleaning_Supplies("Cleaning Supplies", AccessoryField.Quantity, AccessoryField.Number,
                AccessoryField.Caliber),
        Case("Case", AccessoryField.Material, AccessoryField.Color, AccessoryField.Length),
        Other("Other", AccessoryField.Serial_Number, AccessoryField.Length, AccessoryField.Weight,
                AccessoryField.Color, AccessoryField.Material, AccessoryField.Number);

        public final String label;
        public final List<AccessoryField> fields;

        AccessoryType(String label, AccessoryField... fields) {
            this.label = label;
            this.fields = Arrays.asList(fields);
        }

        public String getLabel() {
            return label;
        }

        public String getDisplayName() {
            return getLabel();
        }

        /**
         * The fields of this kind only, without the COMMON ones.
         */
        public Iterable<AccessoryField> getFields() {
            return fields;
        }

        /**
         * True for the fields of this kind and for every COMMON field.
         */
        public boolean hasField(AccessoryField field) {
            return field.isCommon() || fields.contains(field);
        }
    }

    public final Map<AccessoryField, Object> values = new EnumMap<>(AccessoryField.class);
    public final Map<AccessoryField, String> units = new EnumMap<>(AccessoryField.class);
    public final List<String> gunIds = new ArrayList<>();

    public Accessory() {
    }

    public String getId() {
        return (String) values.get(AccessoryField._id);
    }

    public void setId(String id) {
        values.put(AccessoryField._id, id);
    }

    /**
     * The value as set (String, Long, Integer or Float), or null.
     */
    public Object getValue(AccessoryField field) {
        return values.get(field);
    }

    /**
     * Like getValue, but a field without a value gives Long.MIN_VALUE ("no date") for a DATE
     * field and "" otherwise.
     */
    public Object get(AccessoryField field) {
        Object value = values.get(field);
        if (value == null) {
            return field.hasType(ColumnType.DATE) ? (Object) Long.MIN_VALUE : "";
        }
        return value;
    }

    /**
     * A null value is kept, so saving writes NULL for that column.
     */
    public void setValue(AccessoryField field, Object value) {
        values.put(field, value);
    }

    public boolean hasField(AccessoryField field) {
        return values.get(field) != null;
    }

    /**
     * Every field that has been set, in column order, including those set to null.
     */
    public Collection<AccessoryField> getFields() {
        return values.keySet();
    }

    public Map<AccessoryField, String> getUnits() {
        return units;
    }

    /**
     * The unit of one field, or "" when none is stored.
     */
    public String getUnits(AccessoryField field) {
        String unit = units.get(field);
        return unit == null ? "" : unit;
    }

    public String getUnit(AccessoryField field) {
        return getUnits(field);
    }

    public void setUnit(AccessoryField field, String unit) {
        units.put(field, unit);
    }

    public Iterable<String> getGunIds() {
        return gunIds;
    }

    public void addGunId(String gunId) {
        gunIds.add(gunId);
    }

    public Iterable<String> getRelatedGunIds() {
        return getGunIds();
    }

    public void addRelatedGun(String gunId) {
        addGunId(gunId);
    }

    public void clearRelatedGuns() {
        gunIds.clear();
    }
}
