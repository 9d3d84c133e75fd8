/*
 * Lists the known device models, each with its family and three feature flags. find and fromCode
 * look a model up by family and code, and the capability methods derive their answers from the
 * flags and the declaration order. hasRelais depends on that order, so inserting a model before
 * BB03 or reordering the LorreTec constants changes which models report a relais.
 */
package de.meltetor.bblib;

/**
 * Device models; the name is the family prefix ("BB" or "BS") plus the two-character model code
 * of the PnP id.
 */
public enum DeviceModel {
    UNKNOWN(DeviceType.UNKNOWN, false, false, false),
    BS00(DeviceType.BlueSun, true, false, false),
    BS03(DeviceType.BlueSun, true, false, false),
    BS04(DeviceType.BlueSun, true, false, false),
    BB00(DeviceType.LorreTec, false, false, false),
    BB01(DeviceType.LorreTec, false, false, false),
    BB02(DeviceType.LorreTec, false, false, false),
    BB03(DeviceType.LorreTec, false, false, false),
    BB04(DeviceType.LorreTec, false, false, false),
    BB05(DeviceType.LorreTec, false, false, false),
    BB06(DeviceType.LorreTec, false, false, false),
    BB10(DeviceType.LorreTec, false, true, false),
    BB20(DeviceType.LorreTec, false, false, true),
    BB21(DeviceType.LorreTec, false, false, true);

    private final DeviceType deviceType;
    private final boolean solar;
    private final boolean hybrid;
    private final boolean booster;

    DeviceModel(DeviceType deviceType, boolean solar, boolean hybrid, boolean booster) {
        this.deviceType = deviceType;
        this.solar = solar;
        this.hybrid = hybrid;
        this.booster = booster;
    }

    /**
     * The model of the given family with the given code, or null if there is none.
     */
    public static DeviceModel find(DeviceType deviceType, String code) {
        for (DeviceModel model : values()) {
            // substring(2) drops the family prefix, so BB10 is compared as "10". The code "10"
            // finds BB10 under LorreTec and nothing under BlueSun. A null code never matches, so
            // the result is null.
            if (model != UNKNOWN && model.deviceType == deviceType && model.name().substring(2).equals(code)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Like find, but UNKNOWN where there is no such model.
     */
    public static DeviceModel fromCode(DeviceType deviceType, String code) {
        DeviceModel model = find(deviceType, code);
        return model == null ? UNKNOWN : model;
    }

    public String getName() {
        return name();
    }

    /** A solar charger. */
    public boolean isSolar() {
        return solar;
    }

    /** A battery monitor with a solar input. */
    public boolean isHybrid() {
        return hybrid;
    }

    public boolean hasSolar() {
        // True for every BS model and for BB10.
        return solar || hybrid;
    }

    public boolean supportsBooster() {
        // Only BB20 and BB21 set this flag.
        return booster;
    }

    /** Every monitor but the basic ones (BB00 to BB02) switches a relay. */
    public boolean hasRelais() {
        // compareTo follows declaration order, so this is true from BB03 through BB21; BS models
        // fail on the family check.
        return deviceType == DeviceType.LorreTec && compareTo(BB03) >= 0;
    }

    /** No model is known to send angle data. */
    public boolean hasAngleData() {
        return false;
    }
}
