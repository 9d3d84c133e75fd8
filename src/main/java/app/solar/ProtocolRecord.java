package app.solar;

/**
 * Marker for a record decoded from one device notification.
 */
public interface ProtocolRecord {
}
