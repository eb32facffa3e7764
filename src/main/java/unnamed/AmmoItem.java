/*
 * Holds one ammunition record as mutable public fields with plain getters and setters; strings
 * start null and numbers zero until set. Several method pairs name the same field two ways: powder
 * name and model, overall and cartridge length, count by and quantity per box, cost per round and
 * price, count and rounds. Either name reads or writes the one stored value. equals compares every
 * field, while hashCode uses only a subset of them.
 */
package unnamed;

import java.util.Objects;

/**
 * One row of table ammo_count, with the first UPC mapped to it in ammo_to_upc. AmmoStore reads
 * and writes it.
 */
public class AmmoItem {

    /**
     * The row id is part of both equals and hashCode, so two copies with different ids never
     * compare equal.
     */
    public String id;
    public String caliber;
    public String manufacturer;
    public String model;
    public String notes;
    public String bulletType;
    /**
     * Only one UPC is held here, and it takes part in equals but not in hashCode.
     */
    public String upc;
    public String powderManufacturer;
    public String powderName;
    public String primerManufacturer;
    public String primerType;
    public String bulletDiameter;
    public String trimLength;
    public String cartridgeOverallLength;
    public String chargeWeight;
    /**
     * Part of hashCode; the other numeric fields are compared only in equals.
     */
    public int count;
    public int countBy;
    /**
     * setWeight takes an int, so a fractional weight cannot be held.
     */
    public int weight;
    /**
     * Also read and written through getPrice and setPrice.
     */
    public float costPerRound;

    public AmmoItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaliber() {
        return caliber;
    }

    public void setCaliber(String caliber) {
        this.caliber = caliber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getBulletType() {
        return bulletType;
    }

    public void setBulletType(String bulletType) {
        this.bulletType = bulletType;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public String getPowderManufacturer() {
        return powderManufacturer;
    }

    public void setPowderManufacturer(String powderManufacturer) {
        this.powderManufacturer = powderManufacturer;
    }

    /**
     * Column powder. The editor calls it the powder model.
     */
    public String getPowderName() {
        return powderName;
    }

    public void setPowderName(String powderName) {
        this.powderName = powderName;
    }

    /**
     * Both names go through powderName, so setPowderModel("X") followed by getPowderName() returns
     * X.
     */
    public String getPowderModel() {
        return getPowderName();
    }

    public void setPowderModel(String powderModel) {
        setPowderName(powderModel);
    }

    public String getPrimerManufacturer() {
        return primerManufacturer;
    }

    public void setPrimerManufacturer(String primerManufacturer) {
        this.primerManufacturer = primerManufacturer;
    }

    public String getPrimerType() {
        return primerType;
    }

    public void setPrimerType(String primerType) {
        this.primerType = primerType;
    }

    public String getBulletDiameter() {
        return bulletDiameter;
    }

    public void setBulletDiameter(String bulletDiameter) {
        this.bulletDiameter = bulletDiameter;
    }

    public String getTrimLength() {
        return trimLength;
    }

    public void setTrimLength(String trimLength) {
        this.trimLength = trimLength;
    }

    /**
     * Column co_length. The editor calls it the cartridge length.
     */
    public String getCartridgeOverallLength() {
        return cartridgeOverallLength;
    }

    public void setCartridgeOverallLength(String cartridgeOverallLength) {
        this.cartridgeOverallLength = cartridgeOverallLength;
    }

    public String getCartridgeLength() {
        return getCartridgeOverallLength();
    }

    public void setCartridgeLength(String cartridgeLength) {
        setCartridgeOverallLength(cartridgeLength);
    }

    public String getChargeWeight() {
        return chargeWeight;
    }

    public void setChargeWeight(String chargeWeight) {
        this.chargeWeight = chargeWeight;
    }

    /**
     * The number of rounds in stock.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * A read-only alias; counts are changed through setCount.
     */
    public int getRounds() {
        return getCount();
    }

    /**
     * Column count_by: the step size of the editor, which is also the quantity per box used by
     * the update dialog.
     */
    public int getCountBy() {
        return countBy;
    }

    public void setCountBy(int countBy) {
        this.countBy = countBy;
    }

    /**
     * Same field as countBy, so setQuantityPerBox(50) makes getCountBy() return 50.
     */
    public int getQuantityPerBox() {
        return getCountBy();
    }

    public void setQuantityPerBox(int quantityPerBox) {
        setCountBy(quantityPerBox);
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public float getCostPerRound() {
        return costPerRound;
    }

    public void setCostPerRound(float costPerRound) {
        this.costPerRound = costPerRound;
    }

    /**
     * The price is stored per round.
     */
    public float getPrice() {
        return getCostPerRound();
    }

    /**
     * No conversion happens: setPrice(0.35f) makes getCostPerRound() return 0.35, so the value
     * given is taken as already per round.
     */
    public void setPrice(float price) {
        setCostPerRound(price);
    }

    /**
     * Compares every stored field, the UPC included, so AmmoStore.save skips only an item that
     * has not changed at all.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false; instances of a subclass can
        // still compare equal.
        if (!(other instanceof AmmoItem)) {
            return false;
        }
        AmmoItem item = (AmmoItem) other;
        // Float.compare, unlike ==, treats NaN as equal to NaN and 0.0f as different from -0.0f.
        return count == item.count && countBy == item.countBy && weight == item.weight
                && Float.compare(costPerRound, item.costPerRound) == 0
                && Objects.equals(id, item.id)
                && Objects.equals(caliber, item.caliber)
                && Objects.equals(manufacturer, item.manufacturer)
                && Objects.equals(model, item.model)
                && Objects.equals(notes, item.notes)
                && Objects.equals(bulletType, item.bulletType)
                && Objects.equals(upc, item.upc)
                && Objects.equals(powderManufacturer, item.powderManufacturer)
                && Objects.equals(powderName, item.powderName)
                && Objects.equals(primerManufacturer, item.primerManufacturer)
                && Objects.equals(primerType, item.primerType)
                && Objects.equals(bulletDiameter, item.bulletDiameter)
                && Objects.equals(trimLength, item.trimLength)
                && Objects.equals(cartridgeOverallLength, item.cartridgeOverallLength)
                && Objects.equals(chargeWeight, item.chargeWeight);
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared in equals, so equal items always hash alike.
        // All these fields are mutable, so changing id, caliber, manufacturer, model or count
        // while the item sits in a hash-based collection leaves it under its old hash.
        return Objects.hash(id, caliber, manufacturer, model, count);
    }
}
