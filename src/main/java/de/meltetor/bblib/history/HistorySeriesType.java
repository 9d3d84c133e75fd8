/*
 * Lists every chart series the history screen can show. Each constant carries a preference key, a
 * line color, a label prefix, a unit, label and title string resources, and a paint style.
 * HistoryFragment uses the ordinal to index its series array and the key to store whether a series
 * is shown.
 */
package de.meltetor.bblib.history;

import android.graphics.Color;
import android.graphics.Paint;

import app.base.StringRes;

public enum HistorySeriesType {

    /**
     * Each color is shared by exactly two constants, one FILL and one STROKE; SeriesLegendView
     * draws the two styles through different calls.
     */
    SOLAR_CHARGE_WH("keyDisplaySolarChargeWh", Color.RED, "", StringRes.unitWattHour, StringRes.labelSolarChargeWh, StringRes.titleSolarChargeWh, Paint.Style.FILL),
    MAX_SOLAR_W("keyDisplayMaxSolarW", Color.YELLOW, "max", StringRes.unitWatt, StringRes.labelMaxSolarW, StringRes.titleMaxSolarW, Paint.Style.STROKE),
    MAX_SOLAR_A("keyDisplayMaxSolarA", Color.YELLOW, "max", StringRes.unitAmpere, StringRes.labelMaxSolarA, StringRes.titleMaxSolarA, Paint.Style.FILL),
    MIN_VOLTAGE_V("keyDisplayMinVoltageV", Color.GREEN, "min", StringRes.unitVolt, StringRes.labelMinVoltageV, StringRes.titleMinVoltageV, Paint.Style.STROKE),
    MAX_VOLTAGE_V("keyDisplayMaxVoltageV", Color.GREEN, "max", StringRes.unitVolt, StringRes.labelMaxVoltageV, StringRes.titleMaxVoltageV, Paint.Style.FILL),
    SOLAR_CHARGE_TIME("keyDisplaySolarChargeTime", Color.DKGRAY, "", StringRes.unitTime, StringRes.labelSolarChargeTime, StringRes.titleSolarChargeTime, Paint.Style.STROKE),

    /**
     * HistoryFragment creates the types from here on only for LorreTec devices; the six above
     * apply to every device.
     */
    SOLAR_CHARGE_AH("keyDisplaySolarChargeAh", Color.DKGRAY, "", StringRes.unitAmpereHour, StringRes.labelSolarChargeAh, StringRes.titleSolarChargeAh, Paint.Style.FILL),
    SOC_AH("keyDisplaySocAh", Color.RED, "", StringRes.unitAmpereHour, StringRes.labelSocAh, StringRes.titleSocAh, Paint.Style.STROKE),

    MAX_BATTERY_CURRENT_A("keyDisplayMaxBatteryCurrentA", Color.BLUE, "max", StringRes.unitAmpere, StringRes.labelMaxBatteryCurrentA, StringRes.titleMaxBatteryCurrentA, Paint.Style.FILL),
    MIN_BATTERY_CURRENT_A("keyDisplayMinBatteryCurrentA", Color.BLUE, "min", StringRes.unitAmpere, StringRes.labelMinBatteryCurrentA, StringRes.titleMinBatteryCurrentA, Paint.Style.STROKE),

    MAX_SOC_AH("keyDisplayMaxSocAh", Color.CYAN, "max", StringRes.unitAmpereHour, StringRes.labelMaxSocAh, StringRes.titleMaxSocAh, Paint.Style.FILL),
    MIN_SOC_AH("keyDisplayMinSocAh", Color.CYAN, "min", StringRes.unitAmpereHour, StringRes.labelMinSocAh, StringRes.titleMinSocAh, Paint.Style.STROKE),

    /**
     * The two temperature types carry the Celsius unit.
     */
    MAX_TEMPERATURE_C("keyDisplayMaxTemperatureC", Color.MAGENTA, "max", StringRes.unitCelsius, StringRes.labelMaxTemperatureC, StringRes.titleMaxTemperatureC, Paint.Style.FILL),
    MIN_TEMPERATURE_C("keyDisplayMinTemperatureC", Color.MAGENTA, "min", StringRes.unitCelsius, StringRes.labelMinTemperatureC, StringRes.titleMinTemperatureC, Paint.Style.STROKE),

    /**
     * Color.parseColor resolves the color name when the enum class initializes, and throws
     * IllegalArgumentException for an unknown name.
     */
    EXTERNAL_CHARGE_AH("keyDisplayExternalChargeAh", Color.parseColor("teal"), "", StringRes.unitAmpereHour, StringRes.labelExternalChargeAh, StringRes.titleExternalChargeAh, Paint.Style.FILL),
    DISCHARGE_AH("keyDisplayDischargeAh", Color.parseColor("teal"), "", StringRes.unitAmpereHour, StringRes.labelDischargeAh, StringRes.titleDischargeAh, Paint.Style.STROKE),

    TOTAL_CHARGE_AH("keyDisplayTotalChargeAh", Color.LTGRAY, "", StringRes.unitAmpereHour, StringRes.labelTotalChargeAh, StringRes.titleTotalChargeAh, Paint.Style.FILL),
    CONSUMPTION_AH("keyDisplayConsumptionAh", Color.LTGRAY, "", StringRes.unitAmpereHour, StringRes.labelConsumptionAh, StringRes.titleConsumptionAh, Paint.Style.STROKE);

    /**
     * Preference key that records whether the series is shown. HistoryFragment treats a missing
     * key as shown.
     */
    private String key;
    private int color;
    /**
     * In the constants above this is empty, "min" or "max".
     */
    private String prefix;
    private int unitRes;
    private int labelRes;
    private int titleRes;
    private Paint.Style style;

    HistorySeriesType(String key, int color, String prefix, int unitRes, int labelRes, int titleRes, Paint.Style style) {
        this.key = key;
        this.color = color;
        this.prefix = prefix;
        this.unitRes = unitRes;
        this.labelRes = labelRes;
        this.titleRes = titleRes;
        this.style = style;
    }

    public int getColor() {
        return color;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public String getKey() {
        return key;
    }

    public Paint.Style getStyle() {
        return style;
    }

    /**
     * Adds a separating space only when a prefix exists: "max" gives "max ", and the empty prefix
     * gives "".
     */
    public String getPrefix() {
        if (prefix.isEmpty()) {
            return "";
        } else {
            return prefix + " ";
        }
    }

    public int getUnitRes() {
        return unitRes;
    }
}
