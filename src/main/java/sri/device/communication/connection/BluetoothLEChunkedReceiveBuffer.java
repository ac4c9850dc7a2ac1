/*
 * Reassembles messages sent as frames whose first two bytes are the chunk count and the zero-based
 * chunk index. Each frame's remaining bytes are appended until the final chunk arrives. Callers
 * feed frames through OnData, read getData once getComplete is true, then call Reset. The static
 * bytesToHex also serves the DCCP buffers' logging.
 */
package sri.device.communication.connection;

import java.util.ArrayList;

import sri.device.communication.Logger;
import sri.device.communication.ProtocolChunking.IChunkedReceiveBuffer;

public class BluetoothLEChunkedReceiveBuffer  implements IChunkedReceiveBuffer {
    @Override
    public byte[] getData() {
        if (_complete) {
            // convert array list to array
            byte[] arrBytes = new byte[_bt_receiveDataBuffer.size()];
            int i=0;
            for (Byte b : _bt_receiveDataBuffer)
                if (b != null)
                     arrBytes[i++] = b;
            return arrBytes;
        } else
            return new byte[0];
    }

    @Override
    public boolean getComplete() {
        return _complete;
    }

    ArrayList<Byte> _bt_receiveDataBuffer = new ArrayList<>();
    public final int HEADER_FRAMES_LENGTH = 0x02; // offset of header frames in BLE frame

    // replaces the receive list with a new empty one
    public void BluetoothLEChunkedReceiveBuffer() {
        // Declared void, so this is an ordinary method rather than a constructor; the field
        // initializer already supplies the list.
        _bt_receiveDataBuffer = new ArrayList<>();
    }

    private boolean _complete = false;
    public void OnData(byte[] data) {
        OnData(data, 0);
    }
    @Override
    public void OnData(byte[] data, int offset) {
        // Frames with fewer than the two header bytes past offset are dropped without changing
        // state.
        if (data == null || offset < 0 || data.length - offset < HEADER_FRAMES_LENGTH)
            return;

        Logger.spam("BTLEConnect","Got data to de-chunk! " + bytesToHex(data));

        byte numberOfSends = data[offset];
        byte sendIndex = data[offset+1];

        Logger.spam("BTLEConnect","Dechunking  " + sendIndex +
                " of " + numberOfSends);

        // save data bytes past the header
        for (int i = offset+HEADER_FRAMES_LENGTH; i < data.length; i++) {
            // Data is appended in arrival order. The index is used only for the completion check,
            // so chunks are never reordered.
            _bt_receiveDataBuffer.add(data[i]);
        }

        // The message is complete when the last chunk (index == count - 1) arrives,
        // or when the chunk count is 0. Both header bytes are compared as bytes.
        if ((numberOfSends == 0 || numberOfSends == (byte) (sendIndex+1))) {
            Logger.trace("BTLEConnect","Completed assembling " + numberOfSends + 
                "chunks. Total size  of " + _bt_receiveDataBuffer.size());
            // Example: a count of 3 completes on index 2. A count of 0x80 completes on index 0x7F,
            // since (byte)(127 + 1) is -128, the same byte as 0x80.
            _complete = true;
        }
    }

    @Override
    public void Reset() {
        this.clear();
    }

    public void clear() {
        _bt_receiveDataBuffer.clear();
        _complete = false;
}

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking keeps the value in 0..255; for example, byte -1 becomes 255 and prints as
            // FF.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
