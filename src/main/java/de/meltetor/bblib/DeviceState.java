/*
 * Three connection states a device can have; reordering the constants reorders the scan list.
 */
package de.meltetor.bblib;

/**
 * Connection state of a device. The declaration order is the order of the scan list.
 */
public enum DeviceState {
    Online, Offline, Upgrade
}
