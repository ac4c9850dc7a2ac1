/*
 * Receiver for GATT client events, mirroring the Android BluetoothGattCallback methods one to one
 * so that BluetoothGattPassthrough can feed an implementation. It adds onFrame, which delivers
 * whole messages reassembled from notification chunks.
 */
package com.belbemex.swc.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.belbemex.swc.datalink.DataLinkReadResult;

public interface BluetoothGattInterface {
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    /**
     * When called through BluetoothGattPassthrough with a disconnected state, the gatt has already
     * been closed.
     */
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    /**
     * Called in place of per-notification data. uuid is the notifying characteristic's UUID as a
     * string, and buffer holds the complete payload with Success set.
     */
    void onFrame(String uuid, DataLinkReadResult buffer);
}
