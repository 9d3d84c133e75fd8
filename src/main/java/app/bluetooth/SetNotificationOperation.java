/*
 * Turns notifications for one characteristic on or off in two steps: the local client flag through
 * setCharacteristicNotification, then the remote descriptor through writeDescriptor. The work is
 * skipped when the descriptor's cached value already matches the requested state. The descriptor
 * write is retried while the stack refuses it, with the same bound as the read and write
 * operations.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.SystemClock;

import app.logging.FileLogger;

import de.meltetor.bblib.BluetoothLEService;

import java.util.Arrays;
import java.util.UUID;

public class SetNotificationOperation extends GattOperation implements Operation {

    /**
     * Looked up on the characteristic when execute runs, not at construction.
     */
    private UUID descriptorUuid;
    /**
     * true writes ENABLE_NOTIFICATION_VALUE, false writes DISABLE_NOTIFICATION_VALUE.
     */
    private boolean enable;

    public SetNotificationOperation(BluetoothLEService service, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String identifier, UUID descriptorUuid, boolean enable) {
        super(service, gatt, characteristic, identifier);
        FileLogger.verbose("SetCharacteristicNotification", String.format("SetCharacteristicNotification() - created with CharacteristicID=%s", mIdentifier));
        this.descriptorUuid = descriptorUuid;
        this.enable = enable;
    }

    /**
     * Enables or disables the notifications for the characteristic and writes
     * the matching descriptor value. When the descriptor write is refused, it
     * retries for up to 1500 ms.
     */
    @Override
    public void execute() {
        FileLogger.debugFormat("SetCharacteristicNotification", String.format("setCharacteristicNotification() - executing CharacteristicID=%s", mIdentifier));
        if (characteristic == null) {
            FileLogger.errorFormat("SetCharacteristicNotification", "setCharacteristicNotification() - Characteristic may not be null");
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        // A characteristic without this descriptor aborts with an error log before the local
        // notification flag is changed.
        if (descriptor == null) {
            FileLogger.errorFormat("SetCharacteristicNotification", "setCharacteristicNotification() - Descriptor may not be null");
            return;
        }
        // getValue returns the locally cached descriptor bytes, which can be null before any read
        // or write. Arrays.equals then yields false, so the write goes ahead.
        if (enable && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            FileLogger.debugFormat("SetCharacteristicNotification", String.format("setCharacteristicNotification() - Notification for CharacteristicID %s is already enabled", mIdentifier));
            return;
        }
        if (!enable && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            FileLogger.debugFormat("SetCharacteristicNotification", String.format("setCharacteristicNotification() - Notification for CharacteristicID %s is already disabled", mIdentifier));
            return;
        }
        // The result of setCharacteristicNotification is only logged; a false result does not stop
        // the descriptor write.
        FileLogger.verbose("SetCharacteristicNotification", "setCharacteristicNotification() - result: " + mBluetoothGatt.setCharacteristicNotification(characteristic, enable));
        // Fixed 100 ms pause between the local flag change and the descriptor write, blocking the
        // calling thread.
        SystemClock.sleep(100);
        // setValue only stores the bytes on the descriptor object, and writeDescriptor below sends
        // them, so this step must come first.
        FileLogger.verbose("SetCharacteristicNotification", "setCharacteristicNotification() - result of setValue: " + descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
        boolean success = mBluetoothGatt.writeDescriptor(descriptor);
        FileLogger.verbose("SetCharacteristicNotification", String.format("writeDescriptor() - result for identifier %s: %s", mIdentifier, success));
        // 50 retries at 30 ms, about 1500 ms in all. After the last failure the method returns
        // silently.
        int count = 0;
        while (!success && (count < 50)) {
            FileLogger.verbose("SetCharacteristicNotification", String.format("writeDescriptor() - retrying for identifier %s: %s", mIdentifier, success));
            SystemClock.sleep(30);
            success = mBluetoothGatt.writeDescriptor(descriptor);
            count++;
        }
    }

    @Override
    public String getName() {
        return "setCharacteristicNotification()";
    }

}
