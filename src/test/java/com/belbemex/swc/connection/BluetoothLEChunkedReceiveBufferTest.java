/*
 * Feeds one chunked message into the buffer a chunk at a time, checking it reports incomplete
 * before each chunk and complete only after the 128th.
 */
package com.belbemex.swc.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEChunkedReceiveBufferTest {
    @Test
    public void aMessageOf128ChunksIsCompleteAtItsLastChunk() {
        BluetoothLEChunkedReceiveBuffer buffer = new BluetoothLEChunkedReceiveBuffer();
        for (int index = 0; index < 128; index++) {
            assertFalse(buffer.isComplete());
            // Each chunk is count, index, one data byte. (byte) 128 is stored as -128, so the
            // buffer must read the count as unsigned for the message to end at index 127.
            buffer.OnData(new byte[] {(byte) 128, (byte) index, 7});
        }

        assertTrue(buffer.isComplete());
        // One data byte per chunk gives 128 bytes in all.
        assertEquals(128, buffer.GetData().length);
    }
}
