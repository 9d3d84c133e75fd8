/*
 * Sends a GATT write for a characteristic whose value must already be set on the
 * BluetoothGattCharacteristic object, because execute passes no data. It retries while the stack
 * refuses the request, and the outcome arrives later through the asynchronous GATT callback.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;

import app.logging.FileLogger;

import de.meltetor.bblib.BluetoothLEService;

public class WriteCharacteristicOperation extends GattOperation implements Operation {


    public WriteCharacteristicOperation(BluetoothLEService service, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String identifier) {
        super(service, gatt, characteristic, identifier);
        FileLogger.verbose("WriteCharacteristic", String.format("WriteCharacteristic() - created with CharacteristicID=%s", mIdentifier));
    }

    /**
     * Requests to write the characteristic with the Bluetooth adapter. When
     * receiving <code>false</code> from the adapter, it retries for up to 1500 ms.
     */
    @Override
    public void execute() {
        FileLogger.verbose("WriteCharacteristic", String.format("writeCharacteristic() - executing CharacteristicID=%s", mIdentifier));
        // A null characteristic logs an error and returns before any request is sent.
        if (characteristic == null) {
            FileLogger.errorFormat("WriteCharacteristic", "writeCharacteristic() - Characteristic may not be null");
            return;
        }
        // The value and write type the characteristic object carries at this moment are what get
        // written.
        boolean success = mBluetoothGatt.writeCharacteristic(characteristic);
        FileLogger.verbose("WriteCharacteristic", String.format("writeCharacteristic() - result for identifier %s: %s", mIdentifier, success));
        // Total wait is bounded at 50 × 30 ms = 1500 ms of sleep plus call time. If every try
        // fails, execute returns without throwing, so the caller cannot tell success from failure.
        int count = 0;
        while (!success && (count < 50)) {
            FileLogger.verbose("WriteCharacteristic", String.format("writeCharacteristic() - retrying for identifier %s: %s", mIdentifier, success));
            SystemClock.sleep(30);
            success = mBluetoothGatt.writeCharacteristic(characteristic);
            count++;
        }
    }

    @Override
    public String getName() {
        return "writeCharacteristic()";
    }

}
