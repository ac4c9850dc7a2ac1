/*
 * Pins the chunk layout shared by the DCCP1 and DCCP2 chunkers, where each chunk is the chunk
 * count, the chunk index and then data. DCCP1's chunk size counts only data bytes, while DCCP2's
 * includes the two header bytes. It also pins the receive buffers' rules: DCCP1 is complete once
 * the last chunk of its count arrives, and DCCP2 is complete while its newest byte is 0xC0.
 */
package sri.device.communication.ProtocolChunking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class ChunkingTest {
    /**
     * Byte i holds the value i, so a chunk's contents show which part of the payload it carries.
     */
    private static byte[] payload(int length) {
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) i;
        }
        return payload;
    }

    /**
     * Builds each expected chunk as total count, index, then the next dataLengths[i] payload
     * bytes, and compares them in order; the number of lengths given is also the expected chunk
     * count.
     */
    private static void assertChunks(List<byte[]> chunks, byte[] payload, int... dataLengths) {
        assertEquals(dataLengths.length, chunks.size());
        int position = 0;
        for (int i = 0; i < dataLengths.length; i++) {
            byte[] expected = new byte[2 + dataLengths[i]];
            expected[0] = (byte) dataLengths.length;
            expected[1] = (byte) i;
            System.arraycopy(payload, position, expected, 2, dataLengths[i]);
            assertArrayEquals(expected, chunks.get(i));
            position += dataLengths[i];
        }
    }

    @Test
    public void chunkersSplitUnderACountAndIndexHeader() {
        byte[] ten = payload(10);
        // 10 bytes at 4 data bytes per chunk split as 4 + 4 + 2, giving three chunks.
        assertChunks(DiveCanDccp1Chunker.ChunkData(ten, 4), ten, 4, 4, 2);
        byte[] forty = payload(40);
        // 40 bytes at 20 per chunk, minus 2 header bytes, leaves 18 data bytes each: 18 + 18 + 4.
        assertChunks(DiveCanDccp2Chunker.ChunkData(forty, 20), forty, 18, 18, 4);
    }

    @Test
    public void chunkersGiveNothingWithoutDataOrRoomForIt() {
        // A null payload, an empty payload or a chunk size of 0 all give an empty list rather than
        // null or an exception.
        assertTrue(DiveCanDccp1Chunker.ChunkData(null, 4).isEmpty());
        assertTrue(DiveCanDccp1Chunker.ChunkData(new byte[0], 4).isEmpty());
        assertTrue(DiveCanDccp1Chunker.ChunkData(payload(3), 0).isEmpty());
        assertTrue(DiveCanDccp2Chunker.ChunkData(null, 20).isEmpty());
        // A DCCP2 size of 2 leaves no room after the header, so nothing is produced; size 3 fits
        // one byte per chunk, so three bytes make three chunks.
        assertTrue(DiveCanDccp2Chunker.ChunkData(payload(3), 2).isEmpty());
        assertEquals(3, DiveCanDccp2Chunker.ChunkData(payload(3), 3).size());
    }

    @Test
    public void dccp1BufferCompletesOnTheLastChunkAndDropsShortFrames() {
        DiveCanDccp1ReceiveBuffer buffer = new DiveCanDccp1ReceiveBuffer();
        // The second argument is where the chunk starts in the array: 2 skips the two leading 9s,
        // leaving count 2, index 0 and data 1.
        buffer.OnData(new byte[] {9, 9, 2, 0, 1}, 2);
        // A one-byte delivery is too short to hold a header and is dropped.
        buffer.OnData(new byte[] {2}, 0);
        assertFalse(buffer.getComplete());
        // While incomplete, getData gives an empty array even though one chunk is held.
        assertArrayEquals(new byte[0], buffer.getData());
        buffer.OnData(new byte[] {2, 1, 2}, 0);
        assertTrue(buffer.getComplete());
        assertArrayEquals(new byte[] {1, 2}, buffer.getData());

        buffer.Reset();
        assertFalse(buffer.getComplete());
        // After Reset, a chunk with count 0 and index 5 still yields its data byte 3.
        buffer.OnData(new byte[] {0, 5, 3}, 0);
        assertArrayEquals(new byte[] {3}, buffer.getData());
    }

    @Test
    public void dccp2BufferIsCompleteWhileItsNewestByteIsC0() {
        DiveCanDccp2ReceiveBuffer buffer = new DiveCanDccp2ReceiveBuffer();
        // The 0xC0 terminator stays in the data.
        buffer.OnData(new byte[] {1, (byte) 0xC0}, 0);
        assertArrayEquals(new byte[] {1, (byte) 0xC0}, buffer.getData());
        // An empty delivery leaves 0xC0 as the newest byte, so the buffer stays complete.
        buffer.OnData(new byte[0], 0);
        assertTrue(buffer.getComplete());
        // Any byte after 0xC0 makes it incomplete again.
        buffer.OnData(new byte[] {2}, 0);
        assertFalse(buffer.getComplete());

        buffer.Reset();
        // After Reset only the new byte is held; earlier bytes are gone.
        buffer.OnData(new byte[] {(byte) 0xC0}, 0);
        assertArrayEquals(new byte[] {(byte) 0xC0}, buffer.getData());
    }
}
