/*
 * Contract for a GATT request: run it, name it, identify its target.
 */
package app.bluetooth;

public interface Operation {
    public void execute();

    public String getName();

    String getIdentifier();
}
