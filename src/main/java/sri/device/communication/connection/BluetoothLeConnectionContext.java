/*
 * Holds one BLE link's gatt, its write and read characteristics, the callback passthrough, and a
 * protocol code that starts as UNKNOWN.
 */
package sri.device.communication.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BluetoothLeConnectionContext {
    public BluetoothGatt ConnectionGatt;

    public BluetoothGattCharacteristic  WriteCharacteristic;
    public BluetoothGattCharacteristic  ReadCharacteristic;

    public BluetoothGattPassthrough GattPassthrough;

    public int ConnectionProtocol  = ConnectionProtocols.UNKNOWN;
}
