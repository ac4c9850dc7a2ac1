/*
 * Manages Bluetooth links to remote devices by address string over two transports: RFCOMM sockets
 * for classic devices and GATT connections for LE devices, with the LE connect routing classic and
 * dual-mode devices to the classic path. Open connections live in two static maps shared by every
 * instance: GATT objects under dictionaryMutex and classic socket contexts under contextsMutex.
 * Each connect method first tears down any existing entry for the address and then stores the new
 * one, and each disconnect method removes it. Later calls look the address up again: GATT calls
 * subscribe, write, read cached values, discover services and tune MTU or priority, mostly
 * returning at once while the stack answers through the callback given at connect time. Classic
 * reads and writes open and cache the socket streams in the context and report most failures as
 * result objects carrying numeric error codes.
 */
package com.belbemex.swc.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belbemex.swc.Logger;
import com.belbemex.swc.datalink.DataLinkReadResult;
import com.belbemex.swc.datalink.DataLinkSendResult;
import com.belbemex.swc.transmitter.BluetoothConnectionReceiver;
import com.belbemex.swc.transmitter.IBroadcastReceiverCallback;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Instances keep their own adapter, context and read buffers, but the connection maps are static,
 * so a connection opened through one instance can be used or closed through any other.
 */
public class DeviceConnector {
    /**
     * ERROR_DEVICE_NULL is returned both when no device object is obtained on connect and when a
     * disconnect names an address with no stored connection.
     */
    public static final int ERROR_DEVICE_NULL = 0xA001;
    public static final int ERROR_CONNECTION_TYPE_UNKNOWN = 0xA002;
    public static final int ERROR_BT_CLASSIC_SOCKET_EXCEPTION = 0xA003;
    public static final int ERROR_WRONG_CONNECTION_TYPE_1 = 0xA004;
    public static final int ERROR_WRONG_CONNECTION_TYPE_2 = 0xA005;
    public static final int ERROR_DEVICE_NOT_AVAILABLE = 0xA006;

    private final String LOGTAG = "SWC_BTDC";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private Context mContext;

    /**
     * This constructor creates no broadcast receiver, so bluetoothConnectionReceiver stays null
     * for instances built this way.
     */
    public DeviceConnector(Context context) {
        mContext = context;
        mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter =  mBluetoothManager.getAdapter();
    }

    /**
     * Static locks, matching the static maps, so one lock per map covers all instances; Hashtable
     * locks single calls itself, and these guard the check-then-act sequences.
     */
    private static final Object dictionaryMutex = new Object();
    private static final Object contextsMutex = new Object();

    /**
     * Keys are the address strings as passed to the connect methods; an entry exists from a
     * successful connect until the matching disconnect removes it.
     */
    static Hashtable<String, BluetoothGatt> gattDictionary = new Hashtable<>();
    static Hashtable<String, BluetoothConnectionContext> bluetoothConnectionContexts = new Hashtable<>();

    /**
     * Set only by the constructor that takes a callback.
     */
    BluetoothConnectionReceiver bluetoothConnectionReceiver;

    /**
     * Connects to the BluetoothAdapter using a subscriber implementation
     *
     * @param broadcastReceiverCallback - callback object for Bluetooth connection broadcasts
     */
    public DeviceConnector(IBroadcastReceiverCallback broadcastReceiverCallback) {
        // Takes the application context of the current Unity activity, so
        // UnityPlayer.currentActivity must already be set when this constructor runs.
        mContext = UnityPlayer.currentActivity.getApplicationContext();
        mBluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter =  mBluetoothManager.getAdapter();
        // One receiver per instance forwards Bluetooth connection broadcasts to the given
        // callback.
        this.bluetoothConnectionReceiver = new BluetoothConnectionReceiver(mContext, broadcastReceiverCallback);
    }

    /**
     * Sets the logging level
     * @param level
     *      Integer represents a log level
     */
    public void SetLogLevel(int level){
        Logger.setLogLevel(level);
    }

    /**
     * Holds dictionaryMutex for the whole teardown, so no other lookup of this address can
     * interleave with it; an unknown address returns a failed result without touching any gatt.
     */
    public DisconnectFromDiveComputerResult DisconnectFromLeDevice(String address) {
        synchronized (dictionaryMutex) {
            if (!gattDictionary.containsKey(address)) {
                DisconnectFromDiveComputerResult res = new DisconnectFromDiveComputerResult();
                res.ErrorCode = ERROR_DEVICE_NULL;
                res.ErrorMessage = "Not connected to that device";
                res.Success = false;
                return res;
            }

            BluetoothGatt gatt = gattDictionary.get(address);
            // Notifications are turned off locally for every characteristic of every discovered
            // service, and the notification descriptor value is set to the disable value where one
            // exists.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    gatt.setCharacteristicNotification(characteristic, false);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                }
            }
            // The entry is removed before the gatt is shut down, so any lookup made after this
            // point misses the address instead of getting a closing object.
            gattDictionary.remove(address);

            // disconnect comes before close; after close the gatt object is released and must not
            // be used again, which is why it is no longer in the map.
            gatt.disconnect();
            gatt.close();

            DisconnectFromDiveComputerResult result = new DisconnectFromDiveComputerResult();
            result.Success = true;
            return result;
        }
    }

    /**
     * Three outcomes: unknown address fails, a context without socket is just dropped, and
     * otherwise the socket is closed; in every path that finds the address, the entry is removed.
     */
    public DisconnectFromDiveComputerResult DisconnectFromClassicDevice(String address){
        synchronized (contextsMutex){
            if (!bluetoothConnectionContexts.containsKey(address)) {
                DisconnectFromDiveComputerResult res = new DisconnectFromDiveComputerResult();
                res.ErrorCode = ERROR_DEVICE_NULL;
                res.ErrorMessage = "Not connected to that device";
                res.Success = false;
                return res;
            }
            else
            {
                BluetoothConnectionContext btContext = bluetoothConnectionContexts.get(address);
                if(btContext.BluetoothSocket == null){
                    bluetoothConnectionContexts.remove(address);
                    DisconnectFromDiveComputerResult result = new DisconnectFromDiveComputerResult();
                    result.Success = true;
                    return result;
                }
                else
                {

                    try {
                        btContext.BluetoothSocket.close();
                    }
                    catch (IOException e){
                        e.printStackTrace();
                        // The entry is removed even though closing failed, so a broken context
                        // never lingers in the map and a reconnect starts fresh.
                        bluetoothConnectionContexts.remove(address);
                        DisconnectFromDiveComputerResult result = new DisconnectFromDiveComputerResult();
                        result.ErrorCode = ERROR_BT_CLASSIC_SOCKET_EXCEPTION;
                        result.ErrorMessage = "Socket exception while disconnecting";
                        result.Success = false;
                        return result;
                    }

                    bluetoothConnectionContexts.remove(address);
                    DisconnectFromDiveComputerResult result = new DisconnectFromDiveComputerResult();
                    result.Success = true;
                    return result;
                }
            }

        }
    }

    /**
     * Opens a blocking RFCOMM connection and stores it as a context under the address; the calling
     * thread waits until the socket connects or fails.
     */
    public ConnectToDiveComputerResult ConnectBTClassic(String address){
        Logger.info("BTConnect.ConnectBTClassic", "attempting to connect " + address);
        Logger.info("BTConnect.ConnectBTClassic", "cancelling discovery");
        // Discovery is cancelled first because an ongoing inquiry competes with the connection
        // attempt on the radio.
        bluetoothAdapter.cancelDiscovery();
        Logger.info("BTConnect.ConnectBTClassic", "getremoteDevice");
        // The adapter hands back a device object for the address string; a malformed address makes
        // this call throw rather than return a result.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if(device == null){
            ConnectToDiveComputerResult res = new ConnectToDiveComputerResult();
            res.ErrorCode = ERROR_DEVICE_NULL;
            res.ErrorMessage = "Could not detect device";
            res.Success = false;
            Logger.error("BTConnect.ConnectBTClassic","Unable to getRemoveDevice from bluetoothAdapter " + address);
            return res;
        }

        BluetoothSocket bluetoothSocket = null;

        Logger.info("BTConnect.ConnectBTClassic", "new  ConnectToDiveComputer" );
        ConnectToDiveComputerResult result = new ConnectToDiveComputerResult();

        Logger.info("BTConnect.ConnectBTClassic", "Bluetooth socket" );
        // Serial Port Profile UUID
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        try{
            Logger.info("BTConnect.ConnectBTClassic", "try bluetooth socket" );
            // The insecure variant does not require an authenticated, encrypted link; connect
            // blocks until the link is up or throws IOException, which the catch turns into
            // ERROR_BT_CLASSIC_SOCKET_EXCEPTION.
            bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            bluetoothSocket.connect();
        }
        catch (IOException e){
            Logger.log("BTConnect.ConnectBTClassic","" + e, Logger.Level.ERROR);
            // The socket that failed to connect is released, not left open.
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (IOException closeException) {
                    // ignored, the connect error is reported
                }
            }
            result.ErrorCode = ERROR_BT_CLASSIC_SOCKET_EXCEPTION;
            result.ErrorMessage = "Could not connect to Bluetooth Socket.";
            result.Success = false;
            return result;
        }

        Logger.info("BTConnect.ConnectBTClassic", "new bluetooth connection context" );
        BluetoothConnectionContext btContext = new BluetoothConnectionContext();
        Logger.info("BTConnect.ConnectBTClassic", "set socket" );
        btContext.BluetoothSocket = bluetoothSocket;
        Logger.info("BTConnect.ConnectBTClassic", "set device" );
        btContext.BluetoothDevice = device;
        // A connection already open to this address is closed, not left behind.
        DisconnectFromClassicDevice(address);
        Logger.info("BTConnect.ConnectBTClassic", "synchronize" );
        // The new context is inserted only after the old one was closed and removed, so the
        // address ends up mapped to the freshly connected socket.
        synchronized (contextsMutex)
        {
            bluetoothConnectionContexts.put(address, btContext);
        }
        Logger.info("BTConnect.ConnectBTClassic", "set result address "+address );
        result.BluetoothAddress = address;
        Logger.info("BTConnect.ConnectBTClassic", "set connection type 1" );
        // Results from this path always report DEVICE_TYPE_CLASSIC, even when reached through
        // ConnectBTLE for a dual-mode device.
        result.BluetoothConectionType = BluetoothDevice.DEVICE_TYPE_CLASSIC;
        Logger.info("BTConnect.ConnectBTClassic", "set success true" );
        result.Success = true;
        Logger.info("BTConnect.ConnectBTClassic", "return result " );
        return result;
    }


    /**
     * Starts a GATT connection for LE devices; for classic-capable devices it returns whatever
     * ConnectBTClassic returns, so callers should read the connection type in the result.
     */
    public ConnectToDiveComputerResult ConnectBTLE(String address, BluetoothGattInterface bluetoothGattInterface){
        Log.i(LOGTAG," BT Address:" + address);

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        Log.i(LOGTAG, " BT Type:" + ConnectionType.bluetoothTypeName(device.getType()));
        if(device == null){
            ConnectToDiveComputerResult res = new ConnectToDiveComputerResult();
            res.ErrorCode = ERROR_DEVICE_NULL;
            res.ErrorMessage = "Could not detect device";
            res.Success = false;
            return res;
        }
        // Only DEVICE_TYPE_CLASSIC and DEVICE_TYPE_DUAL are rerouted; a dual-mode device (type 3)
        // goes to RFCOMM, while LE (type 2) and UNKNOWN (type 0) continue to the GATT path below.
        if(device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL){
            Logger.info(LOGTAG, " BT Type:" + ConnectionType.bluetoothTypeName(device.getType()));
            Logger.info(LOGTAG, " Connecting to BT Classic instead of BTLE.");
            return ConnectBTClassic(address);
        }
        // LE
        Log.i(LOGTAG, " BT Type:" + ConnectionType.bluetoothTypeName(device.getType()));

        // The passthrough wraps the caller's interface and is the callback the stack uses for all
        // later events of this gatt: connection state, services, reads, writes and notifications.
        BluetoothGattPassthrough gattPassThrough = new BluetoothGattPassthrough(bluetoothGattInterface);

        BluetoothGatt gatt;
        // From API 23 the transport is forced to LE, so a device that also reports classic support
        // is not reached over BR/EDR; older releases let the stack choose. autoConnect false asks
        // for a direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(mContext, false, gattPassThrough, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(mContext, false, gattPassThrough);
        }

        // A null gatt means the stack refused to start the attempt; no map entry is made in that
        // case.
        if (gatt == null) {
            ConnectToDiveComputerResult res = new ConnectToDiveComputerResult();
            res.ErrorCode = ERROR_DEVICE_NOT_AVAILABLE;
            res.ErrorMessage = "Device is not available/In range";
            res.Success = false;
            return res;
        }
        // A gatt already open to this address is released, not left behind.
        DisconnectFromLeDevice(address);
        // The new gatt is stored only after the previous one for the address was released, so the
        // map never holds two objects for one device.
        synchronized (dictionaryMutex) {
            gattDictionary.put(address, gatt);
        }
        ConnectToDiveComputerResult result = new ConnectToDiveComputerResult();
        result.BluetoothAddress = address;
        result.BluetoothConectionType = BluetoothDevice.DEVICE_TYPE_LE;
        // connectGatt returns before the link is established, so Success here means the attempt
        // was started; the actual connected state arrives through the callback.
        result.Success = true;
        return result;
    }

    /**
     * Uses the default adapter rather than the instance field; a device without Bluetooth hardware
     * yields null and therefore false.
     */
    public boolean IsBluetoothEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return false;
        }
        else
        {
            return btAdapter.isEnabled();
        }
    }

    /**
     * Service discovery is asynchronous; results reach the callback given at connect time, and
     * getService calls only see services after that completes. An unknown address does nothing.
     */
    public void discoverServices(String address){
        synchronized (dictionaryMutex) {
            BluetoothGatt gatt = gattDictionary.get(address);
            if (gatt != null) {
                gatt.discoverServices();
            }
        }
    }

    /**
     * The standard Client Characteristic Configuration descriptor; writing it switches
     * notifications on or off on the peripheral side.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returns nothing and stops silently at the first missing piece: no stored gatt, no such
     * service, no such characteristic, or no configuration descriptor.
     */
    public void subscribeToCharacteristic(String address, String serviceId, String characteristicId){
        BluetoothGatt gatt;

        Logger.info("BTLEConnect.subscribeToCharacteristic", String.format("Subscribing to device %s with service %s on characteristic %s",
                address,serviceId,characteristicId));

        synchronized (dictionaryMutex) {
            gatt = gattDictionary.get(address);
        }
        // Not connected to that address
        if (gatt == null) {
            return;
        }

        // UUID.fromString throws IllegalArgumentException for a malformed id; that exception
        // propagates to the caller, as in the write and read methods below.
        BluetoothGattService belbemexService = gatt.getService(UUID.fromString(serviceId));
        if (belbemexService == null) {
            Log.e(LOGTAG, "could not get gatt service "+serviceId);
            return;
        }

        BluetoothGattCharacteristic belbemexCharacter = belbemexService.getCharacteristic(UUID.fromString(characteristicId));
        if (belbemexCharacter == null) {
            Log.e(LOGTAG, "could not get gatt characteristic "+characteristicId);
            return;
        }
        // Enabling is two steps: this line makes the local stack deliver notifications to the
        // callback, and the descriptor write below asks the peripheral to send them; without the
        // descriptor only the local step happens.
        gatt.setCharacteristicNotification(belbemexCharacter, true);
        BluetoothGattDescriptor descriptor = belbemexCharacter.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        if (descriptor == null) {
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The descriptor write is queued and completes asynchronously; its outcome arrives through
        // the callback.
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Maps a BluetoothProfile connection state to a name for logging; any other value, e.g. 7,
     * becomes "INVALID_STATE_7".
     */
    public String GetFriendlyDeviceConnectState(int state){
        switch (state){
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "INVALID_STATE_"+state;
        }
    }

    /**
     * Return codes of writeCharacteristic; the order of its checks decides which one is reported
     * when several conditions fail.
     */
    final int WRITE_CODE_SUCCESS = 0;
    final int WRITE_CODE_FAILEDWRITE = 1;
    final int WRITE_CODE_NOGATTAVAILABLE = 2;
    final int WRITE_CODE_DEVICENOTCONNECTED = 3;
    final int WRITE_CODE_NOSERVICE = 4;
    final int WRITE_CODE_NOCHARACTERISTIC = 5;
    final int WRITE_CODE_FAILEDSETCHARACTERISTICVALUE = 6;

    /**
     * Checks run in order: stored gatt, GATT connection state, service, characteristic, local
     * value set, write queued. For example, a known address whose device is disconnected returns 3
     * before any service lookup.
     */
    public int writeCharacteristic(String address, String serviceId, String characteristicId, byte[] data){

        BluetoothGatt gatt;

        Logger.debug("SWC_BTDC"," Write characteristic");
        synchronized (dictionaryMutex) {
            gatt = gattDictionary.get(address);
        }

        if (gatt == null) {
            // In theory this could also mean you are trying to talk to a device it hasnt connected to yet...
            Log.e(LOGTAG, "BluetoothGatt was null. (unknown device?)");
            return WRITE_CODE_NOGATTAVAILABLE;
        }
        BluetoothDevice device = gatt.getDevice();
        // The state is queried from BluetoothManager for the GATT profile, so a gatt still in the
        // map after the link dropped is caught here rather than at the write.
        int currentState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (currentState != BluetoothProfile.STATE_CONNECTED){
            String friendlyStateName = GetFriendlyDeviceConnectState(currentState);
            Logger.error("SWC_BTDC", String.format("Device[%1$s] is not connected it is %2$s", address, friendlyStateName));
            return WRITE_CODE_DEVICENOTCONNECTED;
        }

        BluetoothGattService belbemexService = gatt.getService(UUID.fromString(serviceId));
        if (belbemexService == null) {
            Log.e(LOGTAG, " Belbemex service was null.");
            return WRITE_CODE_NOSERVICE;
        }

        BluetoothGattCharacteristic belbemexCharacter = belbemexService.getCharacteristic(UUID.fromString(characteristicId));
        if (belbemexCharacter == null) {
            Log.e(LOGTAG, " Belbemex characteristic was null.");
            return WRITE_CODE_NOCHARACTERISTIC;
        }
        // setValue only stores the bytes in the local characteristic object; the following
        // writeCharacteristic sends that stored value.
        if (!belbemexCharacter.setValue(data)) {
            Logger.error("SWC_BTDC", "failed writeCharacteristic setting characteristic value");
            return WRITE_CODE_FAILEDSETCHARACTERISTICVALUE;
        }
        // true means the write was queued; the stack reports completion or failure later through
        // the callback, so WRITE_CODE_SUCCESS does not mean the peripheral received the data.
        if (!gatt.writeCharacteristic(belbemexCharacter)) {
            Logger.debug("SWC_BTDC","failed writeCharacteristic");
            return WRITE_CODE_FAILEDWRITE;
        }

        return WRITE_CODE_SUCCESS;
    }

    /**
     * Sends no read request; it returns the value last stored in the local characteristic object,
     * which notifications and completed reads update.
     */
    public byte[] readCharacteristic(String address, String serviceId, String characteristicId){
        BluetoothGatt gatt;

        synchronized (dictionaryMutex)
        {
            gatt = gattDictionary.get(address);
        }
        if (gatt == null) {
            // Every lookup failure yields an empty array, so callers cannot tell a failure from an
            // empty stored value.
            return new byte[0];
        }

        BluetoothGattService belbemexService = gatt.getService(UUID.fromString(serviceId));
        if (belbemexService == null) {
            Log.e(LOGTAG, " Belbemex service was null.");
            return new byte[0];
        }

        BluetoothGattCharacteristic belbemexCharacter = belbemexService.getCharacteristic(UUID.fromString(characteristicId));
        if (belbemexCharacter == null) {
            Log.e(LOGTAG, " Belbemex characteristic was null.");
            return new byte[0];
        }
        return belbemexCharacter.getValue();
    }

    /**
     * The request is asynchronous and the negotiated MTU arrives through the callback; an unknown
     * address is ignored without any result.
     */
    public void ChangeLeMtu(String address,int mtu){
        Logger.info("BTLE", String.format("Changing MTU to %s",mtu));
        BluetoothGatt gatt;
        synchronized (dictionaryMutex) {
            gatt = gattDictionary.get(address);
        }
        if (gatt != null) {
            gatt.requestMtu(mtu);
        }
    }

    /**
     * Same effect as discoverServices, except that the lock is released before the call is made.
     */
    public void ScanForServices(String address) {
        BluetoothGatt gatt;
        synchronized (dictionaryMutex) {
            gatt = gattDictionary.get(address);
        }
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    /**
     * Returns the stack's answer to the priority request, or false when the address has no stored
     * gatt; HIGH trades power for a shorter connection interval.
     */
    public boolean SetConnectionPriorityHigh(String address) {
        synchronized (dictionaryMutex) {
            if (gattDictionary.containsKey(address)) {
                BluetoothGatt gatt = gattDictionary.get(address);
                if (gatt != null) {
                    return gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            }
        }

        return false;
    }

    /**
     * Same lookup as SetConnectionPriorityHigh, requesting the balanced priority instead.
     */
    public boolean SetConnectionPriorityBalanced(String address) {
        synchronized (dictionaryMutex) {
            if (gattDictionary.containsKey(address)) {
                BluetoothGatt gatt = gattDictionary.get(address);
                if (gatt != null) {
                    return gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
            }
        }

        return false;
    }

    /**
     * Same lookup again, requesting the low-power priority.
     */
    public boolean SetConnectionPriorityLow(String address) {
        synchronized (dictionaryMutex) {
            if (gattDictionary.containsKey(address)) {
                BluetoothGatt gatt = gattDictionary.get(address);
                if (gatt != null) {
                    return gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                }
            }
        }

        return false;
    }

    /**
     * Instance scratch buffers shared by every read on this instance whatever the address: _data
     * receives each chunk (at most 2048 bytes per read), _frameBuffer accumulates a frame in
     * readRFComm_org.
     */
    byte[] _data = new byte[2048];
    byte[] _frameBuffer = new byte[2048];

    /**
     * Runs the checks of readRFComm_org without reading: it validates the context and socket,
     * opens and caches the input stream, and returns Success with Data still null when a read can
     * proceed.
     */
    public DataLinkReadResult readFrameGuardClause(String address){

        Logger.spam("SWC_BTDC", "readRFComm");

        DataLinkReadResult result = new DataLinkReadResult();
        result.Data = null;
        result.ErrorCode = -1;
        result.Success = false;
        result.ErrorMessage = "";

        if(bluetoothConnectionContexts == null) {
            Logger.info("SWC_BTDC","bluetoothConnectionContexts was null in readrfcomm ");
            result.Success = false;
            result.ErrorMessage = "bluetoothConnectionContexts was null in readrfcomm ";
            result.ErrorCode = 40980;
            return result;
        }
        // This check runs outside the lock, so the entry can disappear before the locked get; the
        // null check on btContext below covers that case.
        if(!bluetoothConnectionContexts.containsKey(address)) {
            Logger.info("SWC_BTDC","No such bluetooth connection context in readrfcomm " + address);
            result.Success = false;
            result.ErrorMessage = "No such bluetooth connection context in readrfcomm ";
            result.ErrorCode = 40979;
            return result;
        }
        BluetoothConnectionContext btContext;
        Logger.info("SWC_BTDC","before getting bt address in readRFComm: " + address);

        synchronized (contextsMutex) {
            btContext = bluetoothConnectionContexts.get(address);
        }
        Logger.info("SWC_BTDC","after getting bt address in readRFComm: " + address);

        if(btContext == null){
            Logger.info("SWC_BTDC","btContext was null when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext was null when trying to readRFComm";
            result.ErrorCode = 40976;
            return result;
        }
        if(btContext.BluetoothSocket == null){
            Logger.info("SWC_BTDC","btContext.BluetoothSocket was null when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was null when trying to readRFComm";
            result.ErrorCode = 40977;
            return result;
        }
        if(!btContext.BluetoothSocket.isConnected()){
            Logger.info("SWC_BTDC","btContext.BluetoothSocket was not connected when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was not connected when trying to readRFComm";
            result.ErrorCode = 40978;
            return result;
        }


        // The stream is fetched once and cached in the context, so later calls, including
        // readRFComm, reuse the same InputStream.
        if(btContext.InputStream == null){
            try {
                Logger.info("SWC_BTDC", "Requesting input stream from rfcomm socket. btcontext.bluetoothsocket.isConnected?: " + btContext.BluetoothSocket.isConnected());
                btContext.InputStream = btContext.BluetoothSocket.getInputStream();
            }catch (Exception e){
                result.Success = false;
                result.ErrorMessage = e.getMessage();
                result.ErrorCode = 40965;
                return result;
            }
        }
        if(btContext.InputStream == null){
            result.Success = false;
            result.ErrorMessage = "Input stream is null";
            result.ErrorCode = 40968;
            return result;
        }
        // On success Data stays null; this result only confirms that readRFComm can be called for
        // the address.
        result.Success = true;
        return result;
    }

    /**
     * Performs the same checks as readFrameGuardClause, then reads chunks until the accumulated
     * bytes end with 0xC0 and returns them as one frame.
     */
    public DataLinkReadResult readRFComm_org(String address){

        Logger.spam("SWC_BTDC", "readRFComm");

        DataLinkReadResult result = new DataLinkReadResult();
        result.Data = null;
        result.ErrorCode = -1;
        result.Success = false;
        result.ErrorMessage = "";

        if(bluetoothConnectionContexts == null) {
            Logger.info("SWC_BTDC","bluetoothConnectionContexts was null in readrfcomm ");
            result.Success = false;
            result.ErrorMessage = "bluetoothConnectionContexts was null in readrfcomm ";
            result.ErrorCode = 40980;
            return result;
        }
        if(!bluetoothConnectionContexts.containsKey(address)) {
            Logger.info("SWC_BTDC","No such bluetooth connection context in readrfcomm " + address);
            result.Success = false;
            result.ErrorMessage = "No such bluetooth connection context in readrfcomm ";
            result.ErrorCode = 40979;
            return result;
        }
        BluetoothConnectionContext btContext;
        Logger.info("SWC_BTDC","before getting bt address in readRFComm: " + address);

        synchronized (contextsMutex) {
            btContext = bluetoothConnectionContexts.get(address);
        }
        Logger.info("SWC_BTDC","after getting bt address in readRFComm: " + address);

        if(btContext == null){
            Logger.info("SWC_BTDC","btContext was null when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext was null when trying to readRFComm";
            result.ErrorCode = 40976;
            return result;
        }
        if(btContext.BluetoothSocket == null){
            Logger.info("SWC_BTDC","btContext.BluetoothSocket was null when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was null when trying to readRFComm";
            result.ErrorCode = 40977;
            return result;
        }
        if(!btContext.BluetoothSocket.isConnected()){
            Logger.info("SWC_BTDC","btContext.BluetoothSocket was not connected when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was not connected when trying to readRFComm";
            result.ErrorCode = 40978;
            return result;
        }


        if(btContext.InputStream == null){
            try {
                Logger.info("SWC_BTDC", "Requesting input stream from rfcomm socket. btcontext.bluetoothsocket.isConnected?: " + btContext.BluetoothSocket.isConnected());
                btContext.InputStream = btContext.BluetoothSocket.getInputStream();
            }catch (Exception e){
                result.Success = false;
                result.ErrorMessage = e.getMessage();
                result.ErrorCode = 40965;
                return result;
            }
        }
        if(btContext.InputStream == null){
            result.Success = false;
            result.ErrorMessage = "Input stream is null";
            result.ErrorCode = 40968;
            return result;
        }
        int totalBytes = 0;
        int bytesRead = 0;
        // The frame buffer is reset to 2048 bytes on every call, so any growth from a long frame
        // lasts only for that call.
        _frameBuffer = new byte[2048];
        try{
            Logger.info("SWC_BTDC", "ReadInputStreamLoop");
            // Read until the frame ends with the 0xC0 end marker
            do {
                // read blocks until at least one byte arrives, the stream ends, or the socket
                // fails with an IOException.
                bytesRead = btContext.InputStream.read(_data);
                // Checked first: the end of the stream reads -1, which no array can hold.
                if (bytesRead <= 0) {
                    break;
                }
                byte[] bytes = new byte[bytesRead];
                System.arraycopy(_data, 0, bytes, 0, bytesRead);
                Logger.spam("SWC_BTDC",String.format("Bytes read [%s]", bytesRead,Logger.ConvertBytes(bytes)));
                // A frame longer than the buffer grows it, so the frame is not lost.
                if (totalBytes + bytesRead > _frameBuffer.length) {
                    // For example, with totalBytes 2000 and bytesRead 100, 2100 exceeds 2048, so
                    // the buffer is copied into a new one of 4200 bytes before the chunk is
                    // appended.
                    _frameBuffer = Arrays.copyOf(_frameBuffer, 2 * (totalBytes + bytesRead));
                }
                System.arraycopy(_data, 0, _frameBuffer, totalBytes, bytesRead);
                totalBytes += bytesRead;
                byte[] frame = new byte[totalBytes];
                System.arraycopy(_frameBuffer,0, frame,0, totalBytes);

                Logger.spam("SWC_BTDC", String.format("bytesRead[%s] totalBytes[%s]\n" +
                        "_frameBuffer[%s]",bytesRead,totalBytes,Logger.ConvertBytes(frame)));
            }while (totalBytes <= 0 || _frameBuffer[totalBytes - 1] != (byte)0xC0);

            // Reached after the end marker or after a break; a break with bytes already gathered
            // still returns them with Success true, and a break with nothing gathered returns
            // 40967.
            if(totalBytes > 0){
                byte[] shrinkwrapped = Arrays.copyOf(_frameBuffer, totalBytes);
                if(Logger.DebugLevel() >= Logger.Level.SPAM) {
                    String bytesString = Logger.ConvertBytes(shrinkwrapped);
                    String msg = String.format("readRFComm[%s] data[%s]", address, bytesString);
                    Logger.spam("SWC_BTDC",msg);
                }
                result.Data=shrinkwrapped;
                result.Success = true;
                return result;
            }else{
                result.Success = false;
                result.ErrorMessage = "Error reading data from rfcomm";
                result.ErrorCode = 40967;
                return result;
            }
        }catch (IOException e){
            // Socket and stream failures map to 40966; any other exception maps to 40967.
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 40966;
        }catch (Exception e){
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 40967;
        }
        return result;
    }
    /**
     * One result object per instance, reused by readRFComm: each call resets and returns this same
     * instance, so a caller holding an earlier result sees it overwritten by the next read.
     */
    DataLinkReadResult _dataLinkReadResult = new DataLinkReadResult();
    /**
     * Returns the bytes of a single read, without frame assembly or end-marker checks, so callers
     * must join chunks into frames themselves; for example, 20 available bytes give Data of length
     * 20.
     */
    public DataLinkReadResult readRFComm(String address){

        Logger.spam("SWC_BTDC", "readRFComm light");

        DataLinkReadResult result = _dataLinkReadResult;
        result.Data = null;
        result.ErrorCode = -1;
        result.Success = false;
        result.ErrorMessage = "";

        int bytesRead = 0;

        BluetoothConnectionContext btContext;
        synchronized (contextsMutex){
            btContext  = bluetoothConnectionContexts.get(address);
        }
        try{
            // None of readFrameGuardClause's checks are made here; a missing context or a null
            // input stream throws inside this try and ends in the generic catch with code 40967.
            bytesRead = btContext.InputStream.read(_data);

            // A return of 0 or the end-of-stream value -1 both report 40967; the data is copied
            // out of _data so the next read cannot change it.
            if (bytesRead > 0) {
                byte[] bytes = Arrays.copyOf(_data,bytesRead);

                if(Logger.DebugLevel() >= Logger.Level.SPAM) {
                    String bytesString = Logger.ConvertBytes(bytes);
                    String msg = String.format("readRFComm[%s] data[%s]", address, bytesString);
                    Logger.spam("SWC_BTDC",msg);
                }
                result.Data = bytes;
                result.Success = true;
                return result;
            }
            else
            {
                result.Success = false;
                result.ErrorMessage = "Error reading data from rfcomm";
                result.ErrorCode = 40967;
                return result;
            }

        }catch (IOException e){
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 40966;
        }catch (Exception e){
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 40967;
        }
        return result;
    }

    /**
     * Shares the guard checks and error codes of the read path, opens and caches the output stream
     * in the context, then writes the whole array.
     */
    public DataLinkSendResult sendRFComm(String address, byte[] data){
        Logger.debug("SWC_BTDC", "sendrfcomm " + address);
        DataLinkSendResult result = new DataLinkSendResult();

        if(bluetoothConnectionContexts == null) {
            Log.d(LOGTAG,"bluetoothConnectionContexts was null in sendRFComm ");
            result.Success = false;
            result.ErrorMessage = "bluetoothConnectionContexts was null in sendRFComm ";
            result.ErrorCode = 40980;
            return result;
        }
        if(!bluetoothConnectionContexts.containsKey(address)) {
            Log.d(LOGTAG,"No such bluetooth connection context in sendRFComm " + address);
            result.Success = false;
            result.ErrorMessage = "No such bluetooth connection context in sendRFComm ";
            result.ErrorCode = 40979;
            return result;
        }
        BluetoothConnectionContext btContext;
        Logger.log("SWC_BTDC", "before getting bt address in sendRFComm: " + address, Logger.Level.DEBUG);

        synchronized (contextsMutex) {
            btContext = bluetoothConnectionContexts.get(address);
        }
        Logger.log("SWC_BTDC", "after getting bt address in sendRFComm: " + address, Logger.Level.DEBUG);

        if(btContext == null){
            Log.d(LOGTAG,"btContext was null when trying to sendRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext was null when trying to sendRFComm";
            result.ErrorCode = 40976;
            return result;
        }
        if(btContext.BluetoothSocket == null){
            Log.d(LOGTAG,"btContext.BluetoothSocket was null when trying to sendRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was null when trying to sendRFComm";
            result.ErrorCode = 40977;
            return result;
        }
        if(!btContext.BluetoothSocket.isConnected()){
            Log.d(LOGTAG,"btContext.BluetoothSocket was not connected when trying to sendRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was not connected when trying to sendRFComm";
            result.ErrorCode = 40978;
            return result;
        }


        // Cached like the input stream, so every send to this address reuses one OutputStream; a
        // failure getting it reports 40967 here.
        if(btContext.OutputStream == null){
            try {
                btContext.OutputStream = btContext.BluetoothSocket.getOutputStream();
            }catch (Exception e){
                result.Success = false;
                result.ErrorMessage = e.getMessage();
                result.ErrorCode = 40967;
                return result;
            }
        }
        if(btContext.OutputStream == null){
            result.Success = false;
            result.ErrorMessage = "Output stream is null";
            result.ErrorCode = 40968;
            return result;
        }
        Logger.debug("SWC_BTDC", "after null checks in sendRFComm: " + address);
        try{
            // flush pushes the bytes to the socket before Success is reported; any failure in
            // either call returns 40969.
            btContext.OutputStream.write(data);
            btContext.OutputStream.flush();
        }catch (Exception e){
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 40969;
            return result;
        }
        // The hex string is built only when the log level is at least DEBUG, avoiding the
        // conversion on every send otherwise.
        if (Logger.DebugLevel() >= Logger.Level.DEBUG) {
            String debugMessage = String.format("sendRFComm: Wrote [%s]", Logger.ConvertBytes(data));
            Logger.debug("SWC_BTDC", debugMessage);
        }
        result.Success = true;

        return result;
    }
}
