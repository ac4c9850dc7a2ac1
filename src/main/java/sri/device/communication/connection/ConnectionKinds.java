package sri.device.communication.connection;

import android.bluetooth.BluetoothDevice;

/**
 * Readable names for BluetoothDevice.getType() values (0 unknown, 1 classic, 2 LE, 3 dual), which
 * DiscoveredDevice's ConnectionKind (0, 1, 2) shares.
 */
public final class ConnectionKinds {
    private ConnectionKinds() {
    }

    public static String bluetoothTypeName(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC: return "Classic";
            case BluetoothDevice.DEVICE_TYPE_LE: return "LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL: return "Dual";
            default: return "Unknown";
        }
    }
}
