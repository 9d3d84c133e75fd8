/*
 * Names the GATT characteristics and the one descriptor the app uses, each with a parsed UUID and
 * a readable description. fromUuid searches every constant in order and falls back to UNKNOWN, so
 * an unrecognised UUID never yields null. Each UUID string is parsed once when the enum loads, so
 * a malformed string makes the whole enum fail to initialise.
 */
package de.meltetor.bblib;

import java.util.UUID;

/**
 * GATT characteristics and the notification descriptor the app uses. Standard Bluetooth UUIDs
 * where the name is a standard one; the vendor characteristics have UUIDs of their own.
 */
public enum CharacteristicIdentifier {
    DEVICE_NAME("00002a00-0000-1000-8000-00805f9b34fb", "Device Name"),
    PNP_ID("00002a50-0000-1000-8000-00805f9b34fb", "PnP ID"),
    FIRMWARE_REVISION("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision"),
    CLIENT("00002902-0000-1000-8000-00805f9b34fb", "Client Characteristic Configuration"),
    /**
     * The BB-named entries end in 01 and the BS-named entries plus ACCUMULATED end in 02, with
     * CONSOLE_READ on 03. Within a group, the first block counts up from 0001 to 0004.
     */
    TIME("a5b10001-6c1e-4f3a-9d2b-4c7e8f900001", "Time"),
    SETTINGS_BB("a5b10002-6c1e-4f3a-9d2b-4c7e8f900001", "Settings"),
    LOGENTRY("a5b10003-6c1e-4f3a-9d2b-4c7e8f900001", "Log Entry"),
    NOTIFY_BB("a5b10004-6c1e-4f3a-9d2b-4c7e8f900001", "Battery Monitor Values"),
    ACTUAL_BS("a5b10001-6c1e-4f3a-9d2b-4c7e8f900002", "Actual Values"),
    SERIAL_BS("a5b10002-6c1e-4f3a-9d2b-4c7e8f900002", "Serial Battery Status"),
    STATUS_BS("a5b10003-6c1e-4f3a-9d2b-4c7e8f900002", "Status"),
    ACCUMULATED("a5b10004-6c1e-4f3a-9d2b-4c7e8f900002", "Accumulated Values"),
    CONSOLE_READ("a5b10001-6c1e-4f3a-9d2b-4c7e8f900003", "Console Read"),
    UNKNOWN("00000000-0000-0000-0000-000000000000", "Unknown Characteristic");

    private final UUID uuid;
    private final String description;

    CharacteristicIdentifier(String uuid, String description) {
        this.uuid = UUID.fromString(uuid);
        this.description = description;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getDescription() {
        return description;
    }

    public static CharacteristicIdentifier fromUuid(UUID uuid) {
        // This is a linear search over all constants; values() returns a fresh array on every
        // call.
        for (CharacteristicIdentifier each : values()) {
            // UUID.equals(null) is false, so a null argument also ends in UNKNOWN.
            if (each.uuid.equals(uuid)) {
                return each;
            }
        }
        return UNKNOWN;
    }
}
