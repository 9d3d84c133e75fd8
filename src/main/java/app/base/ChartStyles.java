/*
 * Re-exports the app's drawable resource ids under short names. Together they cover battery and
 * charger icons, plain colour and fill drawables, styled variants, solar symbols and two series of
 * signal-level icons. Each field copies an R id, so callers keep compiling while drawables are
 * renamed, as long as this file follows.
 */
package app.base;

import de.meltetor.blue.battery.R;

public final class ChartStyles {
    public static final int baseline_battery_alert_24 = R.drawable.baseline_battery_alert_24;
    public static final int baseline_sync_disabled_24 = R.drawable.baseline_sync_disabled_24;
    public static final int baseline_wb_sunny_24 = R.drawable.baseline_wb_sunny_24;
    public static final int battery = R.drawable.battery;
    public static final int battery_charging_level = R.drawable.battery_charging_level;
    public static final int battery_discharging_level = R.drawable.battery_discharging_level;
    /**
     * black and blackStyle point at two different drawables, black and black_style, and the same
     * holds for green/greenStyle. Swapping one for the other therefore changes the look.
     */
    public static final int black = R.drawable.black;
    public static final int blackStyle = R.drawable.black_style;
    public static final int blue = R.drawable.blue;
    public static final int charger = R.drawable.charger;
    public static final int fillSolarCharge = R.drawable.fill_solar_charge;
    public static final int fillVoltageMax = R.drawable.fill_voltage_max;
    public static final int fillVoltageMin = R.drawable.fill_voltage_min;
    public static final int fill_dark = R.drawable.fill_dark;
    public static final int fill_green = R.drawable.fill_green;
    public static final int fill_yellow = R.drawable.fill_yellow;
    public static final int gray = R.drawable.gray;
    public static final int green = R.drawable.green;
    public static final int greenStyle = R.drawable.green_style;
    public static final int homeIndicator = R.drawable.home_indicator;
    public static final int reconnect_action = R.drawable.reconnect_action;
    public static final int red = R.drawable.red;
    /**
     * Six connected levels, 0 to 5, as separate fields rather than an array. A caller that picks
     * an icon by level must map the level itself and keep it within 0 to 5, since there is no
     * level 6 icon.
     */
    public static final int signalLevelConnect0 = R.drawable.signal_level_connect0;
    public static final int signalLevelConnect1 = R.drawable.signal_level_connect1;
    public static final int signalLevelConnect2 = R.drawable.signal_level_connect2;
    public static final int signalLevelConnect3 = R.drawable.signal_level_connect3;
    public static final int signalLevelConnect4 = R.drawable.signal_level_connect4;
    public static final int signalLevelConnect5 = R.drawable.signal_level_connect5;
    /**
     * A second series of six, 0 to 5, used where there is no connection. It mirrors the connected
     * series level for level.
     */
    public static final int signalLevelNoConnect0 = R.drawable.signal_level_no_connect0;
    public static final int signalLevelNoConnect1 = R.drawable.signal_level_no_connect1;
    public static final int signalLevelNoConnect2 = R.drawable.signal_level_no_connect2;
    public static final int signalLevelNoConnect3 = R.drawable.signal_level_no_connect3;
    public static final int signalLevelNoConnect4 = R.drawable.signal_level_no_connect4;
    public static final int signalLevelNoConnect5 = R.drawable.signal_level_no_connect5;
    public static final int solar = R.drawable.solar;
    public static final int solarPowerStyle = R.drawable.solar_power_style;
    /**
     * Five solar symbols from None to Max. They are independent ids with no built-in order, so
     * code that maps a measured value to a symbol decides the thresholds itself.
     */
    public static final int solarSymbolHigh = R.drawable.solar_symbol_high;
    public static final int solarSymbolLow = R.drawable.solar_symbol_low;
    public static final int solarSymbolMax = R.drawable.solar_symbol_max;
    public static final int solarSymbolMedium = R.drawable.solar_symbol_medium;
    public static final int solarSymbolNone = R.drawable.solar_symbol_none;
    public static final int yellowStyle = R.drawable.yellow_style;
}
