/*
 * Static helpers shared by the receiver and the GATT callback. They send messages to the Unity
 * object BluetoothLEReceiver, write version-tagged logs that can be switched off, build
 * device-discovered messages, and wrap a few GATT calls. Every discovery report stores the device
 * through the connection state's addDevice before sending DiscoveredPeripheral, with fields joined
 * by '~' and binary data Base64 encoded. RetrieveServicesForNextDevice takes one queued device per
 * call, so the queue moves only as ACTION_UUID broadcasts or other callers call it again.
 */
package com.velrevan.unityandroidbluetoothlelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public class Helpers {

    public static final String TAG = "UnityBluetoothLE";
    /**
     * Added to the tag, so log lines appear under UnityBluetoothLE_134.
     */
    public static final String VERSION = "134";

    /**
     * Checked only by the two log methods; enableLogging always writes its own line.
     */
    private static boolean enable_log = true;


    public static void enableLogging(boolean set) { Log.i(TAG,"Logging enabled? " + set);enable_log = set; }

    //Unity helpers
    public static Context getContext() {
        return UnityPlayer.currentActivity.getApplicationContext();
    }
    public static BluetoothManager getBluetoothManager() {
        Context currentUnityContext = Helpers.getContext();
        return (BluetoothManager) currentUnityContext.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static void UnitySend(boolean param) {
        UnityPlayer.UnitySendMessage("BluetoothLEReceiver", "OnWrittenSuccess",param?"true":"false");
    }
    public static void UnitySend(String methodName, String param) {
        UnityPlayer.UnitySendMessage("BluetoothLEReceiver", methodName,param);
    }
    public static void UnitySend(byte[] buf, int bytesRead) {
        // Unlike the other overloads, this targets BluetoothLEReceiverUnity. Only the first
        // bytesRead bytes are encoded, so an 8192-byte buffer holding 20 read bytes sends just
        // those 20.
        UnityPlayer.UnitySendMessage("BluetoothLEReceiverUnity", "OnBluetoothData", Base64.encodeToString(Arrays.copyOfRange(buf, 0, bytesRead), Base64.DEFAULT));

    }

    public static UUID getFullBluetoothLEUUID(String shortUUID)
    {
        // A four-character short form is placed inside the Bluetooth base UUID, so "ABCD" becomes
        // 0000ABCD-0000-1000-8000-00805F9B34FB. Any other length must already be a full UUID
        // string, or fromString throws IllegalArgumentException.
        if (shortUUID.length() == 4)
            return UUID.fromString("0000" + shortUUID + "-0000-1000-8000-00805F9B34FB");
        else
            return UUID.fromString(shortUUID);
    }

    //Logs
    public static void androidBluetoothLog(String s) {

        if(!enable_log) return;

        Log.i(TAG + "_" + VERSION, s);
    }

    public static void logFormat(String format, Object... args) {

        if(!enable_log) return;

        Log.i(TAG + "_" + VERSION, String.format(format, args));
    }


    public static void sendDiscoveredDevice(ScanResult result, BluetoothConnectionState connectionState) {
        // Splits the scan result into device, RSSI and raw advertising bytes and hands them to the
        // main overload.
        sendDiscoveredDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes(), connectionState);
    }

    public static boolean refreshDeviceCache(BluetoothGatt gatt){
            /*
             * There is a refresh() method in BluetoothGatt class but for now it's hidden. We will call it using reflections.
             */
        androidBluetoothLog("Totes gonna refresh");
        try {
            // A missing method surfaces as NoSuchMethodException, which is caught below and
            // returns false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
            androidBluetoothLog("Refresh was not found.");
            return false;
        }
        catch (Exception e) {
            androidBluetoothLog("An exception occured while refreshing device");
            return false;
        }
    }

    public static void wait_ms(int i) {
        try {
            // An interrupt cuts the wait short and is only printed, and the caller carries on.
            Thread.sleep(i);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for classic discovery. A null name is sent as No Name, giving address~No Name.
     */
    public static void SendDiscoveredDevice(BluetoothDevice device, BluetoothConnectionState connectionState) {
        String deviceName = "No Name";

        if(device.getName() != null)
            deviceName = device.getName();

        connectionState.addDevice(device.getAddress(), device);
        UnitySend("DiscoveredPeripheral", device.getAddress() + "~" + deviceName);
    }

    public static void sendDiscoveredDevice(BluetoothDevice device, String deviceUUID, BluetoothConnectionState connectionState)
    {
        String deviceName = "No Name";

        if(device.getName() != null)
            deviceName = device.getName();

        connectionState.addDevice(device.getAddress(), device);
        // Adds the matched filter UUID as a third '~' field.
        UnitySend("DiscoveredPeripheral", device.getAddress() + "~" + deviceName + "~" + deviceUUID);
    }

    public static void sendDiscoveredDevice(BluetoothDevice device, int rssi, byte[] scanRecord, BluetoothConnectionState connectionState) {

        // Here a null name is only logged, and string concatenation then sends it as the text
        // null.
        if(device.getName() == null)
        {
            androidBluetoothLog("Device name was null.");
        }
            String deviceName = device.getName();
        connectionState.addDevice(device.getAddress(), device);

        if(connectionState.getShouldGetManufacturerData())
        {
            byte[] manufacturerSpecificData = null;
            if(scanRecord != null)
            {
                AdRecordList advertisementData = new AdRecordList();
                advertisementData.parseScanRecord(scanRecord);

                // Manufacturer specific data (type 0xFF, stored as a signed byte)
                AdRecord manufacturingData = advertisementData.getRecord(-1);

                if(manufacturingData != null)
                    manufacturerSpecificData = manufacturingData.Data;
            }

            // With the option on, the long form is sent if either the data or the RSSI is present.
            // A missing record with nonzero RSSI sends a single zero byte, which encodes as AA==.
            // The short form goes out only when both are absent.
            if(manufacturerSpecificData != null || rssi !=0 )
            {
                if(manufacturerSpecificData == null)
                    manufacturerSpecificData = new byte[]{0};

                UnitySend("DiscoveredPeripheral", device.getAddress() + "~" + deviceName+"~"+rssi+"~"+Base64.encodeToString(manufacturerSpecificData, Base64.DEFAULT));

            }
            else
            {
                UnitySend("DiscoveredPeripheral", device.getAddress() + "~" + deviceName);
            }

        }
        else
        {
            // With the option off, the long form is sent only when a manufacturer record exists,
            // even if an RSSI is known.
            if(scanRecord != null)
            {
                AdRecordList advertisementData = new AdRecordList();
                advertisementData.parseScanRecord(scanRecord);

                AdRecord manufacturingData = advertisementData.getRecord(-1);

                if(manufacturingData != null)
                    UnitySend("DiscoveredPeripheral", device.getAddress() + "~" + deviceName+"~"+rssi+"~"+Base64.encodeToString(manufacturingData.Data, Base64.DEFAULT));
                else
                    UnitySend("DiscoveredPeripheral", device.getAddress() + "~" + deviceName);
            }
            else
            {
                UnitySend("DiscoveredPeripheral", device.getAddress() + "~" + deviceName);
            }
        }
    }

    public static void printDebugInfo(BluetoothGatt gatt)
    {
        // Aight peeps, let's do some info dumpin

        androidBluetoothLog("Bluetooth LE Debug Info");
        androidBluetoothLog("Address:" + gatt.getDevice().getAddress());
        androidBluetoothLog("Name:" + gatt.getDevice().getName());
        androidBluetoothLog("Type:" + gatt.getDevice().getType());
        androidBluetoothLog("Bond State:" + gatt.getDevice().getBondState());

        // The null check lets devices with no known service UUIDs skip the loop.
        if(gatt.getDevice().getUuids() != null)
            for (int i = 0; i < gatt.getDevice().getUuids().length; i++) {
                androidBluetoothLog("Service uuid: " + gatt.getDevice().getUuids()[i]);
            }

    }

    public static void RetrieveServicesForNextDevice(BluetoothConnectionState connectionState)
    {
        if(!BluetoothConnectionState.devicesLeftToCheck.isEmpty())
        {
            BluetoothDevice device = BluetoothConnectionState.devicesLeftToCheck.remove(0);

            // LE devices get no SDP fetch. They are reported at once with RSSI 0 and no scan
            // record, so the short form is sent whichever way the option is set.
            if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
            {

                androidBluetoothLog("Discovering LE services");

                sendDiscoveredDevice(device, 0, null, connectionState);
                // Nothing in this branch calls back here, so the queue advances only when some
                // caller calls this method again.
                return;
            }
            else
            {
                androidBluetoothLog("Discovering Classic services");

                // The answer arrives asynchronously as an ACTION_UUID broadcast, whose handler
                // calls this method again for the next device.
                device.fetchUuidsWithSdp();

                return;
            }
        }

    }

    /**
     * Turns the GATT profile state into a word for logs; any unknown value keeps its number in the
     * text.
     */
    public static String getConnectionStatus(BluetoothManager manager, BluetoothDevice device)
    {
        int status = manager.getConnectionState(device, BluetoothProfile.GATT);

        switch(status){
            case BluetoothProfile.STATE_CONNECTED: return "Connected";
            case BluetoothProfile.STATE_CONNECTING: return "Connecting";
            case BluetoothProfile.STATE_DISCONNECTED: return "Disconnected";
            case BluetoothProfile.STATE_DISCONNECTING: return "Disconnecting";
            default: return "Unknown state:" + status;
        }
    }
}
