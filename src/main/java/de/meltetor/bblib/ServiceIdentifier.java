/*
 * Holds each GATT service as a parsed UUID with a display name, and fromUuid maps a UUID reported
 * by a device back to its constant.
 */
package de.meltetor.bblib;

import java.util.UUID;

/**
 * GATT services the app uses. Generic access and device information are the standard Bluetooth
 * services; the vendor services have UUIDs of their own.
 */
public enum ServiceIdentifier {
    SERVICE_GENERIC_ACCESS("00001800-0000-1000-8000-00805f9b34fb", "Generic Access"),
    SERVICE_DEVICE_INFO("0000180a-0000-1000-8000-00805f9b34fb", "Device Information"),
    SERVICE_BB("a5b10000-6c1e-4f3a-9d2b-4c7e8f900001", "Battery Monitor"),
    SERVICE_BS("a5b10000-6c1e-4f3a-9d2b-4c7e8f900002", "Solar Charger"),
    SERVICE_CONSOLE("a5b10000-6c1e-4f3a-9d2b-4c7e8f900003", "Console"),
    UNKNOWN("00000000-0000-0000-0000-000000000000", "Unknown Service");

    private final UUID uuid;
    private final String description;

    ServiceIdentifier(String uuid, String description) {
        // Each string is parsed once when the enum loads, so a malformed one here would make the
        // class fail to initialise.
        this.uuid = UUID.fromString(uuid);
        this.description = description;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Scans the constants in declaration order and returns the first one with an equal UUID. A
     * null or unlisted UUID gives UNKNOWN, never null.
     */
    public static ServiceIdentifier fromUuid(UUID uuid) {
        for (ServiceIdentifier each : values()) {
            if (each.uuid.equals(uuid)) {
                return each;
            }
        }
        return UNKNOWN;
    }
}
