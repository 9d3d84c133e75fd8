package app.base;

import de.meltetor.blue.battery.R;

/**
 * Re-exports the app's colour resource ids under short names, for code that needs no import of R.
 * Several similar-looking names are distinct resources, so editing one colour does not change its
 * look-alike.
 */
public final class ColorResIds {
    public static final int active = R.color.active;
    /**
     * background and backgroundColor are two separate colour resources.
     */
    public static final int background = R.color.background;
    public static final int backgroundColor = R.color.backgroundColor;
    public static final int battery = R.color.battery;
    public static final int charge = R.color.charge;
    public static final int chartAlternateColor = R.color.chartAlternateColor;
    public static final int chartFirstColor = R.color.chartFirstColor;
    public static final int chartRemainderColor = R.color.chartRemainderColor;
    public static final int colorBorder = R.color.colorBorder;
    public static final int colorInactive = R.color.colorInactive;
    /**
     * Four separate status colours, A to D, and nothing here ties them to particular states.
     */
    public static final int colorStatusA = R.color.colorStatusA;
    public static final int colorStatusB = R.color.colorStatusB;
    public static final int colorStatusC = R.color.colorStatusC;
    public static final int colorStatusD = R.color.colorStatusD;
    /**
     * inactive, colorInactive and relaisInactive are three distinct resources.
     */
    public static final int inactive = R.color.inactive;
    public static final int load = R.color.load;
    public static final int negativeText = R.color.negativeText;
    public static final int normalText = R.color.normalText;
    /**
     * The colours whose names start with relais form one group of their own, including border and
     * inactive colours.
     */
    public static final int relaisBoardVoltage = R.color.relaisBoardVoltage;
    public static final int relaisBorder = R.color.relaisBorder;
    public static final int relaisInactive = R.color.relaisInactive;
    public static final int relaisSocBased = R.color.relaisSocBased;
    public static final int relaisSolarCurrent = R.color.relaisSolarCurrent;
    public static final int relaisStarterVoltage = R.color.relaisStarterVoltage;
    public static final int relaisTemperature = R.color.relaisTemperature;
    public static final int relaisTime = R.color.relaisTime;
    public static final int solar = R.color.solar;
}
