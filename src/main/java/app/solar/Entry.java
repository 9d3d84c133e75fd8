package app.solar;

import java.io.Serializable;

/**
 * Common base of the log entries a device returns: day entries and history entries.
 */
public abstract class Entry implements Serializable {
}
