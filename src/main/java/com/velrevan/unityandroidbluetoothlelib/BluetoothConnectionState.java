/*
 * Holds the scan filter UUIDs, the discovered and connected device maps keyed by address, the
 * queue of devices awaiting a service fetch, and the manufacturer-data option. Every field is
 * static, so all instances read and write the same data. Constructing any instance wipes the
 * UUIDs, both maps and the option back to true, but leaves the queue untouched.
 */
package com.velrevan.unityandroidbluetoothlelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothConnectionState {

    private static ArrayList<UUID> uuidList = new ArrayList<UUID>();
    private static Map<String, BluetoothDevice> deviceMap = new HashMap<String, BluetoothDevice>();
    private static Map<String, BluetoothGatt> deviceGattMap = new HashMap<String, BluetoothGatt>();
    public static ArrayList<BluetoothDevice> devicesLeftToCheck = new ArrayList<BluetoothDevice>();
    private static boolean getManufacturerData = true;

    /**
     * A second instance created later throws away the UUIDs, devices and gatts that the first one
     * gathered.
     */
    public BluetoothConnectionState()
    {
        uuidList = new ArrayList<UUID>();
        deviceMap = new HashMap<String, BluetoothDevice>();
        deviceGattMap = new HashMap<String, BluetoothGatt>();
        getManufacturerData = true;
    }


    //Scanning/discovered devices
    public ArrayList<UUID> getUUIDList()
    {
        // Returns the live list, so anything added through it changes the filter for every caller,
        // while clearUUIDs swaps in a new list and leaves an earlier reference pointing at the old
        // one.
        return BluetoothConnectionState.uuidList;
    }
    public void addUUID(UUID uuid){
        BluetoothConnectionState.uuidList.add(uuid);
    }
    public void clearUUIDs() {
        BluetoothConnectionState.uuidList = new ArrayList<UUID>();
    }

    public Map<String, BluetoothDevice> getDeviceMap()
    {
        return BluetoothConnectionState.deviceMap;
    }
    public void addDevice(String address, BluetoothDevice device){
        // A device seen again under the same address replaces the earlier entry.
        BluetoothConnectionState.deviceMap.put(address, device);
    }
    public void clearDeviceMap()
    {
        BluetoothConnectionState.deviceMap = new HashMap<String, BluetoothDevice>();
    }

    //Connected Devices
    public Map<String, BluetoothGatt> getDeviceGattMap()
    {
        return BluetoothConnectionState.deviceGattMap;
    }
    public void addDeviceGatt(String address, BluetoothGatt gatt){
        // Filled by the GATT callback after a successful connect, one gatt per address.
        BluetoothConnectionState.deviceGattMap.put(address, gatt);
    }
    public void clearDeviceGattMap()
    {
        BluetoothConnectionState.deviceGattMap = new HashMap<String, BluetoothGatt>();
    }

    // Options
    public boolean getShouldGetManufacturerData() { return BluetoothConnectionState.getManufacturerData; }
    /**
     * Read by sendDiscoveredDevice to choose between the RSSI-first and record-first message
     * rules.
     */
    public void setShouldGetManufacturerData(boolean value) { BluetoothConnectionState.getManufacturerData = value; }

}
