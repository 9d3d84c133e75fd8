package app.bluetooth;

import android.bluetooth.BluetoothGatt;

import app.logging.FileLogger;

public class ReadRssiOperation extends GattOperation implements Operation {


    public ReadRssiOperation(BluetoothGatt gatt, String identifier) {
        // RSSI reads need neither service nor characteristic.
        super(null, gatt, null, identifier);
        FileLogger.verbose("ReadRssi", String.format("ReadRssi() - created with CharacteristicID=%s", mIdentifier));
    }

    /**
     * Requests to read the remote RSSI with the Bluetooth adapter and logs
     * whether the request was accepted.
     */
    @Override
    public void execute() {
        FileLogger.verbose("ReadRssi", "readRssi() - executing");
        // Unlike the other operations, this does not retry: a refused request is only logged. The
        // RSSI arrives later through the GATT callback.
        boolean success = mBluetoothGatt.readRemoteRssi();
        FileLogger.verbose("ReadRssi", String.format("readRssi() - result for readRemoteRssi(): %s", success));
    }

    @Override
    public String getName() {
        return "readRssi()";
    }
}
