/*
 * Handles GATT events for connections and passes them to Unity as string messages, mostly address,
 * UUID and Base64 value joined with '~', or as JSON. A successful connect stores the gatt in the
 * shared connection state and, for non-classic devices, starts service discovery, whose result
 * goes to Unity as a JSON service list. Disconnects are sorted by status: some codes send errors,
 * two codes go down a retry path that refreshes the device cache and then reconnects or
 * rediscovers, and every branch except that one closes the gatt. The retry counter covers all
 * connections handled by one instance and is cleared only by reset.
 */
package com.velrevan.unityandroidbluetoothlelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Base64;

import java.util.List;
import java.util.UUID;

import mjson.Json;

import static com.velrevan.unityandroidbluetoothlelib.Helpers.*;

public class BluetoothGattCallbackImpl extends BluetoothGattCallback {

    /**
     * Counts retry attempts across calls; reset is the only place in this class that sets it back
     * to zero.
     */
    private int retries = 0;
    /**
     * Starting from zero, the retry path runs three times: 0, 1 and 2 are each below 3. The fourth
     * failure sees 3, sends the error and gives up.
     */
    private int MAX_RETRIES = 3;

    private BluetoothConnectionState connectionState;

    public BluetoothGattCallbackImpl(BluetoothConnectionState connectionState)
    {
        this.connectionState = connectionState;
    }

    public void reset()
    {
        retries = 0;
    }

    @Override
    public void onMtuChanged (BluetoothGatt gatt, int mtu, int status)
    {

        logFormat("onMtuChanged [%s]",mtu);
        UnitySend("OnMTUChanged", mtu + "~" + status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        logFormat("onConnectionStateChange status[%s] newState[%s]", status, newState);

        String deviceAddress = gatt.getDevice().getAddress();

        // Only connected and disconnected are acted on; other states are logged above and
        // otherwise ignored.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                HandleStateChangeConnected(deviceAddress, gatt, status, newState);

                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                HandleStateChangeDisconnect(deviceAddress, gatt, status, newState);

                break;
        }
    }

    // Methods
    public void HandleStateChangeConnected(String deviceAddress, BluetoothGatt gatt, int status, int newState) {
        // A connected state with a failure status is only logged, and the gatt is neither stored
        // nor closed here.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logFormat("Connect fail status[%s] != GATT_SUCCESS, newState[%s]", status,newState);
            return;
        }


        connectionState.addDeviceGatt(deviceAddress, gatt);

        // Only non-classic devices get service discovery here.
        if(gatt.getDevice().getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC)
        {
            // Short pause before starting service discovery
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            androidBluetoothLog("Discovering services for device");
            // The result arrives asynchronously in onServicesDiscovered.
            gatt.discoverServices();
        }


    }
    public void HandleStateChangeDisconnect(String deviceAddress, BluetoothGatt gatt, int status, int newState) {

        // gatt.close() below runs after every branch but a retry, which needs the gatt open and
        // closes it itself when it gives up.
        switch (status) {
            // RetryOrError also ends up here once its retries are spent, by replaying a disconnect
            // with GATT_SUCCESS, so Unity gets DisconnectedPeripheral after the error.
            case BluetoothGatt.GATT_SUCCESS:
                UnitySend("DisconnectedPeripheral", deviceAddress);
                androidBluetoothLog("disconnect success");
            break;

            // These two codes are retried only for devices of type LE; any other type breaks out
            // and has its gatt closed below with no retry.
            case 129:
            case 133: {
                if(gatt.getDevice().getType() != BluetoothDevice.DEVICE_TYPE_LE)
                {
                    androidBluetoothLog("This isn't even a bluetooth le device! Why are we here?");
                    break;
                }

                androidBluetoothLog("Some (known) weird connection state: " + newState + "status: " + status);
                RetryOrError("CE" + status, gatt);
            }
            return;
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: {
                // Only logged; no message reaches Unity for these statuses, but the gatt is still
                // closed.
                androidBluetoothLog("Peripheral not bonded. ");
            }
            break;

            case 19:{
                // Status 19 sends two Error messages one after the other.
                UnitySend("Error", String.format("Disconnect from timeout - status(%s)", status, newState));
                UnitySend("Error", String.format("Disconnect due to bonding issue - status(%s)", status, newState));
            }
            break;
            case 22:{
                UnitySend("Error", String.format("Disconnect due to bonding issue - status(%s)", status, newState));
            }
            break;

            // Any other status is sent to Unity as a JSON object with Status and State fields, and
            // the gatt is then closed.
            default:

            androidBluetoothLog("Some (unknown) weird connection state: " + newState + "status: " + status);
            androidBluetoothLog("Closing connection");

            Json resp = Json.object();

            resp.set("Status", status);
            resp.set("State", newState);


            UnitySend("OnDeviceCloseConnectionUnhandled", resp.toString());
            break;
        }

        gatt.close();
    }


    /**
     * Builds a JSON object with DeviceAddress and a Services array, where each entry has a Service
     * UUID string and a Characteristics array of UUID strings.
     */
    private String BuildServicesString(String deviceAddress, List<BluetoothGattService> gattServices) {


        Json rootJson = Json.object();
        Json servicesJsonArray = Json.array();
        rootJson.set("Services", servicesJsonArray);
        rootJson.set("DeviceAddress", deviceAddress);



        for (BluetoothGattService service : gattServices) {
            Json serviceObject = ServiceJsonElement(service);
            servicesJsonArray.add(serviceObject);
        }

        return rootJson.toString();
    }

    private Json ServiceJsonElement(BluetoothGattService service) {
        Json serviceNode = Json.object();
        Json characteristicsArray = Json.array();
        serviceNode.set("Characteristics", characteristicsArray);
        serviceNode.set("Service", service.getUuid().toString());

        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        // Characteristics

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            // Only characteristic UUIDs are listed; their properties and descriptors are left out.
            characteristicsArray.add(characteristic.getUuid().toString());

        }
        return serviceNode;
    }



    // New services discovered
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // The filter UUIDs are only logged; the discovered services sent to Unity are not filtered
        // by them.
        for(UUID uuid : connectionState.getUUIDList())
        {
            androidBluetoothLog("Looking for uuid:" + uuid.toString());
        }

        androidBluetoothLog("onServicesDiscovered");
        // A failed discovery sends nothing to Unity.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            androidBluetoothLog("Services Discovered Succesfully");

            List<BluetoothGattService> gattServices = gatt.getServices();

            if(gattServices != null)
            {
                String servicepack = BuildServicesString(gatt.getDevice().getAddress(), gattServices);
                logFormat("BluetoothGattCallbackImpl.onServicesDiscovered: servicepack [%s]", servicepack);
                UnitySend("OnBtleServicesDiscovered", servicepack);
                // An empty service list is still sent to Unity before the disconnect, so Unity
                // first receives an empty Services array.
                if(!(gattServices.toArray().length > 0))
                {
                    androidBluetoothLog("Didn't discover any services! " + status);
                    // Might as well disconnect...
                    gatt.disconnect();
                }

            }


        }
    }



    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
        androidBluetoothLog("onCharacteristicRead");
        if (status == BluetoothGatt.GATT_SUCCESS) {

            byte[] data = characteristic.getValue();

            if (data != null) {
                String deviceAddress = gatt.getDevice().getAddress();
                // Base64.DEFAULT adds line breaks, including one at the end, so the last '~' field
                // of the message ends in a newline.
                String value = Base64.encodeToString(data, Base64.DEFAULT);
                // Message form is address~characteristicUUID~base64value.
                UnitySend("DidUpdateValueForCharacteristic", deviceAddress + "~" + characteristic.getUuid() + "~" + value);
            }

        }
    }

    // New data notification
    @Override
    public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications carry no status, so any non-null value is forwarded in exactly the same
        // message as a read, and Unity cannot tell the two apart.
        byte[] data = characteristic.getValue();

        if (data != null) {
            String deviceAddress = gatt.getDevice().getAddress();
            String value = Base64.encodeToString(data, Base64.DEFAULT);
            UnitySend("DidUpdateValueForCharacteristic", deviceAddress + "~" + characteristic.getUuid() + "~" + value);
        }
    }



    @Override
    public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Success sends two messages, OnWrittenSuccess with true and then
            // DidWriteCharacteristic with the UUID. Failure sends only WE followed by the status,
            // for example WE5 for status 5.
            UnitySend(true);
            UnitySend("DidWriteCharacteristic", characteristic.getUuid() + "");
        }
        else {
            UnitySend("Error", "WE" + status);
        }
    }

    @Override
    public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        androidBluetoothLog("onDescriptorWrite");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            androidBluetoothLog("onDescriptorWrite Success");
            // Each getter in the chain is checked, and a missing descriptor, characteristic or
            // UUID reports DE1 instead of success.
            if (descriptor != null && descriptor.getCharacteristic() != null && descriptor.getCharacteristic().getUuid() != null) {
                UnitySend(true);
                UnitySend("DidUpdateNotificationStateForCharacteristic", gatt.getDevice().getAddress() + "~" + descriptor.getCharacteristic().getUuid());
            }
            else {
                UnitySend("Error", "DE1");
            }
        }
        else {
            UnitySend("Error", "DE" + status);
        }
    }



    /**
     * Each call uses one unit of the shared retry budget. While budget remains, it refreshes the
     * cache and waits 500 ms. It then rediscovers services if the manager reports the device
     * connected, or starts a reconnect otherwise. Only if connect cannot start does it send the
     * error and release the gatt. Once the budget is spent, it sends the error, closes the gatt
     * and replays a clean disconnect.
     */
    private void RetryOrError(String errorCode, BluetoothGatt gatt){
        printDebugInfo(gatt);
        if(retries++ < MAX_RETRIES)
        {
            // The refresh result does not change which path is taken next.
            refreshDeviceCache(gatt);
            wait_ms(500);
            BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            androidBluetoothLog("Status: " + getConnectionStatus(manager, gatt.getDevice()));

            // This local int hides the connectionState field for the rest of the block.
            int connectionState = manager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);

            if(connectionState == BluetoothProfile.STATE_CONNECTED)
            {
                androidBluetoothLog("Apparently we are connected, so let's try searching for services.");
                gatt.discoverServices();
                return;
            }
            else
            {
                // connect() only starts the reconnect; its outcome arrives in onConnectionStateChange.
                // If it cannot start, the error is sent and the gatt is released.
                boolean success = gatt.connect();

                if(success)
                {
                    androidBluetoothLog("Apparently reconnect is happy");
                    return;
                }
            }
            androidBluetoothLog("Could not restart connection after retry :(");
            UnitySend("Error", errorCode);
            gatt.disconnect();
            gatt.close();

            return;
        }

        UnitySend("Error", errorCode);
        gatt.close();
        // Goes through the normal handler so Unity also receives DisconnectedPeripheral after the
        // error.
        onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);

    }


}
