package sri.device.communication.connection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

import sri.device.communication.LaunchedApp;
import sri.device.communication.UnityCallbacks;

/** A dive computer linked over BLE: the app launched, its DeviceConnector made as Unity makes it, and a connected GATT. */
public final class LeLink {
    public static final String ADDRESS = "10:00:00:00:00:02";
    public static final String DCCP1_SERVICE = ConnectionUtils.DCCP1_SERVICE_UUID.toString();
    public static final String DCCP1_CHARACTERISTIC = ConnectionUtils.DCCP1_CHARACTERISTIC_UUID.toString();

    public final UnityCallbacks unity = new UnityCallbacks();
    public final Activity activity = LaunchedApp.launch();
    public final DeviceConnector connector;
    public final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    public final ConnectToDiveComputerResult connected;
    public final BluetoothGatt gatt;

    public LeLink() {
        DeviceConnector.gattDictionary.clear();
        DeviceConnector.bluetoothConnectionContexts.clear();
        connector = new DeviceConnector(unity);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The dive computer answers the connect as soon as the GATT client exists.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> shadowOf(newGatt).notifyConnection(ADDRESS));
        connected = connector.ConnectBTLE(ADDRESS, unity);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
    }

    /** Android's BluetoothManager counts the GATT link as connected, which writes need. */
    public void reportConnected() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    /** A service whose characteristics can be written and notify through the usual configuration descriptor. */
    public static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(DeviceConnector.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public static BluetoothGattService dccp1() {
        return service(ConnectionUtils.DCCP1_SERVICE_UUID, ConnectionUtils.DCCP1_CHARACTERISTIC_UUID);
    }

    public static BluetoothGattService dccp2() {
        return service(ConnectionUtils.DCCP2_SERVICE_UUID, ConnectionUtils.DCCP2_READ_CHARACTERISTIC_UUID,
                ConnectionUtils.DCCP2_WRITE_CHARACTERISTIC_UUID);
    }

    /** Offers the services, discovers them as the app does, and returns the protocol resolved from them. */
    public int discover(BluetoothGattService... services) {
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        connector.discoverServices(ADDRESS);
        return connector.ResolveProtocolChannelsFromDiscoveredServices(ADDRESS, gatt);
    }

    /** The dive computer notifies a new value of the characteristic. */
    public void notify(BluetoothGattCharacteristic characteristic, byte... value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}
