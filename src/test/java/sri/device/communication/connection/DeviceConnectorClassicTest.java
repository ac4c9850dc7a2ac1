/*
 * Drives DeviceConnector's Bluetooth Classic path over an RFCOMM socket under Robolectric. Each
 * test starts from a ConnectBTClassic on ADDRESS, whose context, holding the socket, sits in the
 * static bluetoothConnectionContexts map keyed by address. Sent bytes land in the shadow socket's
 * output sink, and bytes written into its input feeder are read back as frames. Failures come back
 * as error codes rather than exceptions. Both static maps are emptied before each test because
 * entries from earlier tests would otherwise remain.
 */
package sri.device.communication.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import sri.device.communication.DataLinks.DataLinkReadResult;
import sri.device.communication.LaunchedApp;
import sri.device.communication.UnityCallbacks;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectorClassicTest {
    /**
     * Connected in setup before every test.
     */
    private static final String ADDRESS = "13:00:00:00:00:03";
    /**
     * Has no context unless a test puts one in by hand.
     */
    private static final String UNKNOWN = "13:00:00:00:00:99";

    /** A socket that tells whether it was closed, and whose connect fails while the dive computer is out of range. */
    @Implements(BluetoothSocket.class)
    public static class OutOfRangeSocket extends ShadowBluetoothSocket {
        /**
         * Static because the failing socket is created and dropped inside ConnectBTClassic, so the
         * test only reaches it through these flags.
         */
        static boolean outOfRange;
        static boolean closed;

        @Implementation
        protected void connect() throws IOException {
            if (outOfRange) {
                throw new IOException("out of range");
            }
            super.connect();
        }

        @Implementation
        protected void close() throws IOException {
            // The flag is set before delegating, so it records the close even if the shadow's
            // close throws.
            closed = true;
            super.close();
        }
    }

    private DeviceConnector connector;
    private BluetoothSocket socket;

    @Before
    public void connect() {
        LaunchedApp.launch();
        BluetoothAdapter.getDefaultAdapter().enable();
        DeviceConnector.gattDictionary.clear();
        DeviceConnector.bluetoothConnectionContexts.clear();
        connector = new DeviceConnector(new UnityCallbacks());
        // Connecting here means every test starts with a live socket for ADDRESS.
        ConnectToDiveComputerResult connected = connector.ConnectBTClassic(ADDRESS);
        assertTrue(connected.Success);
        // Type 1 marks a Classic link; the LE tests expect 2.
        assertEquals(1, connected.BluetoothConnectionType);
        // The socket is taken from the stored context so tests can reach its shadow's streams.
        socket = DeviceConnector.bluetoothConnectionContexts.get(ADDRESS).BluetoothSocket;
    }

    @Test
    public void sendsBytesAndReadsWholeFramesOverRfcomm() throws Exception {
        assertTrue(connector.sendRFComm(ADDRESS, new byte[] {1, 2, 3}).Success);
        byte[] sent = new byte[3];
        // The three sent bytes are waiting in the shadow socket's output sink.
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] {1, 2, 3}, sent);

        PipedOutputStream device = shadowOf(socket).getInputStreamFeeder();
        // The guard succeeds for the connected socket even before any data has arrived.
        assertTrue(connector.readFrameGuardClause(ADDRESS).Success);
        device.write(new byte[] {0x11, 0x12});
        // readRFComm returns the two bytes already waiting, although they have no 0xC0 at their
        // end.
        assertArrayEquals(new byte[] {0x11, 0x12}, connector.readRFComm(ADDRESS).Data);

        // The frame arrives in two reads: 33, then 44 C0 a moment later.
        device.write(0x33);
        // Writes the rest after 200 ms, so the read must keep waiting past the first partial
        // piece.
        Thread rest = new Thread(() -> {
            try {
                Thread.sleep(200);
                device.write(new byte[] {0x44, (byte) 0xC0});
            } catch (InterruptedException | IOException e) {
                throw new RuntimeException(e);
            }
        });
        rest.start();
        // Must gather both pieces into one frame ending at 0xC0.
        DataLinkReadResult frame = connector.readRFComm_org_loopadded(ADDRESS);
        // join waits for the writer to finish before the assertions run.
        rest.join();
        assertTrue(frame.Success);
        assertArrayEquals(new byte[] {0x33, 0x44, (byte) 0xC0}, frame.Data);

        assertTrue(connector.DisconnectFromClassicDevice(ADDRESS).Success);
        assertFalse(socket.isConnected());
    }

    @Test
    @Config(shadows = OutOfRangeSocket.class)
    public void aFailedConnectClosesItsSocketAndKeepsNothing() {
        // Makes the next socket connect throw IOException.
        OutOfRangeSocket.outOfRange = true;
        OutOfRangeSocket.closed = false;

        ConnectToDiveComputerResult result = connector.ConnectBTClassic(UNKNOWN);

        // Reset at once, since the static flag would otherwise break sockets in later tests.
        OutOfRangeSocket.outOfRange = false;
        // The failed connect returns ERROR_BT_CLASSIC_SOCKET_EXCEPTION, closes the socket it
        // opened, and stores no context for the address.
        assertEquals(DeviceConnector.ERROR_BT_CLASSIC_SOCKET_EXCEPTION, result.ErrorCode);
        assertTrue(OutOfRangeSocket.closed);
        assertFalse(DeviceConnector.bluetoothConnectionContexts.containsKey(UNKNOWN));
    }

    @Test
    public void aStreamThatEndsBeforeTheFrameEndFails() throws Exception {
        PipedOutputStream device = shadowOf(socket).getInputStreamFeeder();
        // One byte with no 0xC0, then the stream ends, so the frame read must fail with 0xA007
        // rather than wait forever.
        device.write(0x33);
        device.close();

        DataLinkReadResult frame = connector.readRFComm_org_loopadded(ADDRESS);

        assertFalse(frame.Success);
        assertEquals(0xA007, frame.ErrorCode);
    }

    @Test
    public void linkCallsNameWhatIsMissing() throws Exception {
        // With no context for the address, the guard, the frame read and the send all give 0xA013,
        // while both disconnects give ERROR_DEVICE_NULL.
        assertEquals(0xA013, connector.readFrameGuardClause(UNKNOWN).ErrorCode);
        assertEquals(0xA013, connector.readRFComm_org_loopadded(UNKNOWN).ErrorCode);
        assertEquals(0xA013, connector.sendRFComm(UNKNOWN, new byte[] {1}).ErrorCode);
        assertEquals(DeviceConnector.ERROR_DEVICE_NULL, connector.DisconnectFromClassicDevice(UNKNOWN).ErrorCode);
        assertEquals(DeviceConnector.ERROR_DEVICE_NULL, connector.DisconnectFromLeDevice(UNKNOWN).ErrorCode);

        // Once the socket is closed, the guard and the send give 0xA012 instead.
        socket.close();
        assertEquals(0xA012, connector.readFrameGuardClause(ADDRESS).ErrorCode);
        assertEquals(0xA012, connector.sendRFComm(ADDRESS, new byte[] {1}).ErrorCode);

        // Contexts built with their no-argument constructors: the frame read gives 0xA011 for
        // them.
        DeviceConnector.bluetoothConnectionContexts.put(UNKNOWN, new BluetoothConnectionContext());
        DeviceConnector.gattDictionary.put(UNKNOWN, new BluetoothLeConnectionContext());
        assertEquals(0xA011, connector.readRFComm_org_loopadded(UNKNOWN).ErrorCode);
        // Disconnecting such contexts still succeeds and removes both map entries.
        assertTrue(connector.DisconnectFromClassicDevice(UNKNOWN).Success);
        assertTrue(connector.DisconnectFromLeDevice(UNKNOWN).Success);
        assertFalse(DeviceConnector.bluetoothConnectionContexts.containsKey(UNKNOWN));
        assertFalse(DeviceConnector.gattDictionary.containsKey(UNKNOWN));
    }
}
