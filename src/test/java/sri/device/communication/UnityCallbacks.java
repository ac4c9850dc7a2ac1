/*
 * Implements the four callback interfaces in one recorder, so a test can pass a single object as
 * scan, broadcast, transmitter and GATT listener. Afterwards the test compares what happened as
 * plain lists. Most calls become one space-joined line in calls. Log messages go to logs instead,
 * devices are also kept in devices, and frames also keep their bytes in frames. The lists only
 * grow; tests clear them to ignore earlier calls.
 */
package sri.device.communication;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sri.device.communication.DataLinks.DataLinkReadResult;
import sri.device.communication.connection.BluetoothGattInterface;
import sri.device.communication.discovery.DiscoveredDevice;
import sri.device.communication.discovery.IScanForDevicesCallback;
import sri.device.communication.transmitter.IBroadcastReceiverCallback;
import sri.device.communication.transmitter.ITransmitterStateCallback;
import sri.device.communication.transmitter.TransmitterState;

/** Stands for the objects that the app's Unity scripts hand to the SDK: records each call as a line. */
public class UnityCallbacks implements IScanForDevicesCallback, IBroadcastReceiverCallback,
        ITransmitterStateCallback, BluetoothGattInterface {
    /**
     * Ordered record of callbacks as text lines, such as "onConnectionStateChange 0 2" for status
     * 0 and new state 2.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Each entry is the log type, a space, then the text; logs are kept apart from calls so
     * logging never shifts the order tests compare.
     */
    public final List<String> logs = new ArrayList<>();
    /**
     * Discovered and updated devices in arrival order, both kinds mixed together.
     */
    public final List<DiscoveredDevice> devices = new ArrayList<>();
    /**
     * Bytes of each delivered frame, in the same order as the onFrame lines in calls.
     */
    public final List<byte[]> frames = new ArrayList<>();

    /**
     * Joins parts with single spaces using each part's string form, so a null part prints as null.
     */
    private void call(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            // No space goes before a part while the builder is still empty, so if the first part
            // prints as empty text, the next part also gets no leading space.
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        calls.add(line.toString());
    }

    @Override public void OnScanFinished() { call("OnScanFinished"); }
    /**
     * Both device callbacks add to devices, so its size counts discoveries and updates together.
     */
    @Override public void OnDeviceDiscovered(DiscoveredDevice device) { devices.add(device); call("OnDeviceDiscovered", device); }
    @Override public void OnDeviceUpdated(DiscoveredDevice device) { devices.add(device); call("OnDeviceUpdated", device); }

    @Override public void onConnect(String deviceAddress) { call("onConnect", deviceAddress); }
    @Override public void onDisconnect(String deviceAddress) { call("onDisconnect", deviceAddress); }
    @Override public void onPairingRequest(String deviceAddress, int variant, String pin) { call("onPairingRequest", deviceAddress, variant, pin); }
    @Override public void onLog(String log, int logType) { logs.add(logType + " " + log); }
    @Override public void onStateChange(String deviceAddress, String stateString) { call("onStateChange", deviceAddress, stateString); }

    /**
     * Records the transmitter type and then the status of the reported state.
     */
    @Override public void OnStateChanged(TransmitterState state) { call("OnStateChanged", state.TransmitterType, state.TransmitterStatus); }

    /**
     * Reads keep only their status, not the value read.
     */
    @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { call("onCharacteristicRead", status); }
    /**
     * Records the value the characteristic now holds, for example [3, 0, 1, 2], so tests see what
     * was written rather than the status.
     */
    @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { call("onCharacteristicWrite", Arrays.toString(characteristic.getValue())); }
    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) { call("onServicesDiscovered", status); }
    @Override public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { call("onDescriptorRead", status); }
    /**
     * Records the descriptor's value, so a notification subscription shows as
     * ENABLE_NOTIFICATION_VALUE.
     */
    @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { call("onDescriptorWrite", Arrays.toString(descriptor.getValue())); }
    /**
     * Status, then new state: "0 2" is a successful connect and "0 0" a disconnect.
     */
    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) { call("onConnectionStateChange", status, newState); }
    /**
     * Notifications are noted without their value; the bytes reach tests through onFrame.
     */
    @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { call("onCharacteristicChanged"); }
    @Override public void onReliableWriteCompleted(BluetoothGatt gatt, int status) { call("onReliableWriteCompleted", status); }
    @Override public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) { call("onReadRemoteRssi", rssi); }
    @Override public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) { call("onPhyUpdate", txPhy, rxPhy); }
    @Override public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) { call("onPhyRead", txPhy, rxPhy); }
    @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) { call("onMtuChanged", mtu); }
    /**
     * Stores the frame's bytes and records the UUID of the characteristic it came from.
     */
    @Override public void onFrame(String characteristicUuid, DataLinkReadResult frame) { frames.add(frame.Data); call("onFrame", characteristicUuid); }
}
