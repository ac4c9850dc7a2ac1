/*
 * Exercises DeviceDiscoverer under Robolectric. Classic discovery is driven by ACTION_FOUND,
 * ACTION_NAME_CHANGED and ACTION_DISCOVERY_FINISHED broadcasts. LE results are fed straight into
 * the scan callbacks registered with the LE scanner, and bonded devices are read through a private
 * method by reflection. Each test launches the app before building a discoverer over a
 * UnityCallbacks recorder, then checks its recorded calls and DiscoveredDevice objects. Every
 * sighting uses one address, so a later sighting lands on the record made by an earlier one.
 */
package sri.device.communication.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import sri.device.communication.LaunchedApp;
import sri.device.communication.UnityCallbacks;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscovererTest {
    private static final String ADDRESS = "10:20:30:40:50:60";

    /** A radio that, like Android's, refuses classic discovery while it is off. */
    @Implements(BluetoothAdapter.class)
    public static class RadioRefusingDiscoveryWhenOff extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            // Returns false without calling the base shadow when disabled, so the adapter never
            // enters the discovering state; only the test configured with this shadow uses it.
            return isEnabled() && super.startDiscovery();
        }
    }

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Idles the main looper after sending so the discoverer's receiver has run before the next
     * step or assertion.
     */
    private static void broadcast(Activity activity, Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Always returns the same remote device for ADDRESS, renamed and retyped, which is what lets
     * sightings merge.
     */
    private BluetoothDevice device(String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    private static Intent found(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * Reaches only the callbacks currently registered with the LE scanner; with no LE scan
     * running, the loop does nothing and nothing is reported.
     */
    private void advertise(BluetoothDevice device, int rssi) {
        // Flags, the 16-bit service UUID 0xFE25 and manufacturer 0x0A09's data 01 02.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x25, (byte) 0xFE, 5, (byte) 0xFF, 0x09, 0x0A, 1, 2});
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, rssi, 0));
        }
    }

    @Test
    public void classicScanRunsUntilStoppedAndLeResultsCarryTheirAdvertisement() {
        Activity activity = LaunchedApp.launch();
        UnityCallbacks unity = new UnityCallbacks();
        DeviceDiscoverer discoverer = new DeviceDiscoverer(unity);
        // Offered in this order: LE, dual, classic.
        assertArrayEquals(new int[] {ScanType.BLUETOOTH_LOW_ENERGY, ScanType.BLUETOOTH_DUAL, ScanType.BLUETOOTH_CLASSIC}, discoverer.GetAvailableScanTypes());

        ScanForDevicesResult scan = discoverer.ScanForDevices(ScanType.BLUETOOTH_CLASSIC);
        assertTrue(scan.Success);
        // A classic request is reported as started as a dual scan.
        assertEquals(ScanType.BLUETOOTH_DUAL, scan.InitiatedScanType);
        BluetoothDevice perdix = device("Perdix", BluetoothDevice.DEVICE_TYPE_DUAL);
        broadcast(activity, found(BluetoothDevice.ACTION_FOUND, perdix).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        // Renaming the device and sending ACTION_NAME_CHANGED gives OnDeviceUpdated with the new
        // name, while the RSSI of -60 from the first sighting is kept.
        shadowOf(perdix).setName("Perdix 2");
        broadcast(activity, found(BluetoothDevice.ACTION_NAME_CHANGED, perdix));
        adapter.cancelDiscovery(); // the radio ends one discovery cycle
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // When one discovery cycle ends, the discoverer starts discovery again and reports no
        // OnScanFinished while it is still running.
        assertTrue(adapter.isDiscovering());

        StopScanForDevicesResult stop = discoverer.StopScanForDevices();
        assertTrue(stop.Success);
        assertFalse(adapter.isDiscovering());
        // Only this DISCOVERY_FINISHED, coming after the stop, produces the single OnScanFinished.
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(Arrays.asList(
                "OnDeviceDiscovered Perdix (" + ADDRESS + ") [Classic] -60",
                "OnDeviceUpdated Perdix 2 (" + ADDRESS + ") [Classic] -60",
                "OnScanFinished"), unity.calls);

        unity.calls.clear();
        assertTrue(discoverer.ScanForDevices(ScanType.BLUETOOTH_LOW_ENERGY).Success);
        // The address is already known from the classic scan, so this LE sighting is an update,
        // not a new discovery.
        advertise(device("Petrel 3", BluetoothDevice.DEVICE_TYPE_LE), -70);
        DiscoveredDevice le = unity.devices.get(unity.devices.size() - 1);
        assertEquals(Collections.singletonList("OnDeviceUpdated Petrel 3 (" + ADDRESS + ") [LE] -70"), unity.calls);
        // The 16-bit UUID 0xFE25 is widened into the Bluetooth base UUID.
        assertEquals("0000fe25-0000-1000-8000-00805f9b34fb", le.ServiceUUID);
        assertArrayEquals(new byte[] {1, 2}, le.ManufacturerData);
    }

    @Test
    public void bondedDevicesCarryNoSignal() throws Exception {
        LaunchedApp.launch();
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("Teric", BluetoothDevice.DEVICE_TYPE_LE)));
        // GetBondedDevices is private and is reached through reflection.
        Method getBondedDevices = DeviceDiscoverer.class.getDeclaredMethod("GetBondedDevices");
        getBondedDevices.setAccessible(true);

        GetBondedDevicesResult bonded = (GetBondedDevicesResult) getBondedDevices.invoke(new DeviceDiscoverer(new UnityCallbacks()));

        assertTrue(bonded.Success);
        // Bonded devices have no sighting, so they carry DiscoveredDevice.DEFAULT_SIGNAL_STRENGTH.
        assertEquals("Teric (" + ADDRESS + ") [LE] " + DiscoveredDevice.DEFAULT_SIGNAL_STRENGTH, bonded.BondedDevices[0].toString());
    }

    @Test
    public void aDeviceSeenAgainKeepsWhatTheNewSightingLacks() {
        Activity activity = LaunchedApp.launch();
        UnityCallbacks unity = new UnityCallbacks();
        DeviceDiscoverer discoverer = new DeviceDiscoverer(unity);
        discoverer.ScanForDevices(ScanType.BLUETOOTH_DUAL);
        BluetoothDevice device = device("NERD 2", BluetoothDevice.DEVICE_TYPE_LE);

        advertise(device, -50);
        shadowOf(device).setName("");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // This classic sighting has an empty name and no RSSI extra. The merged record keeps the
        // LE name, the -50, the UUID and the manufacturer data, and takes Bonded from the new
        // sighting.
        broadcast(activity, found(BluetoothDevice.ACTION_FOUND, device));

        // Index 1 is the second report, the one made after the classic sighting.
        DiscoveredDevice merged = unity.devices.get(1);
        assertEquals("NERD 2 (" + ADDRESS + ") [LE] -50", merged.toString());
        assertTrue(merged.Bonded);
        assertEquals("0000fe25-0000-1000-8000-00805f9b34fb", merged.ServiceUUID);
        assertArrayEquals(new byte[] {1, 2}, merged.ManufacturerData);
    }

    @Test
    public void stoppingOnlyAnLeScanReportsLeAdvertisementEvenIfItWasAlreadyStarted() {
        LaunchedApp.launch();
        DeviceDiscoverer discoverer = new DeviceDiscoverer(new UnityCallbacks());
        discoverer.ScanForDevices(ScanType.BLUETOOTH_LOW_ENERGY);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // The scan reported SCAN_FAILED_ALREADY_STARTED, yet stopping still succeeds, reports
            // LE_ADVERTISEMENT and unregisters every scan callback.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        }

        StopScanForDevicesResult stop = discoverer.StopScanForDevices();

        assertTrue(stop.Success);
        assertEquals(ScanType.LE_ADVERTISEMENT, stop.InitiatedScanType);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void withoutAnAdapterNoScanTypeIsOffered() {
        LaunchedApp.launch();
        // With Bluetooth unsupported, the discoverer offers an empty array of scan types.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        assertArrayEquals(new int[0], new DeviceDiscoverer(new UnityCallbacks()).GetAvailableScanTypes());
    }

    @Test
    @Config(shadows = RadioRefusingDiscoveryWhenOff.class)
    public void aClassicScanThatCannotRestartEndsAndOneThatCannotStartFailsWithTheRadioState() {
        Activity activity = LaunchedApp.launch();
        UnityCallbacks unity = new UnityCallbacks();
        DeviceDiscoverer discoverer = new DeviceDiscoverer(unity);
        adapter.enable();
        assertTrue(discoverer.ScanForDevices(ScanType.BLUETOOTH_CLASSIC).Success);
        // With the radio off, the restart after this cycle is refused, so the scan ends with
        // OnScanFinished.
        adapter.disable();
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(Collections.singletonList("OnScanFinished"), unity.calls);

        ScanForDevicesResult scan = discoverer.ScanForDevices(ScanType.BLUETOOTH_CLASSIC);

        assertFalse(scan.Success);
        // The error carries the adapter state, here 10, which is BluetoothAdapter.STATE_OFF.
        assertEquals("SWC_DD_ERROR_SCANFAIL_STATE_10", scan.ErrorMessage);
    }
}
