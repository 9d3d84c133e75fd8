/*
 * Issues one GATT characteristic read on the connection held by GattOperation, retrying while the
 * stack refuses the request. readCharacteristic only queues the read; the value arrives
 * asynchronously through BluetoothGattCallback and is not returned by execute.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;

import app.logging.FileLogger;

import de.meltetor.bblib.BluetoothLEService;

public class ReadCharacteristicOperation extends GattOperation implements Operation {


    public ReadCharacteristicOperation(BluetoothLEService service, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String identifier) {
        super(service, gatt, characteristic, identifier);
        FileLogger.verbose("ReadCharacteristic", String.format("ReadCharacteristic() - created with CharacteristicID=%s", mIdentifier));
    }

    /**
     * Requests to read the characteristic with the Bluetooth adapter. When
     * receiving <code>false</code> from the adapter, it retries for up to 1500 ms.
     */
    @Override
    public void execute() {
        FileLogger.verbose("ReadCharacteristic", String.format("readCharacteristic() - executing CharacteristicID=%s", mIdentifier));
        // A null characteristic is logged as an error, and the method returns without touching the
        // connection.
        if (characteristic == null) {
            FileLogger.errorFormat("ReadCharacteristic", "readCharacteristic() - Characteristic may not be null");
            return;
        }
        boolean success = mBluetoothGatt.readCharacteristic(characteristic);
        FileLogger.verbose("ReadCharacteristic", String.format("readCharacteristic() - result for identifier %s: %s", mIdentifier, success));
        // Up to 50 retries 30 ms apart follow the first attempt, so at most about 1500 ms of
        // sleep, which blocks the calling thread. If every attempt fails, execute returns with
        // nothing thrown and no error logged.
        int count = 0;
        while (!success && (count < 50)) {
            FileLogger.verbose("ReadCharacteristic", String.format("readCharacteristic() - retrying for identifier %s: %s", mIdentifier, success));
            SystemClock.sleep(30);
            success = mBluetoothGatt.readCharacteristic(characteristic);
            count++;
        }
    }

    @Override
    public String getName() {
        // The same fixed label is returned whatever the identifier.
        return "readCharacteristic()";
    }
}
