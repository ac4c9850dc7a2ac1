/*
 * Accumulates raw notification bytes without parsing any header, and treats the message as
 * complete whenever the last byte buffered so far is 0xC0. OnData appends bytes and re-evaluates
 * completion. getData hands out a copy only once the message is complete, and Reset empties the
 * list for the next message.
 */
package sri.device.communication.ProtocolChunking;

import java.util.ArrayList;

import sri.device.communication.connection.BluetoothLEChunkedReceiveBuffer;
import sri.device.communication.Logger;

public class DiveCanDccp2ReceiveBuffer implements IChunkedReceiveBuffer {

    @Override
    public byte[] getData() {
        // Until the message is complete an empty array is returned. The list is kept either way,
        // so a new message starts only after Reset.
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

    public DiveCanDccp2ReceiveBuffer() {
        this.btReceiveDataBuffer = new ArrayList<>();
        this._complete = false;
    }

    // the message is complete when the last buffered byte is 0xC0;
    // otherwise wait for more data.
    @Override
    public void OnData(byte[] data, int offset) {
        // Returning on empty input also guarantees that the list is non-empty when its last
        // element is read below.
        if (data == null || data.length == 0)
            return;

        Logger.trace("DCCP1ReceiveBuffer", "Received data " + BluetoothLEChunkedReceiveBuffer.bytesToHex(data));

        // The offset argument is ignored, so every byte of data from index 0 is buffered.
        for (int i = 0; i < data.length; i++)
            btReceiveDataBuffer.add(data[i]);

        int last =btReceiveDataBuffer.get(btReceiveDataBuffer.size()-1) & 0xff;
        _complete = last == 0xC0;
        if (_complete)
            Logger.trace("BTLEConnect", "DCCP2 receive complete. Size " + btReceiveDataBuffer.size());
        else
            Logger.trace("BTLEConnect", "DCCP2 receive partial. Size " + btReceiveDataBuffer.size());
    }

    @Override
    public void Reset() {
        btReceiveDataBuffer.clear();
        _complete = false;
    }
}
