/*
 * Mirrors the Android GATT callback methods so that BluetoothGattPassthrough can forward platform
 * events to an implementer, and adds onFrame for complete reassembled messages. The passthrough in
 * this document calls every method except onCharacteristicChanged. It feeds those payloads to a
 * receive buffer and reports them only through onFrame.
 */
package sri.device.communication.connection;

import sri.device.communication.DataLinks.DataLinkReadResult;

public interface BluetoothGattInterface {
    void onCharacteristicRead(android.bluetooth.BluetoothGatt gatt,
                             android.bluetooth.BluetoothGattCharacteristic characteristic,
                             int status);

    void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt,
                               android.bluetooth.BluetoothGattCharacteristic characteristic,
                               int status);

    void onServicesDiscovered(android.bluetooth.BluetoothGatt gatt, int status);

    void onDescriptorRead(android.bluetooth.BluetoothGatt gatt,
                          android.bluetooth.BluetoothGattDescriptor descriptor,
                          int status);

    void onDescriptorWrite(android.bluetooth.BluetoothGatt gatt,
                           android.bluetooth.BluetoothGattDescriptor descriptor,
                           int status);

    /**
     * Status may arrive as DeviceConnector.ERROR_PAIRING_CANCELLED instead of the platform value.
     * On a disconnect, the gatt has already been closed.
     */
    void onConnectionStateChange(android.bluetooth.BluetoothGatt gatt, int status, int newState);

    /**
     * Not called by BluetoothGattPassthrough; notification data reaches implementers through
     * onFrame instead.
     */
    void onCharacteristicChanged(android.bluetooth.BluetoothGatt gatt,
                                 android.bluetooth.BluetoothGattCharacteristic characteristic);

    void onReliableWriteCompleted(android.bluetooth.BluetoothGatt gatt, int status);

    void onReadRemoteRssi(android.bluetooth.BluetoothGatt gatt, int rssi, int status);

    void onPhyUpdate(android.bluetooth.BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onPhyRead(android.bluetooth.BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onMtuChanged(android.bluetooth.BluetoothGatt gatt, int mtu, int status);

    // receives a frame reassembled from onCharacteristicChanged payloads
    void onFrame(
            String characteristicUuid,
            DataLinkReadResult frame);
}
