/*
 * Adapts the Android GATT callback. Most events are forwarded unchanged to a
 * BluetoothGattInterface, while characteristic notifications are fed into an IChunkedReceiveBuffer
 * and surfaced through onFrame once a message is complete. Connection state changes also build a
 * ConnectToDiveComputerResult, published once under connectResultLock. Another thread can block in
 * awaitConnectResult until the platform reports connected or disconnected, or a timeout passes.
 * The static SawPairingRequest flag of BluetoothConnectionReceiver is read to recognise a
 * cancelled pairing, and is cleared after each connect or disconnect.
 */
package sri.device.communication.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import sri.device.communication.DataLinks.DataLinkReadResult;
import sri.device.communication.Logger;
import sri.device.communication.ProtocolChunking.IChunkedReceiveBuffer;
import sri.device.communication.transmitter.BluetoothConnectionReceiver;

public class BluetoothGattPassthrough extends BluetoothGattCallback {
    /**
     * Receives every forwarded callback; the constructor stores it and nothing reassigns it.
     */
    BluetoothGattInterface m_passthrough;
    /**
     * Volatile so that a buffer set by setReceiveBuffer on another thread is seen by the callback
     * thread.
     */
    volatile IChunkedReceiveBuffer buffer; // may be any class implementing IChunkedReceiveBuffer

    // first published connect result, guarded by connectResultLock
    private final Object connectResultLock = new Object();
    /**
     * Stays null until the first CONNECTED or DISCONNECTED event. Later events never replace it
     * and no method resets it, so each instance yields one result.
     */
    private ConnectToDiveComputerResult connectResult;
    
    public  BluetoothGattPassthrough(BluetoothGattInterface gattInterface, IChunkedReceiveBuffer buffer) {
        m_passthrough = gattInterface;
        this.buffer = buffer;
    }
    
    /**
     * Takes effect at the next notification; bytes already held by the previous buffer are not
     * carried over.
     */
    public  void setReceiveBuffer(IChunkedReceiveBuffer buffer) { 
        this.buffer = buffer;
    }

    /**
     * Blocks until a connect result is published or timeoutMs elapses. A timeout or an interrupt
     * returns a failure with code ERROR_DEVICE_NOT_AVAILABLE.
     */
    public ConnectToDiveComputerResult awaitConnectResult(String bluetoothAddress, int connectionProtocol, long timeoutMs) {
        // An absolute deadline lets repeated waits share one budget. For example, with a 5000 ms
        // timeout, a wakeup after 1200 ms leads to a further wait of only 3800 ms.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (connectResultLock) {
            while(true) {
                // Checked before the deadline, so a result that is already published is returned
                // even when timeoutMs is zero or negative.
                if (connectResult != null) {
                    return connectResult;
                }

                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    // Timeout results carry the caller's address and protocol, unlike state-change
                    // results, which leave ConnectionProtocol at its default.
                    ConnectToDiveComputerResult _connectResult = new ConnectToDiveComputerResult();
                    _connectResult.Success = false;
                    _connectResult.ErrorCode = DeviceConnector.ERROR_DEVICE_NOT_AVAILABLE;
                    _connectResult.ErrorMessage = "BTLE connect timed out";
                    _connectResult.BluetoothAddress = bluetoothAddress;
                    // Connection type LE is used for every result built in this class.
                    _connectResult.BluetoothConnectionType = BluetoothDevice.DEVICE_TYPE_LE;
                    _connectResult.ConnectionProtocol = connectionProtocol;
                    return _connectResult;
                }

                try {
                    // wait releases the lock, which lets onConnectionStateChange enter its
                    // synchronized block and notify. The loop re-checks because a wakeup alone
                    // proves nothing.
                    connectResultLock.wait(remaining);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // the caller can still see it.
                    Thread.currentThread().interrupt();

                    ConnectToDiveComputerResult _connectResult = new ConnectToDiveComputerResult();
                    _connectResult.Success = false;
                    _connectResult.ErrorCode = DeviceConnector.ERROR_DEVICE_NOT_AVAILABLE;
                    _connectResult.ErrorMessage = "BTLE connect interrupted";
                    _connectResult.BluetoothAddress = bluetoothAddress;
                    _connectResult.BluetoothConnectionType = BluetoothDevice.DEVICE_TYPE_LE;
                    _connectResult.ConnectionProtocol = connectionProtocol;
                    return _connectResult;
                }
            }
        }
    }
    

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        m_passthrough.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        m_passthrough.onPhyRead(gatt, txPhy, rxPhy, status);
    }
    
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Closing happens before forwarding, so on a disconnect the implementer receives an
        // already-closed gatt.
        if (newState == BluetoothProfile.STATE_DISCONNECTED)
            gatt.close();

        // GATT_SUCCESS on a disconnect is often just "clean teardown".
        // Treat it as a "pairing cancelled" when a pairing request was seen and bonding did not complete.
        int mappedStatus = status;

        // Example: a pairing request was seen, the link drops with GATT_SUCCESS, and the bond
        // state is BOND_NONE, so the status becomes ERROR_PAIRING_CANCELLED. If the device is
        // bonded or the status is non-zero, the platform value is kept.
        boolean pairingFailed =
                BluetoothConnectionReceiver.SawPairingRequest &&
                        status == BluetoothGatt.GATT_SUCCESS &&
                        newState == BluetoothProfile.STATE_DISCONNECTED &&
                        gatt != null &&
                        gatt.getDevice() != null &&
                        gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE;

        if (pairingFailed) {
            mappedStatus = DeviceConnector.ERROR_PAIRING_CANCELLED;
            Logger.info("BTLEConnect", "Pairing cancelled/failed before connect (mapped to ERROR_PAIRING_CANCELLED)");
            // Clearing the flag here stops a later disconnect from being mapped to a pairing
            // failure again.
            BluetoothConnectionReceiver.SawPairingRequest = false;
        }

        // Forwarded before the result is published, so the implementer's handler returns before
        // awaitConnectResult wakes.
        m_passthrough.onConnectionStateChange(gatt, mappedStatus, newState);

        // Build a result on either:
        // - CONNECTED
        // - DISCONNECTED
        //
        // A DISCONNECTED result is a failure: the detected pairing failure or the platform status.
        if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean connected = (newState == BluetoothProfile.STATE_CONNECTED);

            // ConnectionProtocol is not set on this result and stays at its default.
            ConnectToDiveComputerResult _connectResult = new ConnectToDiveComputerResult();
            // Example: a disconnect with GATT_SUCCESS and no detected pairing failure gives
            // Success false, ErrorCode 0 and the message "BTLE connection failed".
            _connectResult.Success = connected;

            // On failure, preserve the real platform status unless we positively
            // detected the "pairing cancelled/failed before connect" case.
            _connectResult.ErrorCode = _connectResult.Success
                    ? 0
                    : (pairingFailed
                        ? DeviceConnector.ERROR_PAIRING_CANCELLED
                        : status);

            _connectResult.ErrorMessage = _connectResult.Success
                    ? ""
                    : (pairingFailed
                        ? "Pairing cancelled/failed by OS"
                        : "BTLE connection failed");
            _connectResult.BluetoothConnectionType = BluetoothDevice.DEVICE_TYPE_LE;
            // Falls back to an empty string when gatt or its device is null.
            _connectResult.BluetoothAddress = (gatt != null && gatt.getDevice() != null)
                    ? gatt.getDevice().getAddress()
                    : "";

            synchronized (connectResultLock) {
                // Only the first result is kept; notifyAll wakes every thread waiting in
                // awaitConnectResult.
                if (connectResult == null) {
                    connectResult = _connectResult;
                    connectResultLock.notifyAll();
                }
            }
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_CONNECTED) {
            // Cleared on every connect or disconnect, so a pairing request counts only toward the
            // attempt in which it was seen.
            BluetoothConnectionReceiver.SawPairingRequest = false;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        m_passthrough.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        m_passthrough.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        Logger.spam("BTLEConnect", "onCharacteristicWrite status:" + status + " char: " + characteristic.getUuid() );
        m_passthrough.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Logger.spam("BTLEConnect", "onCharacteristicChanged");
        
        // buffer must be non-null by the time notifications arrive. Each value is passed whole,
        // with offset 0. Read once, so a buffer swapped meanwhile by setReceiveBuffer is not mixed in.
        IChunkedReceiveBuffer buffer = this.buffer;
        buffer.OnData(characteristic.getValue(), 0);
        if (buffer.getComplete()) {
            DataLinkReadResult result = new DataLinkReadResult();
            result.Success = true;
            // Data is read before Reset, because after Reset getComplete is false and getData
            // returns an empty array.
            result.Data = buffer.getData();
            // Reset comes before onFrame, so the buffer is already empty for the next notification
            // even if the implementer's handler throws.
            buffer.Reset(); 
            // forward the reassembled frame
            m_passthrough.onFrame(characteristic.getUuid().toString(), result);
            Logger.debug("BTLEConnect", "OnBlock buffer read is complete");
        }
    }

    @Override
    public void onDescriptorRead(android.bluetooth.BluetoothGatt gatt,
                                 android.bluetooth.BluetoothGattDescriptor descriptor,
                                 int status) {
        m_passthrough.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(android.bluetooth.BluetoothGatt gatt,
                                  android.bluetooth.BluetoothGattDescriptor descriptor,
                                  int status) {
       m_passthrough.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(android.bluetooth.BluetoothGatt gatt, int status) {
       m_passthrough.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(android.bluetooth.BluetoothGatt gatt, int rssi, int status) {
       m_passthrough.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(android.bluetooth.BluetoothGatt gatt, int mtu, int status) {
        m_passthrough.onMtuChanged(gatt, mtu, status);
    }



    
    /**
     * Maps the three bond states to names; any other value gives "Unknown".
     */
    public String bondStateName(int s) {
        switch (s) {
            case BluetoothDevice.BOND_NONE: return "None";
            case BluetoothDevice.BOND_BONDING: return "Bonding";
            case BluetoothDevice.BOND_BONDED: return "Bonded";
            default: return "Unknown";
        }
    }

    public String gattStatusName(int s) {
        switch (s) {
            case BluetoothGatt.GATT_SUCCESS: return "Success";
            // Only GATT_FAILURE gets a name; other non-zero statuses print as numbers.
            case BluetoothGatt.GATT_FAILURE: return "Failure";
            default: return "" + s;
        }
    }

    /**
     * Maps the four profile connection states to names; any other value is printed as its number.
     */
    public String gattConnectionStateName(int s) {
        switch (s) {
            case BluetoothProfile.STATE_DISCONNECTED: return "Disconnected";
            case BluetoothProfile.STATE_CONNECTING: return "Connecting";
            case BluetoothProfile.STATE_CONNECTED: return "Connected";
            case BluetoothProfile.STATE_DISCONNECTING: return "Disconnecting";
            default: return "" + s;
        }
    }


}
