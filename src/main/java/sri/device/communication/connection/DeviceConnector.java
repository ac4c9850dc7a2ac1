/*
 * Opens, tracks and closes Bluetooth connections by device address: Classic links as RFCOMM
 * sockets and LE links as GATT clients. Each kind is kept in its own static Hashtable guarded by
 * its own static lock, so every DeviceConnector instance and the ConnectionUtils helper it builds
 * share the same connections. ConnectBTLE sends classic, dual-mode and one name-matched device to
 * ConnectBTClassic. Both connect paths close any older entry for the address before storing the
 * new one. An LE connection starts parsing notifications with a DCCP-1 receive buffer, which
 * ResolveProtocolChannelsFromDiscoveredServices or subscribeToCharacteristic replace once the
 * protocol is known. Reads, writes, service discovery, MTU, priority and pin operations pass
 * straight through to ConnectionUtils.
 */
package sri.device.communication.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;

import sri.device.communication.DataLinks.DataLinkReadResult;
import sri.device.communication.DataLinks.DataLinkSendResult;
import sri.device.communication.Logger;
import sri.device.communication.ProtocolChunking.DiveCanDccp1ReceiveBuffer;
import sri.device.communication.ProtocolChunking.DiveCanDccp2ReceiveBuffer;
import sri.device.communication.ProtocolChunking.IChunkedReceiveBuffer;
import sri.device.communication.transmitter.BluetoothConnectionReceiver;
import sri.device.communication.transmitter.IBroadcastReceiverCallback;

public class DeviceConnector {
    /**
     * Log tag for the LE paths, also handed to ConnectionUtils; the classic connect path logs
     * under its own literal tag strings instead.
     */
    private final String LOGTAG = "SWC_BTDC";

    private BluetoothManager mBluetoothManager;
    /**
     * Taken once from the system BluetoothManager and used for getRemoteDevice and
     * cancelDiscovery; IsBluetoothEnabled does not use it.
     */
    private BluetoothAdapter bluetoothAdapter;

    private Context mContext;
    /**
     * Left null by the Context-only constructor; the other two constructors create it with the
     * caller's callback.
     */
    BluetoothConnectionReceiver bluetoothConnectionReceiver;

    /**
     * Notification descriptor looked up on every characteristic while an LE device is
     * disconnected.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Codes placed in result objects. Of these, this class itself sets only ERROR_DEVICE_NULL,
     * ERROR_BT_CLASSIC_SOCKET_EXCEPTION and ERROR_DEVICE_NOT_AVAILABLE; success results carry 0 or
     * the int default.
     */
    public static final int ERROR_DEVICE_NULL = 0xA001;
    public static final int ERROR_CONNECTION_TYPE_UNKNOWN = 0xA002;
    public static final int ERROR_BT_CLASSIC_SOCKET_EXCEPTION = 0xA003;
    public static final int ERROR_WRONG_CONNECTION_TYPE_1 = 0xA004;
    public static final int ERROR_WRONG_CONNECTION_TYPE_2 = 0xA005;
    public static final int ERROR_DEVICE_NOT_AVAILABLE = 0xA006;
    public static final int ERROR_CONNECT_FAILED_IN_PROCESS = 0xA007;
    public static final int ERROR_PAIRING_CANCELLED = 0xA00A;

    /**
     * Static, so they serialize work across all DeviceConnector instances: dictionaryMutex guards
     * gattDictionary and contextsMutex guards bluetoothConnectionContexts. Hashtable already
     * synchronizes single calls, but these locks keep check-then-act sequences, such as
     * containsKey followed by get and remove, atomic.
     */
    private static final Object dictionaryMutex = new Object();
    private static final Object contextsMutex = new Object();

    private ConnectionUtils connectionUtils;

    /**
     * Keyed by the device address string. The same table objects go to every ConnectionUtils, so
     * all connectors see one set of connections. Hashtable rejects null keys, so a null address
     * throws NullPointerException on lookup.
     */
    static Hashtable<String, BluetoothLeConnectionContext> gattDictionary = new Hashtable<String, BluetoothLeConnectionContext>();
    static Hashtable<String, BluetoothConnectionContext> bluetoothConnectionContexts = new Hashtable<String, BluetoothConnectionContext>();


    /**
     * Every constructor builds its own ConnectionUtils but wires it to the shared static tables
     * and locks. If getSystemService yields no BluetoothManager, getAdapter throws
     * NullPointerException.
     */
    public DeviceConnector(Context context) {
        this.mContext = context;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();
        connectionUtils = new ConnectionUtils(LOGTAG, mBluetoothManager, dictionaryMutex, contextsMutex, gattDictionary, bluetoothConnectionContexts);
    }

    public DeviceConnector(Context context, IBroadcastReceiverCallback callbackBlock) {
        this.mContext = context;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();
        connectionUtils = new ConnectionUtils(LOGTAG, mBluetoothManager, dictionaryMutex, contextsMutex, gattDictionary, bluetoothConnectionContexts);
        bluetoothConnectionReceiver = new BluetoothConnectionReceiver(mContext, callbackBlock);
    }

    /**
     * Takes the application context from UnityPlayer.currentActivity, so an activity must be
     * current when this constructor runs.
     */
    public DeviceConnector(IBroadcastReceiverCallback callbackBlock) {
        mContext = UnityPlayer.currentActivity.getApplicationContext();
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();
        connectionUtils = new ConnectionUtils(LOGTAG, mBluetoothManager, dictionaryMutex, contextsMutex, gattDictionary, bluetoothConnectionContexts);
        bluetoothConnectionReceiver = new BluetoothConnectionReceiver(mContext, callbackBlock);
    }

    /**
     * Logger.setLogLevel is static, so the level changes for every connector, not just this one.
     */
    public void SetLogLevel(int logLevel)
    {
        Logger.setLogLevel(logLevel);
    }

    /**
     * Holds dictionaryMutex for the whole teardown. Returns Success false with ERROR_DEVICE_NULL
     * when the address has no entry. Returns Success true both after a full teardown and when the
     * entry has no gatt.
     */
    public DisconnectFromDiveComputerResult DisconnectFromLeDevice(String deviceAddress)
    {
        synchronized (dictionaryMutex)
        {
            if(!gattDictionary.containsKey(deviceAddress)) {
                DisconnectFromDiveComputerResult disconnectFromDiveComputerResult = new DisconnectFromDiveComputerResult();
                disconnectFromDiveComputerResult.ErrorCode = DeviceConnector.ERROR_DEVICE_NULL;
                disconnectFromDiveComputerResult.ErrorMessage = "Not connected to that device";
                disconnectFromDiveComputerResult.Success = false;

                return disconnectFromDiveComputerResult;
            }

            BluetoothLeConnectionContext context = gattDictionary.get(deviceAddress);
            BluetoothGatt gatt = context != null ? context.ConnectionGatt : null;
            if (gatt == null) {
                // An entry without a gatt has nothing to close, so it is only removed and reported
                // as a successful disconnect.
                gattDictionary.remove(deviceAddress);

                DisconnectFromDiveComputerResult disconnectFromDiveComputerResult = new DisconnectFromDiveComputerResult();
                disconnectFromDiveComputerResult.Success = true;

                return disconnectFromDiveComputerResult;
            }
            // Turns off local notification delivery for each characteristic of each discovered
            // service and sets the descriptor's value to the disable constant. With no discovered
            // services the loops do nothing.
            for (BluetoothGattService s : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    gatt.setCharacteristicNotification(c, false);
                    BluetoothGattDescriptor descriptor = c.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                    // Not every characteristic has a notification descriptor
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                }
            }
            // The entry leaves the table before disconnect and close, so the closed gatt is never
            // handed out again by address.
            gattDictionary.remove(deviceAddress);
            gatt.disconnect();
            gatt.close();
        }

        DisconnectFromDiveComputerResult disconnectFromDiveComputerResult = new DisconnectFromDiveComputerResult();
        disconnectFromDiveComputerResult.Success = true;

        return disconnectFromDiveComputerResult;
    }

    /**
     * Classic counterpart of DisconnectFromLeDevice, run under contextsMutex. Returns
     * ERROR_DEVICE_NULL when the address is absent. Otherwise the entry is always removed, whether
     * the socket is missing, closes normally or throws while closing. Only the throwing case
     * reports failure, with ERROR_BT_CLASSIC_SOCKET_EXCEPTION.
     */
    public DisconnectFromDiveComputerResult DisconnectFromClassicDevice(String deviceAddress)
    {
        synchronized (contextsMutex)
        {
            if(!bluetoothConnectionContexts.containsKey(deviceAddress)) {
                DisconnectFromDiveComputerResult disconnectFromDiveComputerResult = new DisconnectFromDiveComputerResult();
                disconnectFromDiveComputerResult.ErrorCode = DeviceConnector.ERROR_DEVICE_NULL;
                disconnectFromDiveComputerResult.ErrorMessage = "Not connected to that device";
                disconnectFromDiveComputerResult.Success = false;

                return disconnectFromDiveComputerResult;
            }

            BluetoothConnectionContext context = bluetoothConnectionContexts.get(deviceAddress);
            if (context.BluetoothSocket == null) {
                bluetoothConnectionContexts.remove(deviceAddress);

                DisconnectFromDiveComputerResult disconnectFromDiveComputerResult = new DisconnectFromDiveComputerResult();
                disconnectFromDiveComputerResult.Success = true;

                return disconnectFromDiveComputerResult;
            }

            try
            {
                context.BluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();

                // Dropping the entry even after a failed close keeps a dead socket out of the
                // table, so a later ConnectBTClassic can store a fresh one.
                bluetoothConnectionContexts.remove(deviceAddress);

                DisconnectFromDiveComputerResult disconnectFromDiveComputerResult = new DisconnectFromDiveComputerResult();
                disconnectFromDiveComputerResult.ErrorCode = DeviceConnector.ERROR_BT_CLASSIC_SOCKET_EXCEPTION;
                disconnectFromDiveComputerResult.ErrorMessage = "Socket exception while disconnecting";
                disconnectFromDiveComputerResult.Success = false;

                return disconnectFromDiveComputerResult;
            }

            bluetoothConnectionContexts.remove(deviceAddress);
        }

        DisconnectFromDiveComputerResult disconnectFromDiveComputerResult = new DisconnectFromDiveComputerResult();
        disconnectFromDiveComputerResult.Success = true;

        return disconnectFromDiveComputerResult;
    }

    /**
     * On success the connected socket and device are stored under the address. The result always
     * reports DEVICE_TYPE_CLASSIC and DIVECAN_DCCP1. socket.connect is a blocking call, so the
     * caller waits through the whole connection attempt.
     */
    public ConnectToDiveComputerResult ConnectBTClassic(String deviceAddress){
        Logger.info("BTConnect.ConnectBTClassic", "attempting to connect " + deviceAddress);

        Logger.info("BTConnect.ConnectBTClassic", "cancelling discovery");
        // Discovery is stopped first because an ongoing discovery competes with the connection
        // attempt for the radio.
        bluetoothAdapter.cancelDiscovery();

        Logger.info("BTConnect.ConnectBTClassic", "getremoteDevice");
        final BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(deviceAddress);

        if (device == null)
        {
            final ConnectToDiveComputerResult connectToDiveComputerResult = new ConnectToDiveComputerResult();
            connectToDiveComputerResult.ErrorCode = ERROR_DEVICE_NULL;
            connectToDiveComputerResult.ErrorMessage = "Could not detect device";
            connectToDiveComputerResult.Success = false;

            Logger.error("BTConnect.ConnectBTClassic", "Unable to getRemoveDevice from bluetoothAdapter "+deviceAddress);

            return connectToDiveComputerResult;
        }

        Logger.info("BTConnect.ConnectBTClassic", "new  ConnectToDiveComputer");
        final ConnectToDiveComputerResult connectToDiveComputerResult = new ConnectToDiveComputerResult();


        Logger.info("BTConnect.ConnectBTClassic", "Bluetooth socket");

        BluetoothSocket socket = null;
        Logger.info("BTConnect.ConnectBTClassic", "try bluetooth socket");
        try{
            // Fixed service-record UUID looked up on the remote device. The insecure variant opens
            // the socket without requiring an authenticated link key.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
            socket.connect();
        } catch (IOException ex) {
            // Nothing is stored on a failed connect, and the result carries
            // ERROR_BT_CLASSIC_SOCKET_EXCEPTION.
            Logger.log("BTConnect.ConnectBTClassic",""+ex,Logger.Level.ERROR);
            // The socket that failed to connect is released, not left open.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeEx) {
                    // Ignore exceptions during close
                }
            }
            connectToDiveComputerResult.ErrorCode = ERROR_BT_CLASSIC_SOCKET_EXCEPTION;
            connectToDiveComputerResult.ErrorMessage = "Could not connect to Bluetooth Socket.";
            connectToDiveComputerResult.Success = false;

            return connectToDiveComputerResult;
        }

        Logger.info("BTConnect.ConnectBTClassic", "new bluetooth connection context");
        BluetoothConnectionContext bluetoothConnectionContext = new BluetoothConnectionContext();
        bluetoothConnectionContext.BluetoothSocket = socket;
        bluetoothConnectionContext.BluetoothDevice = device;

        // A connection already open to this address is closed, not left behind.
        DisconnectFromClassicDevice(deviceAddress);
        Logger.info("BTConnect.ConnectBTClassic", "synchronize");
        synchronized (contextsMutex)
        {
            // The DisconnectFromClassicDevice call above has already closed and removed any older
            // socket for this address, and its ERROR_DEVICE_NULL result when there was none is
            // ignored. put then stores the new context.
            bluetoothConnectionContexts.put(deviceAddress, bluetoothConnectionContext);
        }

        Logger.info("BTConnect.ConnectBTClassic", "set result address "+deviceAddress);
        connectToDiveComputerResult.BluetoothAddress = deviceAddress;

        Logger.info("BTConnect.ConnectBTClassic", "set connection type 1");
        // Set to classic even when ConnectBTLE redirected a dual-mode device here.
        connectToDiveComputerResult.BluetoothConnectionType = BluetoothDevice.DEVICE_TYPE_CLASSIC;

        connectToDiveComputerResult.ConnectionProtocol = ConnectionProtocols.DIVECAN_DCCP1; // todo - should this be set? this is BT classic
        connectToDiveComputerResult.ErrorCode = 0;
        connectToDiveComputerResult.ErrorMessage = "";
        connectToDiveComputerResult.Success = true;

        return connectToDiveComputerResult;
    }

    /**
     * Connects over LE and stores the gatt together with its passthrough callback. For LE devices
     * the result's Success, ErrorCode and ErrorMessage come from the passthrough's
     * awaitConnectResult. On failure the gatt is removed from the table, disconnected and closed.
     */
    public ConnectToDiveComputerResult ConnectBTLE(String deviceAddress, BluetoothGattInterface bluetoothGattInterface){
        Logger.info(LOGTAG, " BT Address:"+deviceAddress);

        final BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(deviceAddress);

        int btType = device.getType();
        Logger.info(LOGTAG, " BT Type: "+btType+" "+ConnectionKinds.bluetoothTypeName(btType));

        if (device == null)
        {
            final ConnectToDiveComputerResult connectToDiveComputerResult = new ConnectToDiveComputerResult();
            connectToDiveComputerResult.ErrorCode = ERROR_DEVICE_NULL;
            connectToDiveComputerResult.ErrorMessage = "Could not detect device";
            connectToDiveComputerResult.Success = false;

            return connectToDiveComputerResult;
        }

        // Petrel devices are always connected over BT Classic
        boolean isPetrel = "Petrel".equals(device.getName());

        // Routing example: DEVICE_TYPE_DUAL goes to ConnectBTClassic, while DEVICE_TYPE_LE or
        // DEVICE_TYPE_UNKNOWN continue below. A device whose name equals the fixed string also
        // goes to classic, whatever its type.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
                device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || isPetrel){
            Logger.info(LOGTAG, " Connecting to BT Classic instead of BTLE.");
            return ConnectBTClassic(deviceAddress);
        }
        // else assume  device.getType() == BluetoothDevice.DEVICE_TYPE_LE

        Log.i(LOGTAG, " BT Type:"+ ConnectionKinds.bluetoothTypeName(btType));

        // Only the service lookup below can change this before the result is returned.
        int connectionProtocol = ConnectionProtocols.UNKNOWN;
        Logger.info(LOGTAG, "ConnectionProtocol deferred until services are discovered");

        // Start with a default DCCP-1 receive buffer; a DCCP-2 buffer is swapped in once the
        // connection's protocol is known (via ResolveProtocolChannelsFromDiscoveredServices / subscribeToCharacteristic).
        Logger.debug(LOGTAG, "Creating default DCCP1 Receive buffer until protocol is resolved");
        IChunkedReceiveBuffer receiveBuffer = new DiveCanDccp1ReceiveBuffer();

        // The passthrough wraps the caller's callback interface and the receive buffer. It is the
        // callback given to connectGatt, so gatt events reach it first.
        BluetoothGattPassthrough deviceConnectionCallback = new BluetoothGattPassthrough(bluetoothGattInterface, receiveBuffer);

        // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces LE even
        // on dual-mode hardware.
        BluetoothGatt gatt = device.connectGatt(mContext, false, deviceConnectionCallback, BluetoothDevice.TRANSPORT_LE);

        // No connection object was created, so nothing is stored and ERROR_DEVICE_NOT_AVAILABLE is
        // returned.
        if (gatt == null)
        {
            final ConnectToDiveComputerResult connectToDiveComputerResult = new ConnectToDiveComputerResult();
            connectToDiveComputerResult.ErrorCode = ERROR_DEVICE_NOT_AVAILABLE;
            connectToDiveComputerResult.ErrorMessage = "Device is not available/In range";
            connectToDiveComputerResult.Success = false;

            return connectToDiveComputerResult;
        }

        // A gatt already open to this address is released, not left behind.
        DisconnectFromLeDevice(deviceAddress);
        // The gatt is registered before awaitConnectResult runs, so lookups by this address during
        // the wait find the new connection.
        synchronized (dictionaryMutex)
        {
            final BluetoothLeConnectionContext bluetoothLeConnectionContext = new BluetoothLeConnectionContext();
            bluetoothLeConnectionContext.ConnectionGatt = gatt;
            bluetoothLeConnectionContext.GattPassthrough = deviceConnectionCallback;
            gattDictionary.put(deviceAddress, bluetoothLeConnectionContext);
        }


        // DCCP-2 is checked first, so a gatt exposing both services is taken as DIVECAN_DCCP2. If
        // neither service is found at this point, the protocol stays UNKNOWN.
        BluetoothGattService appLayerService = gatt.getService(ConnectionUtils.DCCP2_SERVICE_UUID);
        if (appLayerService != null){
            connectionProtocol = ConnectionProtocols.DIVECAN_DCCP2;
        } else {
            appLayerService = gatt.getService(ConnectionUtils.DCCP1_SERVICE_UUID);
            if (appLayerService != null){
                connectionProtocol = ConnectionProtocols.DIVECAN_DCCP1;
            }
        }

        // The passthrough's awaitConnectResult supplies the outcome, given the address, the
        // provisional protocol and 5000 as its timeout argument. Its result object is the one this
        // method returns.
        ConnectToDiveComputerResult connectToDiveComputerResult = deviceConnectionCallback.awaitConnectResult(deviceAddress, connectionProtocol, 5000);
        if (!connectToDiveComputerResult.Success) {
            // On failure the entry is removed under the lock first. Disconnect and close then each
            // run in their own try, so an exception from disconnect cannot skip close. The failed
            // result is returned unchanged.
            synchronized (dictionaryMutex)
            {
                gattDictionary.remove(deviceAddress);
            }

            try {
                gatt.disconnect();
            }
            catch (Exception disconnectEx) {
                // Ignore exceptions during disconnect
            }

            try {
                gatt.close();
            }
            catch (Exception closeEx) {
                // Ignore exceptions during close
            }

            return connectToDiveComputerResult;
        }

        // The reported protocol is the one found before waiting and can still be UNKNOWN until a
        // later resolve or subscribe call settles it.
        connectToDiveComputerResult.BluetoothAddress = deviceAddress;
        connectToDiveComputerResult.BluetoothConnectionType = BluetoothDevice.DEVICE_TYPE_LE;
        connectToDiveComputerResult.ConnectionProtocol = connectionProtocol;
        return connectToDiveComputerResult;
    }

    /**
     * Lets ConnectionUtils resolve channels for the discovered services, then reads the stored
     * context's ConnectionProtocol and installs a fresh receive buffer to match. Returns UNKNOWN
     * when the address has no context. Any protocol other than DCCP2, UNKNOWN included, gets a
     * DCCP1 buffer.
     */
    public int ResolveProtocolChannelsFromDiscoveredServices(String deviceAddress, BluetoothGatt gatt)
    {
        connectionUtils.resolveProtocolChannelsFromDiscoveredServices(deviceAddress, gatt);

        // After protocol changes, update the receive buffer so notifications are parsed under
        // the correct framing (DCCP-1 vs DCCP-2). Without this swap the BluetoothGattPassthrough
        // is still holding the default DCCP-1 buffer from connect time.
        synchronized (dictionaryMutex)
        {
            BluetoothLeConnectionContext context = gattDictionary.get(deviceAddress);
            if (context == null) {
                return ConnectionProtocols.UNKNOWN;
            }
            if (context.GattPassthrough != null) {
                context.GattPassthrough.setReceiveBuffer(buildReceiveBuffer(context.ConnectionProtocol));
            }
            Logger.debug(LOGTAG, "ResolveProtocol: " + deviceAddress + " -> " + context.ConnectionProtocol);
            // Read under dictionaryMutex, after the delegate call has returned.
            return context.ConnectionProtocol;
        }
    }

    // Builds the appropriate chunked receive buffer for the given DiveCAN protocol version.
    private IChunkedReceiveBuffer buildReceiveBuffer(int connectionProtocol)
    {
        // Example: DIVECAN_DCCP2 yields a DiveCanDccp2ReceiveBuffer, while DIVECAN_DCCP1, UNKNOWN
        // or any other value yields a DiveCanDccp1ReceiveBuffer. A new instance is built on every
        // call.
        if (connectionProtocol == ConnectionProtocols.DIVECAN_DCCP2) {
            Logger.debug(LOGTAG, "buildReceiveBuffer: DCCP2");
            return new DiveCanDccp2ReceiveBuffer();
        }
        Logger.debug(LOGTAG, "buildReceiveBuffer: DCCP1");
        return new DiveCanDccp1ReceiveBuffer();
    }

    /**
     * Asks the default adapter rather than the bluetoothAdapter field, and returns false when the
     * hardware has no adapter at all.
     */
    public boolean IsBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        return adapter.isEnabled();
    }

    public void discoverServices(String deviceAddress)
    {
        connectionUtils.discoverServices(deviceAddress);
    }

    /**
     * The protocol update and buffer swap happen under dictionaryMutex, and the lock is released
     * before the subscription is delegated. With no stored context, or when inference yields
     * UNKNOWN, the cached protocol and buffer stay as they were, but the subscription still goes
     * ahead.
     */
    public void subscribeToCharacteristic(String deviceAddress, String inServiceUUID, String inCharacteristicUUID)
    {
        // The subscribed characteristic identifies which protocol this connection speaks.
        // Update the cached ConnectionProtocol and the BLE passthrough's receive buffer
        // before delegating to ConnectionUtils.
        synchronized (dictionaryMutex)
        {
            BluetoothLeConnectionContext context = gattDictionary.get(deviceAddress);
            if (context != null) {
                int protocol = inferProtocolFromSubscription(inServiceUUID, inCharacteristicUUID, context);
                if (protocol != ConnectionProtocols.UNKNOWN) {
                    context.ConnectionProtocol = protocol;
                    if (context.GattPassthrough != null) {
                        context.GattPassthrough.setReceiveBuffer(buildReceiveBuffer(protocol));
                    }
                    Logger.debug(LOGTAG, "subscribeToCharacteristic resolved protocol " + protocol + " for " + deviceAddress);
                }
            }
        }

        connectionUtils.subscribeToCharacteristic(deviceAddress, inServiceUUID, inCharacteristicUUID);
    }

    // Maps the (serviceUUID, characteristicUUID) pair being subscribed to onto a
    // DiveCAN protocol version. Returns 0 if the inputs aren't enough to determine the protocol
    // (e.g. unknown service). Prefers the already-known Read characteristic of the connection
    // when present, and falls back to UUID matching otherwise.
    private int inferProtocolFromSubscription(String inServiceUUID, String inCharacteristicUUID, BluetoothLeConnectionContext context)
    {
        // (a) Context-known READ char.
        if (context != null && context.ReadCharacteristic != null) {
            // A known read characteristic that matches neither UUID falls through to the pair
            // match below.
            UUID readCharUuid = context.ReadCharacteristic.getUuid();
            if (ConnectionUtils.DCCP2_READ_CHARACTERISTIC_UUID.equals(readCharUuid)) return ConnectionProtocols.DIVECAN_DCCP2;
            if (ConnectionUtils.DCCP1_CHARACTERISTIC_UUID.equals(readCharUuid)) return ConnectionProtocols.DIVECAN_DCCP1;
        }
        // (b) UUID match fallback.
        if (inServiceUUID == null || inCharacteristicUUID == null) return ConnectionProtocols.UNKNOWN;
        // Both strings must parse and form a matching service and characteristic pair. For
        // example, the DCCP2 service paired with the DCCP1 characteristic matches neither branch
        // and yields UNKNOWN. A malformed string makes UUID.fromString throw
        // IllegalArgumentException, which is logged and also yields UNKNOWN.
        try {
            UUID serviceUuid = UUID.fromString(inServiceUUID);
            UUID characteristicUuid = UUID.fromString(inCharacteristicUUID);
            if (ConnectionUtils.DCCP2_SERVICE_UUID.equals(serviceUuid)
                    && ConnectionUtils.DCCP2_READ_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
                return ConnectionProtocols.DIVECAN_DCCP2;
            }
            if (ConnectionUtils.DCCP1_SERVICE_UUID.equals(serviceUuid)
                    && ConnectionUtils.DCCP1_CHARACTERISTIC_UUID.equals(characteristicUuid)) {
                return ConnectionProtocols.DIVECAN_DCCP1;
            }
        } catch (IllegalArgumentException ex) {
            Logger.debug(LOGTAG, "inferProtocolFromSubscription invalid UUID input");
        }
        return ConnectionProtocols.UNKNOWN;
    }

    /**
     * ConnectionUtils turns the state number into text.
     */
    public String GetFriendlyDeviceConnectState(int inState)
    {
        return connectionUtils.GetFriendlyDeviceConnectState(inState);
    }

    /**
     * bytes must not be null, because its length is read for the log line before delegation. The
     * returned int is whatever ConnectionUtils.writeCharacteristic reports.
     */
    public int writeCharacteristic(String deviceAddress, String inServiceUUID, String inCharacteristicUUID, byte[] bytes)
    {
        Logger.debug("Connector", String.format("writeCharacteristic addr=%s service=%s char=%s len=%d",
                deviceAddress, inServiceUUID, inCharacteristicUUID, bytes.length));
        return connectionUtils.writeCharacteristic(deviceAddress, inServiceUUID, inCharacteristicUUID, bytes);
    }

    public byte[] readCharacteristic(String deviceAddress, String inServiceUUID, String inCharacteristicUUID)
    {
        return connectionUtils.readCharacteristic(deviceAddress, inServiceUUID, inCharacteristicUUID);
    }

    /**
     * ConnectionUtils carries out the MTU request, looking up the connection by address.
     */
    public void ChangeLeMtu(String deviceAddress, int mtuSize)
    {
        connectionUtils.ChangeLeMtu(deviceAddress, mtuSize);
    }
    public void ScanForServices(String deviceAddress)
    {
        connectionUtils.ScanForServices(deviceAddress);
    }

    /**
     * The three priority setters pass the address to ConnectionUtils and return its boolean
     * unchanged.
     */
    public boolean SetConnectionPriorityHigh(String deviceAddress)
    {
        return connectionUtils.SetConnectionPriorityHigh(deviceAddress);
    }

    public boolean SetConnectionPriorityBalanced(String deviceAddress)
    {
        return connectionUtils.SetConnectionPriorityBalanced(deviceAddress);

    }

    public boolean SetConnectionPriorityLow(String deviceAddress)
    {
        return connectionUtils.SetConnectionPriorityLow(deviceAddress);

    }

    /**
     * This and the following read and send methods delegate to ConnectionUtils and return its
     * DataLinkReadResult or DataLinkSendResult as is.
     */
    public DataLinkReadResult readFrameGuardClause(String inDeviceAddress)
    {
        return connectionUtils.readFrameGuardClause(inDeviceAddress);
    }

    public DataLinkReadResult readRFComm_org_loopadded(String inDeviceAddress)
    {
        return connectionUtils.readRFComm_org_loopadded(inDeviceAddress);
    }

    public DataLinkReadResult readRFComm(String inDeviceAddress)
    {
        return connectionUtils.readRFComm(inDeviceAddress);
    }

    public DataLinkSendResult sendRFComm(String inDeviceAddress, byte[] inData)
    {
        return connectionUtils.sendRFComm(inDeviceAddress,inData);
    }

    /**
     * Per-device pin handling goes through this instance's connectionUtils.
     */
    public void setPin(String deviceAddress, String pin, int pinType) {
        connectionUtils.setPin(deviceAddress, pin, pinType);
    }

    /**
     * setPendingPin and getPendingPin call static ConnectionUtils methods, so they do not depend
     * on this instance's connectionUtils.
     */
    public void setPendingPin(String pin) {
        ConnectionUtils.setPendingPin(pin);
    }

    public String getPendingPin() {
        return ConnectionUtils.getPendingPin();
    }
}
