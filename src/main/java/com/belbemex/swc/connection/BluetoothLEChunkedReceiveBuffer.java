/*
 * Reassembles one message from notification chunks. Each chunk starts with a two-byte header:
 * total chunk count, then zero-based chunk index. Payload bytes after the header are appended in
 * arrival order, and the buffer marks itself complete on the last chunk.
 */
package com.belbemex.swc.connection;

import com.belbemex.swc.Logger;

import java.util.ArrayList;

public class BluetoothLEChunkedReceiveBuffer {

    public final int HEADER_FRAMES_LENGTH = 2;
    /**
     * Bytes are kept in arrival order; the chunk index is never used to reorder them.
     */
    ArrayList<Byte> _bt_receiveDataBuffer = new ArrayList<>();

    private boolean _complete = false;

    public void BluetoothLEChunkedReceiveBuffer(){
        _bt_receiveDataBuffer = new ArrayList<>();
    }

    public byte[]  GetData(){
        // Returns null until a message is complete. Otherwise the stored Byte objects are unboxed
        // into a new array.
        if(_complete){
            byte[] array = new byte[_bt_receiveDataBuffer.size()];
            int i = 0;

            for(Byte b : _bt_receiveDataBuffer){
                if(b == null) continue;
                array[i] = b;
                i++;
            }
            return array;
        }

        return null;
    }

    public Boolean isComplete() {
        return _complete;
    }

    public void OnData(byte[] bytes){
        if (bytes == null || bytes.length < HEADER_FRAMES_LENGTH) {
            Logger.warn("BTLEConnect", "Ignoring chunk shorter than header");
            return;
        }
        Logger.spam("BTLEConnect", "Got data to de-chunk! " + bytesToHex(bytes));

        byte chunksCount = bytes[0];
        byte cIndex = bytes[1];
        Logger.spam("BTLEConnect", "Dechunking  " + cIndex + " of " + chunksCount);

        for (int i = HEADER_FRAMES_LENGTH; i < bytes.length; i++) {
            _bt_receiveDataBuffer.add(bytes[i]);
        }

        // Completes when the count is 0 or this is the last index. With a count of 3, the chunks
        // with index 0 and 1 only append, and index 2 completes the message, which then holds
        // every payload so far. Both header bytes are compared as bytes, so 128 chunks complete too.
        if(chunksCount == 0 || chunksCount == (byte) (cIndex  + 1)) {
            Logger.info("BTLEConnect","Completed assembling " + chunksCount + "chunks. Total size  of " + _bt_receiveDataBuffer.size());
            _complete = true;
        }
    }

    public void  clear(){
        _bt_receiveDataBuffer.clear();
        _complete = false;
    }

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        // Produces two uppercase hex digits per byte with no separator; for example, bytes 0x0A
        // and 0xFF give 0AFF.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
