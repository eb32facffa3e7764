/*
 * Holds one target's values as a plain bean with a getter and setter per field, plus three enums
 * whose toString returns the label shown to the user. getGunId, getAmmoId and getRounds return the
 * same fields as getGun, getAmmoUsedId and getRoundsFired under second names. A new record has
 * empty strings for gun, ammunition and notes, with YARDS, RIGHT and NOT_ANALYZED as its enum
 * values. Its id and rangeId start null, and its numeric fields start at zero.
 */
package unnamed;

/**
 * One target shot during a range session, a row of target_table. The enums are stored by ordinal,
 * so new constants go at the end.
 */
public class ShotRecord {

    /**
     * The estimated result of a target analysis. NOT_ANALYZED is the value of a target that was
     * never analysed.
     */
    public enum Analysis {
        /**
         * As the first constant it has ordinal 0, so a stored 0 reads back as not analysed.
         */
        NOT_ANALYZED("Not Analyzed"),
        PERFECT("Perfect"),
        PRETTY_GOOD("Pretty Good"),
        FAIR("Fair"),
        NEEDS_WORK("Needs Work");

        private final String label;

        Analysis(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Which hand or hands fired the target; RIGHT is what a new record holds.
     */
    public enum Hand {
        RIGHT("Right"),
        LEFT("Left"),
        BOTH("Both");

        private final String label;

        Hand(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The unit of the distance to the target.
     */
    public enum Units {
        /**
         * The distance is a whole number in the chosen unit, so a distance of 25 with YARDS means
         * 25 yards.
         */
        YARDS("Yards"),
        METERS("Meters"),
        FEET("Feet");

        private final String label;

        Units(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private String id;
    /**
     * The score and the maximum are kept separately; no ratio is worked out here, and maxScore
     * stays 0 until it is set.
     */
    private int score;
    private int maxScore;
    private String gun = "";
    private String ammoUsedId = "";
    // Long.MIN_VALUE means no date.
    private long date = Long.MIN_VALUE;
    private int distance;
    private int roundsFired;
    private String notes = "";
    /**
     * The _id of the range session this target belongs to; it stays null until set.
     */
    private String rangeId;
    private Units units = Units.YARDS;
    private Hand hand = Hand.RIGHT;
    private Analysis analysis = Analysis.NOT_ANALYZED;

    public ShotRecord() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    /**
     * The id of the gun used; empty or null when none was chosen.
     */
    public String getGun() {
        return gun;
    }

    public void setGun(String gun) {
        this.gun = gun;
    }

    /**
     * Returns the same value as getGun.
     */
    public String getGunId() {
        return getGun();
    }

    public String getAmmoUsedId() {
        return ammoUsedId;
    }

    public void setAmmoUsedId(String ammoUsedId) {
        this.ammoUsedId = ammoUsedId;
    }

    /**
     * Returns the same value as getAmmoUsedId.
     */
    public String getAmmoId() {
        return getAmmoUsedId();
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getRoundsFired() {
        return roundsFired;
    }

    public void setRoundsFired(int roundsFired) {
        this.roundsFired = roundsFired;
    }

    /**
     * Returns the same value as getRoundsFired.
     */
    public int getRounds() {
        return getRoundsFired();
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getRangeId() {
        return rangeId;
    }

    public void setRangeId(String rangeId) {
        this.rangeId = rangeId;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    public Hand getHand() {
        return hand;
    }

    public void setHand(Hand hand) {
        this.hand = hand;
    }

    public Analysis getAnalysis() {
        return analysis;
    }

    public void setAnalysis(Analysis analysis) {
        this.analysis = analysis;
    }
}
