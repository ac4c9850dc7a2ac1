/*
 * Bundles the device, its socket and the socket's input and output streams as public fields with
 * no behaviour.
 */
package sri.device.communication.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnectionContext {
    public BluetoothDevice BluetoothDevice;
    public BluetoothSocket BluetoothSocket;
    public InputStream InputStream;
    public OutputStream OutputStream;
}
