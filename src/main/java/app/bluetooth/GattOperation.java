/*
 * Base state for GATT request objects: the GATT connection, the target characteristic and an
 * identifier string that subclasses log and getIdentifier returns.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import de.meltetor.bblib.BluetoothLEService;

public class GattOperation {
    protected BluetoothGatt mBluetoothGatt;
    protected BluetoothGattCharacteristic characteristic;
    protected String mIdentifier;

    /**
     * The service argument is not stored, and characteristic may be null, so subclasses check it
     * before use.
     */
    public GattOperation(BluetoothLEService service, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String identifier) {
        mBluetoothGatt = gatt;
        this.characteristic = characteristic;
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

}
