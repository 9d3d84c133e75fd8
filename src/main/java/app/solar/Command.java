/*
 * Device commands, each mapped to the one-byte code that CommandBuilder places first in a command
 * message; the constructor narrows each code to a byte.
 */
package app.solar;

public enum Command {

    CLEAR_LOG (0x0),
    SET_SOC_TO_FULL (0x1),
    SET_LOG_TYPE (0x2),
    SET_TRUE_RMS_MODE (0x10),
    REBOOT_DEVICE(0x63),
    REBOOT_TO_FIRMWARE_UPGRADE_MODE(0x64),
    ERASE_PROGRAM(0x65),
    SAVE_SETTINGS_AS_FACTORY_DEFAULT(0x66),
    RESTORE_SETTINGS_AS_FACTORY_DEFAULT(0x67);

    private byte code;

    Command(int code) {
        this.code = (byte)code;
    }

    public byte getCode() { return this.code;}
}
