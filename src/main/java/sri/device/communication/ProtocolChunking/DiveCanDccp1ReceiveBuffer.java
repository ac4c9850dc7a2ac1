package sri.device.communication.ProtocolChunking;

import java.util.ArrayList;

import sri.device.communication.connection.BluetoothLEChunkedReceiveBuffer;
import sri.device.communication.Logger;

/// De-chunks DCCP1 frames received over BTLE into contiguous blobs
/// before processing using the DiveCAN protocol.
/// Each frame carries:
///  - 1 byte number of chunks for the message
///  - 1 byte chunk index. 0 Based. First chunk has index 0...last chunk has index (numberOfSends - 1)
///  - remaining bytes are data
public class DiveCanDccp1ReceiveBuffer implements IChunkedReceiveBuffer {
    private static final int HEADER_FRAMES_LENGTH = 2; // offset of header frames in BTLE frame

    /**
     * Returns a fresh array of the buffered bytes once the last chunk has arrived. Before that it
     * returns an empty array.
     */
    @Override
    public byte[] getData() {
        if (_complete) {
            // convert array list to array
            byte[] arrBytes = new byte[btReceiveDataBuffer.size()];
            int i=0;
            for (Byte b : btReceiveDataBuffer)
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

    private final ArrayList<Byte> btReceiveDataBuffer;
    private boolean _complete = false;

    public DiveCanDccp1ReceiveBuffer () {
        this.btReceiveDataBuffer = new ArrayList<>();
        this._complete = false;
    }

    @Override
    public void OnData(byte[] data, int offset) {
        // A frame shorter than the 2-byte header after offset is dropped. The buffer and the
        // completion state are left unchanged.
        if (data == null || offset < 0 || data.length - offset < HEADER_FRAMES_LENGTH)
            return;

        Logger.spam("DCCP1ReceiveBuffer", "Received data " + BluetoothLEChunkedReceiveBuffer.bytesToHex(data));

        // Header bytes are signed Java bytes, so a count above 127 logs as a negative number.
        byte numberOfSends = data[offset];
        byte sendIndex = data[offset+1];

        Logger.spam("DCCP1ReceiveBuffer", "DCCP1 dechunking " + sendIndex +
            " of " + numberOfSends);

        // save data bytes past the header
        for (int i = offset+HEADER_FRAMES_LENGTH; i < data.length; i++) {
            // Data is appended in arrival order and the chunk index is never checked. The result
            // is only correct if chunks arrive in index order.
            btReceiveDataBuffer.add(data[i]);
        }

        // The message is complete when the last chunk (index == count - 1) arrives,
        // or when the chunk count is 0. Both header bytes are compared as bytes.
        if ((numberOfSends == 0 || numberOfSends == (byte) (sendIndex+1))) {
            Logger.trace("DCCP1RecieveBuffer","Completed assembling " + numberOfSends +
                " chunks. Total size of " + btReceiveDataBuffer.size());
            // Completion is never cleared here. Frames that arrive before Reset keep appending to
            // the finished message.
            _complete = true;
        }
    }

    @Override
    public void Reset() {
        // Clears both the bytes and the flag so the next message starts empty.
        btReceiveDataBuffer.clear();
        _complete = false;
    }
}
