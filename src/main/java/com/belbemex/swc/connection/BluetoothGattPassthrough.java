/*
 * Adapts the Android BluetoothGattCallback to a BluetoothGattInterface. Every callback is
 * forwarded unchanged, with two exceptions: a disconnect closes the gatt first, and characteristic
 * notifications go into a chunk buffer instead of being forwarded. Once the buffer reports a whole
 * message, it is wrapped in a DataLinkReadResult and delivered through onFrame. The buffer is then
 * cleared for the next message. Three helpers turn status, connection-state and bond-state codes
 * into text for logging.
 */
package com.belbemex.swc.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.belbemex.swc.Logger;
import com.belbemex.swc.datalink.DataLinkReadResult;

public class BluetoothGattPassthrough extends BluetoothGattCallback {

    BluetoothGattInterface m_passthrough;

    /**
     * Single reassembly buffer shared by every notifying characteristic. It holds chunks across
     * onCharacteristicChanged calls until a message completes.
     */
    BluetoothLEChunkedReceiveBuffer buffer = new BluetoothLEChunkedReceiveBuffer();

    public BluetoothGattPassthrough(BluetoothGattInterface passthrough) {
        this.m_passthrough = passthrough;
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        m_passthrough.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        m_passthrough.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Closing on disconnect releases the client handle before the receiver hears of the
        // change, so the receiver gets an already-closed gatt.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close();
        }

        m_passthrough.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        m_passthrough.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        m_passthrough.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Logger.spam("BTLEConnect",  "onCharacteristicWrite status:" + status + " char: " +characteristic.getUuid());
        m_passthrough.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.spam("BTLEConnect", "onCharacteristicChanged");
        // Each notification value is one chunk. The buffer ignores null values and values shorter
        // than its header.
        buffer.OnData(characteristic.getValue());

        if (buffer.isComplete()) {
            DataLinkReadResult result = new DataLinkReadResult();
            result.Success = true;
            // GetData is read before clear, because clear empties the list and resets the complete
            // flag, after which GetData would return null.
            result.Data = buffer.GetData();
            buffer.clear();
            // The frame is tagged with the UUID of the characteristic whose notification completed
            // it.
            m_passthrough.onFrame(characteristic.getUuid().toString(), result);
            Logger.info("BTLEConnect","OnFrame buffer read is complete");
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        m_passthrough.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        m_passthrough.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        m_passthrough.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        m_passthrough.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        m_passthrough.onMtuChanged(gatt, mtu, status);
    }


    /**
     * Only success and failure are named. Any other status falls back to its decimal number; for
     * example, 8 gives "8".
     */
    public String gattStatusName(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "Success";
            case BluetoothGatt.GATT_FAILURE:
                return "Failure";
            default:
                return "" + status;
        }
    }

    /**
     * Uses the same fallback as gattStatusName: unknown states come back as their number.
     */
    public String gattConnectionStateName(int state) {
        switch (state) {
            case BluetoothGatt.STATE_CONNECTED:
                return "Connected";
            case BluetoothGatt.STATE_CONNECTING:
                return "Connecting";
            case BluetoothGatt.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothGatt.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                return "" + state;
        }
    }

    /**
     * Unlike the other helpers, unrecognised bond states map to the fixed text Unknown rather than
     * the number.
     */
    public String bondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDING:
                return "Bonding";
            case BluetoothDevice.BOND_BONDED:
                return "Bonded";
            case BluetoothDevice.BOND_NONE:
                return "None";
            default:
                return "Unknown";
        }
    }
}
