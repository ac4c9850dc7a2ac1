/*
 * Exercises DCCP1DataLink and DCCP2DataLink. Send splits a payload into chunks and writes them in
 * order to a characteristic through a DeviceConnector. OnData feeds received bytes to a buffer
 * whose finished frames are queued for ReadFrame. DCCP1 chunks carry a count and index header,
 * while DCCP2 frames end when a 0xC0 byte arrives.
 */
package sri.device.communication.DataLinks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sri.device.communication.LaunchedApp;
import sri.device.communication.connection.DeviceConnector;
import sri.device.communication.connection.LeLink;

@RunWith(RobolectricTestRunner.class)
public class DataLinkTest {
    @Test
    public void dccp1SendsChunksInOrderAndQueuesWholeFrames() {
        LeLink link = new LeLink();
        link.reportConnected();
        link.discover(LeLink.dccp1());
        // Connection and discovery callbacks are cleared so that only the writes made by Send
        // remain to compare.
        link.unity.calls.clear();
        DCCP1DataLink dataLink = new DCCP1DataLink(link.connector, LeLink.ADDRESS, LeLink.DCCP1_SERVICE, LeLink.DCCP1_CHARACTERISTIC);

        // Five bytes at 2 per chunk give three chunks with count 3 and indices 0, 1 and 2; the
        // last carries only byte 5.
        assertTrue(dataLink.Send(new byte[] {1, 2, 3, 4, 5}, 2).Success);
        assertEquals(Arrays.asList("onCharacteristicWrite [3, 0, 1, 2]", "onCharacteristicWrite [3, 1, 3, 4]",
                "onCharacteristicWrite [3, 2, 5]"), link.unity.calls);

        // A frame is queued only when its last chunk lands: count 2 needs index 0 and index 1, so
        // after the first chunk nothing is ready.
        dataLink.OnData(new byte[] {2, 0, 7});
        assertEquals(0, dataLink.BlocksReady());
        dataLink.OnData(new byte[] {2, 1, 8});
        // A chunk with count 1 completes a frame on its own, making two queued frames.
        dataLink.OnData(new byte[] {1, 0, 9});
        assertEquals(2, dataLink.BlocksReady());
        // Frames come out in the order they were completed.
        assertArrayEquals(new byte[] {7, 8}, dataLink.ReadFrame().Data);
        assertArrayEquals(new byte[] {9}, dataLink.ReadFrame().Data);
        // An empty queue gives a failed read with error code 0 rather than an exception.
        DataLinkReadResult none = dataLink.ReadFrame();
        assertFalse(none.Success);
        assertEquals(0, none.ErrorCode);
    }

    @Test
    public void dccp2StopsAtTheFirstFailedWriteAndFailsWhenNothingCanBeChunked() {
        List<byte[]> writes = new ArrayList<>();
        DeviceConnector failingSecondWrite = new DeviceConnector(LaunchedApp.launch()) {
            @Override
            public int writeCharacteristic(String deviceAddress, String inServiceUUID, String inCharacteristicUUID, byte[] bytes) {
                writes.add(bytes);
                // Returns 3 on the second write and 0 on every other, so a three-chunk send fails
                // part way through.
                return writes.size() == 2 ? 3 : 0;
            }
        };
        DCCP2DataLink dataLink = new DCCP2DataLink(failingSecondWrite, LeLink.ADDRESS, "service", "write");

        // A one-byte payload with 2 bytes per chunk leaves no room for data after DCCP2's two
        // header bytes, so Send returns CHUNK_FAIL; the write count checked below shows nothing
        // was written.
        assertEquals(DCCP2DataLink.CHUNK_FAIL, dataLink.Send(new byte[] {1}, 2).ErrorCode);
        // Three bytes at 3 per chunk make three one-byte chunks. The second write returns 3, so
        // Send stops there and returns that code, leaving two writes recorded.
        DataLinkSendResult sent = dataLink.Send(new byte[] {1, 2, 3}, 3);
        assertFalse(sent.Success);
        assertEquals(3, sent.ErrorCode);
        assertEquals(2, writes.size());

        // A DCCP2 frame can span OnData calls: byte 1 alone is no frame, and the frame closes once
        // 0xC0 arrives, keeping the terminator in its data.
        dataLink.OnData(new byte[] {1});
        assertEquals(0, dataLink.BlocksReady());
        dataLink.OnData(new byte[] {2, (byte) 0xC0});
        assertArrayEquals(new byte[] {1, 2, (byte) 0xC0}, dataLink.ReadFrame().Data);
    }
}
