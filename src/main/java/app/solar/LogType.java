/*
 * Log types with their device codes. fromCode searches every constant and returns UNKNOWN for any
 * unmatched code, including -1 itself.
 */
package app.solar;

public enum LogType {
    LiveMeasurements(0), SolarCharger(1), BatteryComputer1(2), BatteryComputer2(3), IntraDayLog(4), Booster(5), UNKNOWN(-1);

    private int code;

    private LogType(int code) {
        this.code = code;
    }

    public static LogType fromCode(int code) {
        for (LogType type : values()) {
            if (type.code == code)
                return type;
        }
        return UNKNOWN;
    }
}
