package kd.bos.mc.upgrade;

/**
 * What a data-center upgrade runs; the int value is sent as "category" to the cluster's
 * data-center upgrade API.
 */
public enum UpgradeModel {

    /** metadata and preset data */
    ALL(0),
    /** metadata only */
    META(1),
    /** preset (business) data only */
    PRE_INS_DATA(2),
    /** preset data from the xml data packs */
    PRE_INS_DATA_XML(3);

    private final int intValue;

    UpgradeModel(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * @return the constant with this value, or null when none has it
     */
    public static UpgradeModel get(int intValue) {
        for (UpgradeModel model : values()) {
            if (model.intValue == intValue) {
                return model;
            }
        }
        return null;
    }
}
