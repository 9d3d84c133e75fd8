/*
 * Ties each device family to the vendor GATT service it offers, and UNKNOWN carries no service.
 */
package de.meltetor.bblib;

/**
 * Device family: LorreTec battery monitors and boosters, BlueSun solar chargers.
 */
public enum DeviceType {
    LorreTec(ServiceIdentifier.SERVICE_BB),
    BlueSun(ServiceIdentifier.SERVICE_BS),
    /**
     * getServiceIdentifier returns null for UNKNOWN, so callers must check the result before using
     * it.
     */
    UNKNOWN(null);

    private final ServiceIdentifier serviceIdentifier;

    DeviceType(ServiceIdentifier serviceIdentifier) {
        this.serviceIdentifier = serviceIdentifier;
    }

    public ServiceIdentifier getServiceIdentifier() {
        return serviceIdentifier;
    }
}
