/*
 * Exercises DeviceConnector's LE path through the LeLink harness. A link is reported connected and
 * services are discovered; the connector then picks the framing protocol, subscribes, writes, and
 * hands reassembled frames to the app's callback. The GATT events are mirrored into
 * UnityCallbacks.calls, so a whole sequence is checked as one ordered list. Further tests cover
 * devices that ConnectBTLE links over Classic, the protocol choice when services overlap, and
 * subscribing without a notification descriptor. The last test covers the codes
 * writeCharacteristic returns at each missing step.
 */
package sri.device.communication.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sri.device.communication.connection.LeLink.ADDRESS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sri.device.communication.LaunchedApp;
import sri.device.communication.UnityCallbacks;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectorLeTest {
    private static final String DCCP2_SERVICE = ConnectionUtils.DCCP2_SERVICE_UUID.toString();
    private static final String DCCP2_READ = ConnectionUtils.DCCP2_READ_CHARACTERISTIC_UUID.toString();

    @Test
    public void linksToAnLeDiveComputerAndReassemblesItsFrames() {
        LeLink link = new LeLink();
        link.reportConnected();
        assertTrue(link.connected.Success);
        // Type 2 marks an LE link, against 1 for Classic.
        assertEquals(2, link.connected.BluetoothConnectionType);
        BluetoothGattService dccp2 = LeLink.dccp2();

        // A complete DCCP2 service makes discover return DIVECAN_DCCP2.
        assertEquals(ConnectionProtocols.DIVECAN_DCCP2, link.discover(dccp2));
        // The subscription writes the notification descriptor, which shows as the
        // onDescriptorWrite line below.
        link.connector.subscribeToCharacteristic(ADDRESS, DCCP2_SERVICE, DCCP2_READ);
        // 0 means the write went out; the other codes are checked in
        // writeCharacteristicNamesWhatIsMissing.
        assertEquals(0, link.connector.writeCharacteristic(ADDRESS, DCCP2_SERVICE, DCCP2_READ, new byte[] {1, 2}));

        BluetoothGattCharacteristic read = dccp2.getCharacteristic(ConnectionUtils.DCCP2_READ_CHARACTERISTIC_UUID);
        // 0x11 alone does not end a frame; the next notification brings 0xC0, so the app gets one
        // frame of all three bytes.
        link.notify(read, (byte) 0x11);
        link.notify(read, (byte) 0x22, (byte) 0xC0);
        assertArrayEquals(new byte[] {0x11, 0x22, (byte) 0xC0}, link.unity.frames.get(0));
        // readCharacteristic returns only the latest notified value, not the assembled frame.
        assertArrayEquals(new byte[] {0x22, (byte) 0xC0}, link.connector.readCharacteristic(ADDRESS, DCCP2_SERVICE, DCCP2_READ));

        // A second service scan, which adds the second onServicesDiscovered line.
        link.connector.ScanForServices(ADDRESS);
        link.connector.ChangeLeMtu(ADDRESS, 247);
        // Each priority call returns true, and the GATT holds HIGH, the last one set.
        assertTrue(link.connector.SetConnectionPriorityLow(ADDRESS));
        assertTrue(link.connector.SetConnectionPriorityBalanced(ADDRESS));
        assertTrue(link.connector.SetConnectionPriorityHigh(ADDRESS));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(link.gatt).getConnectionPriority());
        assertTrue(link.connector.DisconnectFromLeDevice(ADDRESS).Success);
        // Disconnect closes the GATT and reports state 0.
        assertTrue(shadowOf(link.gatt).isClosed());
        // The full ordered record: connect, discovery, subscription, write, frame, rescan, MTU
        // change, disconnect.
        assertEquals(Arrays.asList("onConnectionStateChange 0 2", "onServicesDiscovered 0",
                "onDescriptorWrite " + Arrays.toString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE),
                "onCharacteristicWrite [1, 2]", "onFrame " + DCCP2_READ, "onServicesDiscovered 0", "onMtuChanged 247", "onConnectionStateChange 0 0"),
                link.unity.calls);
    }

    @Test
    public void classicDualAndPetrelDevicesAreLinkedOverClassic() {
        LaunchedApp.launch();
        DeviceConnector connector = new DeviceConnector(new UnityCallbacks());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // Classic, dual-mode and LE-only devices; the LE-only one differs in name, and that name
        // is what sends it over Classic too.
        String[] addresses = {"10:00:00:00:00:11", "10:00:00:00:00:12", "10:00:00:00:00:13"};
        int[] types = {BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_DUAL, BluetoothDevice.DEVICE_TYPE_LE};
        for (int i = 0; i < addresses.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice(addresses[i]);
            shadowOf(device).setType(types[i]);
            shadowOf(device).setName(i == 2 ? "Petrel" : "Perdix");

            // Each ConnectBTLE call must come back as a Classic link (type 1) with no GATT opened,
            // and then disconnect through the Classic path.
            ConnectToDiveComputerResult result = connector.ConnectBTLE(addresses[i], new UnityCallbacks());

            assertEquals(1, result.BluetoothConnectionType);
            assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
            assertTrue(connector.DisconnectFromClassicDevice(addresses[i]).Success);
        }
    }

    @Test
    public void protocolChannelsPreferAWholeDccp2ServiceAndSwitchTheFraming() {
        LeLink link = new LeLink();
        // A DCCP2 service holding only the read characteristic loses to a complete DCCP1 service
        // offered alongside it.
        BluetoothGattService partialDccp2 = LeLink.service(ConnectionUtils.DCCP2_SERVICE_UUID, ConnectionUtils.DCCP2_READ_CHARACTERISTIC_UUID);
        assertEquals(ConnectionProtocols.DIVECAN_DCCP1, link.discover(partialDccp2, LeLink.dccp1()));

        // Removed so the next discovery offers only the complete DCCP2 service.
        shadowOf(link.gatt).removeDiscoverableService(partialDccp2);
        BluetoothGattService dccp2 = LeLink.dccp2();
        assertEquals(ConnectionProtocols.DIVECAN_DCCP2, link.discover(dccp2));
        // After the switch, frames follow the DCCP2 rule and end at 0xC0, so one notification
        // makes a whole frame.
        link.notify(dccp2.getCharacteristic(ConnectionUtils.DCCP2_READ_CHARACTERISTIC_UUID), (byte) 5, (byte) 0xC0);
        assertArrayEquals(new byte[] {5, (byte) 0xC0}, link.unity.frames.get(0));
    }

    @Test
    public void aCharacteristicWithoutANotificationDescriptorIsSubscribedWithoutADescriptorWrite() {
        LeLink link = new LeLink();
        BluetoothGattService dccp1 = new BluetoothGattService(ConnectionUtils.DCCP1_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // NOTIFY property but no descriptor added to the characteristic.
        dccp1.addCharacteristic(new BluetoothGattCharacteristic(ConnectionUtils.DCCP1_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        assertEquals(ConnectionProtocols.DIVECAN_DCCP1, link.discover(dccp1));

        link.connector.subscribeToCharacteristic(ADDRESS, LeLink.DCCP1_SERVICE, LeLink.DCCP1_CHARACTERISTIC);

        // No onDescriptorWrite line follows, so the subscription made no descriptor write.
        assertEquals(Arrays.asList("onConnectionStateChange 0 2", "onServicesDiscovered 0"), link.unity.calls);
    }

    @Test
    public void writeCharacteristicNamesWhatIsMissing() {
        LeLink link = new LeLink();
        byte[] data = {1};
        // 2 for an address that was never connected.
        assertEquals(2, link.connector.writeCharacteristic("10:00:00:00:00:99", LeLink.DCCP1_SERVICE, LeLink.DCCP1_CHARACTERISTIC, data));
        // 3 for the link's address before its connect is reported.
        assertEquals(3, link.connector.writeCharacteristic(ADDRESS, LeLink.DCCP1_SERVICE, LeLink.DCCP1_CHARACTERISTIC, data));

        link.reportConnected();
        // 4 once connected but before any discovery.
        assertEquals(4, link.connector.writeCharacteristic(ADDRESS, LeLink.DCCP1_SERVICE, LeLink.DCCP1_CHARACTERISTIC, data));
        // discover returns 0 for a DCCP1 service with no characteristics.
        assertEquals(0, link.discover(LeLink.service(ConnectionUtils.DCCP1_SERVICE_UUID)));
        // 5 when the discovered service lacks the characteristic.
        assertEquals(5, link.connector.writeCharacteristic(ADDRESS, LeLink.DCCP1_SERVICE, LeLink.DCCP1_CHARACTERISTIC, data));
        // A priority change on an unknown address returns false rather than throwing.
        assertFalse(link.connector.SetConnectionPriorityHigh("10:00:00:00:00:99"));
    }
}
