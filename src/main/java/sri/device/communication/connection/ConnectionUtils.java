/*
 * Carries out Bluetooth work for devices identified by an address string: GATT operations on LE
 * devices, byte reads and writes on RFCOMM sockets, and pairing confirmation against a PIN. LE
 * calls look up a BluetoothLeConnectionContext in one shared map, and RFCOMM calls look up a
 * BluetoothConnectionContext in another; the constructor supplies both maps and their lock
 * objects. After service discovery, resolveProtocolChannelsFromDiscoveredServices records which
 * protocol the device offers and its read and write characteristics, and subscribe, write and read
 * then use these ahead of the UUIDs they are passed. On the RFCOMM side, readFrameGuardClause and
 * sendRFComm validate the context and store its streams on it, readRFComm reads from the stored
 * input stream, and readRFComm_org_loopadded validates and then gathers whole frames. setPin
 * compares the static pending PIN, set by setPendingPin, with the PIN the app supplies.
 */
package sri.device.communication.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

import sri.device.communication.DataLinks.DataLinkReadResult;
import sri.device.communication.DataLinks.DataLinkSendResult;
import sri.device.communication.Logger;

/**
 * Holds no Bluetooth connections of its own: every lookup goes through the two maps handed to the
 * constructor, and each map has its own lock object, dictionaryMutex for LE contexts and
 * contextsMutex for RFCOMM contexts.
 */
public final class ConnectionUtils {
    private final String LOGTAG;

    /**
     * subscribeToCharacteristic sets this descriptor to ENABLE_NOTIFICATION_VALUE and writes it.
     * That write is what asks the remote device to send notifications; the local
     * setCharacteristicNotification call alone does not.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * configureProtocolChannels probes for these service and characteristic UUIDs. It tries the
     * DCCP2 service with its separate read and write characteristics first, and the DCCP1 service
     * with its single characteristic second.
     */
    public static final UUID DCCP1_SERVICE_UUID =
            UUID.fromString("FE25C237-0ECE-443C-B0AA-E02033E7029D");

    public static final UUID DCCP1_CHARACTERISTIC_UUID =
            UUID.fromString("27B7570B-359E-45A3-91BB-CF7E70049BD2");

    public static final UUID DCCP2_SERVICE_UUID =
            UUID.fromString("1AA44039-1667-4B29-87CC-DFECAAF31D97");

    public static final UUID DCCP2_READ_CHARACTERISTIC_UUID =
            UUID.fromString("CD5683D6-EB69-4012-9E5B-9083E419CEF2");

    public static final UUID DCCP2_WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("E8460ACD-E525-477D-BC50-C743E08D23F4");

    /**
     * Result codes of writeCharacteristic, one per exit path. Only 0 means success, and callers
     * compare the returned int against these numbers.
     */
    private final int WRITE_CODE_SUCCESS = 0;
    private final int WRITE_CODE_FAILEDWRITE = 1;
    private final int WRITE_CODE_NOGATTAVAILABLE = 2;
    private final int WRITE_CODE_DEVICENOTCONNECTED = 3;
    private final int WRITE_CODE_NOSERVICE = 4;
    private final int WRITE_CODE_NOCHARACTERISTIC = 5;
    private final int WRITE_CODE_FAILEDSETCHARACTERISTICVALUE = 6;


    /**
     * LE contexts keyed by Bluetooth address. The map is shared with the owner, and every access
     * in this class holds dictionaryMutex.
     */
    private final Hashtable<String, BluetoothLeConnectionContext> gattDictionary;
    private final Object dictionaryMutex;
    private final Object contextsMutex;
    /**
     * Used by writeCharacteristic to ask for the connection state and by setPin to reach the
     * adapter.
     */
    private final BluetoothManager mBluetoothManager; // need this to get the BT adapter.
    /**
     * Static, so all instances share it. setPendingPin writes it and setPin reads it as the
     * pending side of the PIN comparison.
     */
    public static String DevicePin = "";

    /**
     * RFCOMM contexts keyed by address. Each get runs under contextsMutex, but the containsKey
     * checks run outside it, so an entry seen by containsKey can be gone by the time get runs; the
     * following btContext null check handles that case.
     */
    private final Hashtable<String, BluetoothConnectionContext> bluetoothConnectionContexts;

    /**
     * Package-private, so instances are created inside this package. The mutexes and maps are
     * stored as given rather than copied, so this class and its owner see the same entries and
     * must lock on the same objects.
     */
    ConnectionUtils(String logTag,
            BluetoothManager bluetoothManager,
            Object dictionaryMutex,
            Object contextsMutex,
            final Hashtable<String, BluetoothLeConnectionContext> gattDictionary,
            final Hashtable<String, BluetoothConnectionContext> bluetoothConnectionContexts){
        LOGTAG = logTag;
        mBluetoothManager = bluetoothManager;
        this.dictionaryMutex = dictionaryMutex;
        this.contextsMutex = contextsMutex;
        this.gattDictionary = gattDictionary;
        this.bluetoothConnectionContexts = bluetoothConnectionContexts;
    }

    /**
     * Chunk buffer that each InputStream.read fills in both read methods; at 2048 bytes, a single
     * read returns at most 2048 bytes.
     */
    private byte[] _data = new byte[2048];
    /**
     * Accumulates one frame across several reads in readRFComm_org_loopadded. Each call replaces
     * it with a fresh 2048-byte array, and the loop grows it when a frame outgrows it.
     */
    private byte[] _frameBuffer = new byte[2048];
    /**
     * Single result object reused by every readRFComm call. Its fields are overwritten on the next
     * call, so a caller must take Data before reading again.
     */
    private DataLinkReadResult _dataLinkReadResult = new DataLinkReadResult();

    /**
     * Chooses the protocol from the services the GATT currently reports. It first clears the
     * protocol and both characteristics, so a rediscovery that finds neither service leaves
     * UNKNOWN with null characteristics, and later calls fall back to their UUID arguments. DCCP2
     * is chosen only when both its read and write characteristics exist; a DCCP2 service missing
     * either one falls through to the DCCP1 check. Its only caller holds dictionaryMutex while it
     * runs.
     */
    private void configureProtocolChannels(BluetoothLeConnectionContext context) {
        if (context == null || context.ConnectionGatt == null) return;

        context.ConnectionProtocol = ConnectionProtocols.UNKNOWN;
        context.ReadCharacteristic = null;
        context.WriteCharacteristic = null;

        BluetoothGattService newService = context.ConnectionGatt.getService(DCCP2_SERVICE_UUID);
        if (newService != null) {
            BluetoothGattCharacteristic readCharacteristic =
                    newService.getCharacteristic(DCCP2_READ_CHARACTERISTIC_UUID);
            BluetoothGattCharacteristic writeCharacteristic =
                    newService.getCharacteristic(DCCP2_WRITE_CHARACTERISTIC_UUID);

            if (readCharacteristic != null && writeCharacteristic != null) {
                // DCCP2: separate read and write characteristics
                context.ConnectionProtocol = ConnectionProtocols.DIVECAN_DCCP2;
                context.ReadCharacteristic = readCharacteristic;
                context.WriteCharacteristic = writeCharacteristic;
                return;
            }
        }

        BluetoothGattService legacyService = context.ConnectionGatt.getService(DCCP1_SERVICE_UUID);
        if (legacyService != null) {
            BluetoothGattCharacteristic legacyCharacteristic =
                    legacyService.getCharacteristic(DCCP1_CHARACTERISTIC_UUID);
            if (legacyCharacteristic != null) {
                // DCCP1: one characteristic for both directions
                context.ConnectionProtocol = ConnectionProtocols.DIVECAN_DCCP1;
                context.ReadCharacteristic = legacyCharacteristic;
                context.WriteCharacteristic = legacyCharacteristic;
            }
        }
    }

    /**
     * Holds the lock only for the lookup; callers read the returned context's fields after the
     * lock is released.
     */
    private BluetoothLeConnectionContext getLeContext(String bluetoothAddress) {
        synchronized (dictionaryMutex) {
            return gattDictionary.get(bluetoothAddress);
        }
    }

    /**
     * Called with the GATT found by service discovery. It creates a context for an address not yet
     * in the map, replaces any earlier GATT, and recomputes the protocol channels on every call,
     * all while holding dictionaryMutex.
     */
    public void resolveProtocolChannelsFromDiscoveredServices(
            String bluetoothAddress,
            BluetoothGatt discoveredGatt) {
        // Both arguments are checked first; if either is missing, the call logs and leaves the map
        // untouched.
        if (bluetoothAddress == null) {
            Logger.debug(LOGTAG, "resolveProtocolChannelsFromDiscoveredServices bluetoothAddress missing");
            return;
        }
        if (discoveredGatt == null) {
            Logger.debug(LOGTAG, "resolveProtocolChannelsFromDiscoveredServices discoveredGatt missing");
            return;
        }

        synchronized (dictionaryMutex) {
            BluetoothLeConnectionContext context = gattDictionary.get(bluetoothAddress);
            if (context == null) {
                context = new BluetoothLeConnectionContext();
                gattDictionary.put(bluetoothAddress, context);
            }
            context.ConnectionGatt = discoveredGatt;
            configureProtocolChannels(context);
        }
    }

    // Android forces a discovery process. onServicesDiscovered is called from discovery.
    public void discoverServices(String deviceAddress) {
        // Does nothing when there is no context or GATT. The boolean result of discoverServices is
        // dropped, so a refused start goes unreported here. Behaves the same as ScanForServices.
        BluetoothLeConnectionContext leContext = getLeContext(deviceAddress);
        if (leContext != null && leContext.ConnectionGatt != null)
            leContext.ConnectionGatt.discoverServices();
    }
    /**
     * From Android docs:
     *
     * Once notifications are enabled for a characteristic, a onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic) callback will be triggered if the remote
     * device indicates that the given characteristic has changed.
     * The actual value of the characteristic needs to be read by using readCharacteristic(BluetoothGattCharacteristic) as a callback to onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic, int) .
     * Params:
     * characteristic - The characteristic for which to enable notifications
     * enabled - Set to true to enable notifications/indications
     * @param bluetoothAddress
     * @param serviceUUID
     * @param characteristicUUID
     */
    public void subscribeToCharacteristic(String bluetoothAddress, String serviceUUID, String characteristicUUID) {
        // Logged under its own fixed tag rather than LOGTAG.
        Logger.info("BTLEConnect.subscribeToCharacteristic", String.format("Subscribing to device %s with service %s on characteristic %s", bluetoothAddress, serviceUUID, characteristicUUID));
        BluetoothLeConnectionContext leContext = getLeContext(bluetoothAddress);
        BluetoothGattDescriptor descriptor;
        BluetoothGattCharacteristic characteristic;

        if (leContext == null || leContext.ConnectionGatt == null) return;

        // A characteristic chosen by configureProtocolChannels overrides the UUID arguments, which
        // are parsed only when ReadCharacteristic is null. UUID.fromString throws
        // IllegalArgumentException on a malformed string, and that exception is not caught here.
        if (leContext.ReadCharacteristic != null) {
            characteristic = leContext.ReadCharacteristic;
        } else {
            BluetoothGattService service = leContext.ConnectionGatt.getService(UUID.fromString(serviceUUID));
            if (service == null) {
                Log.e(LOGTAG, "could not get gatt service " + serviceUUID);
                return;
            }
            characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
            if (characteristic == null) {
                Log.e(LOGTAG, "could not get gatt characteristic " + characteristicUUID);
                return;
            }
        }
        // Enables notifications on the local side only; its boolean result is ignored.
        leContext.ConnectionGatt.setCharacteristicNotification(characteristic, true);
        // Here we have to enable the GATT descriptor to enable notifications.
        descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        // If the descriptor is missing, the local enable stays in place but nothing is written to
        // the device. writeDescriptor is asynchronous and its result is ignored, so only the GATT
        // callback reports completion.
        if (descriptor == null) return;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        leContext.ConnectionGatt.writeDescriptor(descriptor);

    }

    /**
     * Turns a BluetoothProfile connection state into text for logs. Any value outside the four
     * known states, for example 7, gives "INVALID_STATE_7".
     */
    public String GetFriendlyDeviceConnectState(int value) {
        switch (value) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
        }
        return "INVALID_STATE_" + value;
    }

    /**
     * Runs its checks in order, and each failure returns its own code: no context or GATT gives 2,
     * not connected gives 3, no service 4, no characteristic 5, setValue refused 6, write refused
     * 1, and otherwise 0. data must be non-null, because its length is logged before any check.
     */
    public int writeCharacteristic(String bluetoothAddress, String serviceUUID, String characteristicUUID, byte[] data) {
        BluetoothGattCharacteristic characteristic;
        Logger.debug(LOGTAG," Write characteristic " + data.length);
        BluetoothLeConnectionContext leContext = getLeContext(bluetoothAddress);
        if (leContext == null || leContext.ConnectionGatt == null) {
            Log.e(LOGTAG, "BluetoothGatt was null. (unknown device?)");
            return WRITE_CODE_NOGATTAVAILABLE;
        }

        BluetoothGatt gatt = leContext.ConnectionGatt;
        // The connection state comes from the BluetoothManager for the GATT profile, so a device
        // that is connecting or disconnecting is refused just like a disconnected one.
        int deviceState = mBluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);

        if (deviceState != BluetoothProfile.STATE_CONNECTED) {
            Logger.error(LOGTAG, String.format("Device[%1$s] is not connected it is %2$s", bluetoothAddress, GetFriendlyDeviceConnectState(deviceState)));
            return WRITE_CODE_DEVICENOTCONNECTED;
        }

        // As in subscribeToCharacteristic, the configured WriteCharacteristic takes precedence.
        // For DCCP1 it is the same characteristic object used for reading.
        if (leContext.WriteCharacteristic != null) {
            characteristic = leContext.WriteCharacteristic;
        } else {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
            if (service == null) {
                Log.e(LOGTAG, "writeCharacteristic.getService Belbemex service was null. " + serviceUUID);
                return WRITE_CODE_NOSERVICE;
            }

            characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
            if (characteristic == null) {
                Log.e(LOGTAG, "writeCharacteristic.getCharacteristic Belbemex characteristic was null." + characteristicUUID);
                return WRITE_CODE_NOCHARACTERISTIC;
            }
        }

        // setValue only stores the bytes on the local characteristic object; the following call is
        // what starts the write to the device.
        if (!characteristic.setValue(data)) {
            Logger.error(LOGTAG, "failed writeCharacteristic setting characteristic value");
            return WRITE_CODE_FAILEDSETCHARACTERISTICVALUE;
        }
        // true means the write was queued, not that the device received it; the GATT callback
        // reports delivery.
        boolean result = gatt.writeCharacteristic(characteristic);


        if (!result) {
            Logger.debug(LOGTAG, "failed writeCharacteristic");
            return WRITE_CODE_FAILEDWRITE;
        }
        return WRITE_CODE_SUCCESS;
    }

    /**
     * Sends no read request to the device. It returns the value last stored on the local
     * characteristic, such as one set by a notification or an earlier read. Every lookup failure
     * returns an empty array instead of null.
     */
    public byte[] readCharacteristic(String bluetoothAddress, String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic characteristic;

        BluetoothLeConnectionContext leContext = getLeContext(bluetoothAddress);
        if (leContext == null || leContext.ConnectionGatt == null) {
            return new byte[0];
        }
        if (leContext.ReadCharacteristic != null) {
            characteristic = leContext.ReadCharacteristic;
        } else {
            BluetoothGattService service = leContext.ConnectionGatt.getService(UUID.fromString(serviceUUID));
            if (service == null) {
                Log.e(LOGTAG, "readCharacteristic.getService: Belbemex service was null." + serviceUUID);
                return new byte[0];
            }

            characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
            if (characteristic == null) {
                Log.e(LOGTAG, "readCharacteristic.getCharacteristic Belbemex characteristic was null." + characteristicUUID);
                return new byte[0];
            }
        }

        return characteristic.getValue();
    }

    /**
     * requestMtu is asynchronous and its result is ignored. The MTU the device grants arrives
     * through the GATT callback and can differ from newMtu.
     */
    public void ChangeLeMtu(String bluetoothAddress, int newMtu) {
        Logger.info("BTLE", String.format("Changing MTU to %s", newMtu));
        BluetoothLeConnectionContext leContext = getLeContext(bluetoothAddress);
        if (leContext != null && leContext.ConnectionGatt != null) {
            leContext.ConnectionGatt.requestMtu(newMtu);
        }
    }

    /**
     * Same behaviour as discoverServices.
     */
    public void ScanForServices(String bluetoothAddress) {
        BluetoothLeConnectionContext leContext = getLeContext(bluetoothAddress);
        if (leContext != null && leContext.ConnectionGatt != null) {
            leContext.ConnectionGatt.discoverServices();
        }
    }

    /**
     * The three priority methods hold dictionaryMutex through the request. Each returns false for
     * an unknown address, a null context or GATT, or when requestConnectionPriority itself returns
     * false.
     */
    public boolean SetConnectionPriorityHigh(String bluetoothAddress) {
        synchronized (dictionaryMutex) {
            if (gattDictionary.containsKey(bluetoothAddress)) {
                BluetoothLeConnectionContext bluetoothLeConnectionContext = gattDictionary.get(bluetoothAddress);
                BluetoothGatt gatt = (bluetoothLeConnectionContext != null) ? bluetoothLeConnectionContext.ConnectionGatt : null;
                if (gatt != null) {
                    return gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            }
            return false;
        }
    }

    /**
     * Same pattern as SetConnectionPriorityHigh, requesting the balanced setting.
     */
    public boolean SetConnectionPriorityBalanced(String bluetoothAddress) {
        synchronized (dictionaryMutex) {
            if (gattDictionary.containsKey(bluetoothAddress)) {
                BluetoothLeConnectionContext bluetoothLeConnectionContext = gattDictionary.get(bluetoothAddress);
                BluetoothGatt gatt = (bluetoothLeConnectionContext != null) ? bluetoothLeConnectionContext.ConnectionGatt : null;
                if (gatt != null) {
                    return gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
            }
            return false;
        }
    }

    /**
     * Same pattern as SetConnectionPriorityHigh, requesting the low-power setting.
     */
    public boolean SetConnectionPriorityLow(String bluetoothAddress) {
        synchronized (dictionaryMutex) {
            if (gattDictionary.containsKey(bluetoothAddress)) {
                BluetoothLeConnectionContext bluetoothLeConnectionContext = gattDictionary.get(bluetoothAddress);
                BluetoothGatt gatt = (bluetoothLeConnectionContext != null) ? bluetoothLeConnectionContext.ConnectionGatt : null;
                if (gatt != null) {
                    return gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                }
            }
            return false;
        }
    }

    /** Cache a pending PIN; setPin compares it against the app-provided PIN before confirming pairing. */
    public static void setPendingPin(String pin) {
        // Trimmed so that " 1234 " and "1234" compare equal. null becomes "", which pinsMatch
        // never accepts as a match.
        DevicePin = (pin == null) ? "" : pin.trim();
    }

    /**
     * Returns the shared static value, so it reflects the last setPendingPin call made through any
     * instance.
     */
    public static String getPendingPin() {
        return DevicePin;
    }

    /**
     * Pairing is confirmed only when the pending PIN and the app PIN match. Variant 0 is then given
     * the app PIN; variant 2 and any other variant are confirmed. echoedPin, including its "0000"
     * fallback, is only written to the log and never decides the outcome.
     */
    public void setPin(String bluetoothAddr, String pin, int variant) {
        Logger.info("PAIR", String.format("setPin address[%s] pin[%s] variant[%d]", bluetoothAddr, pin, variant));
        // Resolve PIN: pending first; fall back to app-provided, then to "0000"
        String pinApp = (pin == null) ? "" : pin.trim();
        // DevicePin is public and can be assigned directly, so a null value is treated here as
        // empty.
        String pinPending = (DevicePin != null) ? DevicePin : "";
        String echoedPin = pinPending.isEmpty() ? pinApp : pinPending;
        if (echoedPin.isEmpty()) echoedPin = "0000";

        // The device comes from the cached GATT first. The adapter lookup runs only when that
        // gives nothing and the address is non-empty.
        BluetoothDevice deviceToPair = null;
        BluetoothLeConnectionContext cached = getLeContext(bluetoothAddr);
        if (cached != null && cached.ConnectionGatt != null)
            deviceToPair = cached.ConnectionGatt.getDevice();
        // Fall back to the adapter's remote device for this address
        if (deviceToPair == null && bluetoothAddr != null && !bluetoothAddr.isEmpty() && mBluetoothManager != null) {
            BluetoothAdapter adapter = mBluetoothManager.getAdapter();
            if (adapter != null) {
                try {
                    // getRemoteDevice throws IllegalArgumentException for a malformed address,
                    // which ends the call after logging. If the manager or adapter is null,
                    // deviceToPair stays null and the next check logs and returns.
                    deviceToPair = adapter.getRemoteDevice(bluetoothAddr);
                } catch (IllegalArgumentException e) {
                    Logger.error("PAIR", String.format("Invalid bluetooth address[%s]: %s", bluetoothAddr, e.getMessage()));
                    return;
                }
            }
        }
        if (deviceToPair == null) {
            Logger.error("PAIR", String.format("Unable to resolve BluetoothDevice for address[%s]", bluetoothAddr));
            return;
        }

        // SecurityException and any other exception from the pairing calls are logged and not
        // rethrown, so the caller learns nothing of the outcome beyond the log.
        try {
            switch (variant) {
                // PIN and passkey-confirmation variants
                case 0:
                case 2: {
                    // Confirm only if the pending PIN matches the app PIN.
                    boolean pinMatches = pinsMatch(pinPending, pinApp);
                    if (!pinMatches) {
                        Logger.info("PAIR", String.format("Ignoring confirm: pendingPin[%s] appPin[%s] address[%s] variant[%d]",
                            pinPending, pinApp, bluetoothAddr, variant));
                        break;
                    }
                    // The PIN-entry variant (0) needs the PIN itself; the passkey variant is confirmed.
                    boolean confirmed = variant == 0 ? deviceToPair.setPin(pinApp.getBytes()) : deviceToPair.setPairingConfirmation(true);
                    Logger.info("PAIR", String.format("setPairingConfirmation result[%s] for address[%s] variant[%d] echoedPin[%s]",
                            confirmed, bluetoothAddr, variant, echoedPin));
                    break;
                }
                default: {
                    // Applies the same PIN rule as variants 0 and 2, then confirms without passing
                    // a PIN.
                    if (!pinsMatch(pinPending, pinApp)) {
                        Logger.info("PAIR", String.format("Unknown variant[%d], ignoring confirm: pendingPin[%s] appPin[%s] address[%s]",
                            variant, pinPending, pinApp, bluetoothAddr));
                        break;
                    }
                    boolean confirmed = deviceToPair.setPairingConfirmation(true);
                    Logger.info("PAIR", String.format("Unknown variant[%d], setPairingConfirmation fallback result[%s]", variant, confirmed));
                    break;
                }
            }
        } catch (SecurityException e) {
            Logger.error("PAIR", String.format("SecurityException while handling pairing for [%s]: %s", bluetoothAddr, e.getMessage()));
        } catch (Exception e) {
            Logger.error("PAIR", String.format("Exception while handling pairing for [%s]: %s", bluetoothAddr, e.getMessage()));
        }
    }

    /**
     * Compares numerically first, so leading zeros do not matter: "0042" matches "42". An empty
     * value returns false before any parse. When a non-empty value is not a valid int, for example
     * "12ab" or "99999999999", parseInt throws and the exact strings are compared instead, so
     * "12ab" matches only "12ab".
     */
    private static boolean pinsMatch(String pinPending, String pinApp) {
        try {
            return !pinPending.isEmpty() && !pinApp.isEmpty()
                    && Integer.parseInt(pinPending) == Integer.parseInt(pinApp);
        } catch (NumberFormatException e) {
            return pinPending.equals(pinApp);
        }
    }

    // Checks that a connected RFCOMM context with an input stream exists for the address.
    public DataLinkReadResult readFrameGuardClause(String bluetoothAddress) {
        Logger.spam(LOGTAG, "readRFComm");
        // Builds a new result on each call. Data stays null on every path, so Success only reports
        // that the checks passed.
        DataLinkReadResult result = new DataLinkReadResult();

        result.Data = null;
        result.ErrorCode = -1;
        result.Success = false;
        result.ErrorMessage = "";

        // Error codes in check order: map null 0x00A014, address absent 0x00A013, context null
        // 0x00A010, socket null 0x00A011, socket not connected 0x00A012, getInputStream threw
        // 0xA005, stream still null 0xA008.
        if (bluetoothConnectionContexts == null) {
            Logger.info(LOGTAG, "bluetoothConnectionContexts was null in readrfcomm ");
            result.Success = false;
            result.ErrorMessage = "bluetoothConnectionContexts was null in readrfcomm ";
            result.ErrorCode = 0x00A014;

            return result;
        }

        if (!bluetoothConnectionContexts.containsKey(bluetoothAddress)) {
            Logger.info(LOGTAG, "No such bluetooth connection context in readrfcomm " + bluetoothAddress);
            result.Success = false;
            result.ErrorMessage = "No such bluetooth connection context in readrfcomm ";
            result.ErrorCode = 0x00A013;

            return result;
        }

        BluetoothConnectionContext btContext = null;
        Logger.trace(LOGTAG, "before getting bt address in readRFComm: " + bluetoothAddress);
        synchronized (contextsMutex) {
            btContext = bluetoothConnectionContexts.get(bluetoothAddress);
        }
        Logger.trace(LOGTAG, "after getting bt address in readRFComm: " + bluetoothAddress);

        if (btContext == null) {
            Logger.info(LOGTAG, "btContext was null when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext was null when trying to readRFComm";
            result.ErrorCode = 0x00A010;

            return result;
        }

        if (btContext.BluetoothSocket == null) {
            Logger.info(LOGTAG, "btContext.BluetoothSocket was null when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was null when trying to readRFComm";
            result.ErrorCode = 0x00A011;

            return result;
        }

        if (!btContext.BluetoothSocket.isConnected()) {
            Logger.info(LOGTAG, "btContext.BluetoothSocket was not connected when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was not connected when trying to readRFComm";
            result.ErrorCode = 0x00A012;

            return result;
        }

        // The stream is fetched once and stored on the shared context, so later calls, readRFComm
        // included, reuse it.
        if (btContext.InputStream == null) {
            try {
                Logger.info(LOGTAG, "Requesting input stream from rfcomm socket. btcontext.bluetoothsocket.isConnected?: " + btContext.BluetoothSocket.isConnected());
                btContext.InputStream = btContext.BluetoothSocket.getInputStream();
            } catch (Exception e) {
                result.Success = false;
                result.ErrorMessage = e.getMessage();
                result.ErrorCode = 0xA005;
                return result;
            }
        }

        // Also catches a getInputStream call that returned null without throwing.
        if (btContext.InputStream == null){
            result.Success = false;
            result.ErrorMessage = "Input stream is null";
            result.ErrorCode = 0xA008;
            return result;
        }

        result.Success = true;
        return result;


    }
    /**
     * Runs the same checks and error codes as readFrameGuardClause, then reads until the frame
     * ends with the 0xC0 end marker and returns the whole frame.
     */
    public DataLinkReadResult readRFComm_org_loopadded(String bluetoothAddress) {
        Logger.spam(LOGTAG, "readRFComm");
        DataLinkReadResult result = new DataLinkReadResult();

        result.Data = null;
        result.ErrorCode = -1;
        result.Success = false;
        result.ErrorMessage = "";

        if (bluetoothConnectionContexts == null) {
            Logger.info(LOGTAG, "bluetoothConnectionContexts was null in readrfcomm ");
            result.Success = false;
            result.ErrorMessage = "bluetoothConnectionContexts was null in readrfcomm ";
            result.ErrorCode = 0x00A014;

            return result;
        }

        if (!bluetoothConnectionContexts.containsKey(bluetoothAddress)) {
            Logger.info(LOGTAG, "No such bluetooth connection context in readrfcomm " + bluetoothAddress);
            result.Success = false;
            result.ErrorMessage = "No such bluetooth connection context in readrfcomm ";
            result.ErrorCode = 0x00A013;

            return result;
        }

        BluetoothConnectionContext btContext = null;
        Logger.info(LOGTAG, "before getting bt address in readRFComm: " + bluetoothAddress);
        synchronized (contextsMutex) {
            btContext = bluetoothConnectionContexts.get(bluetoothAddress);
        }
        Logger.info(LOGTAG, "after getting bt address in readRFComm: " + bluetoothAddress);

        if (btContext == null) {
            Logger.info(LOGTAG, "btContext was null when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext was null when trying to readRFComm";
            result.ErrorCode = 0x00A010;

            return result;
        }

        if (btContext.BluetoothSocket == null) {
            Logger.info(LOGTAG, "btContext.BluetoothSocket was null when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was null when trying to readRFComm";
            result.ErrorCode = 0x00A011;

            return result;
        }

        if (!btContext.BluetoothSocket.isConnected()) {
            Logger.info(LOGTAG, "btContext.BluetoothSocket was not connected when trying to readRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was not connected when trying to readRFComm";
            result.ErrorCode = 0x00A012;

            return result;
        }

        if (btContext.InputStream == null) {
            try {
                Logger.info(LOGTAG, "Requesting input stream from rfcomm socket. btcontext.bluetoothsocket.isConnected?: " + btContext.BluetoothSocket.isConnected());
                btContext.InputStream = btContext.BluetoothSocket.getInputStream();
            } catch (Exception e) {
                result.Success = false;
                result.ErrorMessage = e.getMessage();
                result.ErrorCode = 0xA005;
                return result;
            }
        }

        if (btContext.InputStream == null){
            result.Success = false;
            result.ErrorMessage = "Input stream is null";
            result.ErrorCode = 0xA008;
            return result;
        }
        // A fresh buffer on each call keeps bytes from an earlier frame out of this one.
        _frameBuffer = new byte[2048];
        int totalBytes = 0;
        try {
          // Read until the frame ends with the 0xC0 end marker
          do {
            // Each read takes at most _data.length bytes. A read that returns 0 adds nothing and
            // the loop continues, while -1 at end of stream returns 0xA007 and discards the bytes
            // gathered so far.
            int bytesRead = btContext.InputStream.read(_data);
            if (bytesRead < 0) {
                result.Success = false;
                result.ErrorMessage = "Error reading data from rfcomm";
                result.ErrorCode = 0xA007;
                return result;
            }
            // A frame longer than the buffer grows it, so the frame is not lost.
            if (totalBytes + bytesRead > _frameBuffer.length)
                _frameBuffer = Arrays.copyOf(_frameBuffer, 2 * (totalBytes + bytesRead));
            // Growth example: with 2040 bytes held and 20 more read, 2060 exceeds 2048, so the
            // buffer grows to 4120 bytes before this copy at offset 2040.
            System.arraycopy(_data, 0, _frameBuffer, totalBytes, bytesRead);
            totalBytes += bytesRead;
          } while (totalBytes <= 0 || _frameBuffer[totalBytes - 1] != (byte) 0xC0);
            // Copied to the exact length, so the returned array carries no unused buffer space.
            byte[] data = Arrays.copyOf(_frameBuffer,totalBytes);
            // The level check skips ConvertBytes unless spam logging is on.
            if (Logger.DebugLevel() >= Logger.Level.SPAM){
                Logger.spam(LOGTAG, String.format("readRFComm[%s] data[%s]", bluetoothAddress, Logger.ConvertBytes(data)));
            }
            result.Data = data;
            result.Success = true;
            return result;
        } catch (IOException e) {
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 0xA006;
            return result;

        } catch (Exception e) {
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 0xA007;
            return result;
        }


    }
    /**
     * Runs none of readFrameGuardClause's checks and reads the InputStream already stored on the
     * context, so that stream must be set beforehand and the map must be non-null. A missing
     * context or stream raises NullPointerException inside the try, reported as 0xA007. Returns
     * the shared _dataLinkReadResult.
     */
    public DataLinkReadResult readRFComm(String bluetoothAddress) {
        Logger.spam(LOGTAG, "readRFComm");
        DataLinkReadResult result = _dataLinkReadResult;

        result.Data = null;
        result.ErrorCode = -1;
        result.Success = false;
        result.ErrorMessage = "";

        BluetoothConnectionContext btContext = null;
        synchronized (contextsMutex) {
            btContext = bluetoothConnectionContexts.get(bluetoothAddress);
        }

        try {
            // A single read with no framing: the chunk is returned as it arrives, up to 2048
            // bytes. Unlike the loop variant, a read of 0 bytes also counts as failure.
            int bytesRead = btContext.InputStream.read(_data);
            if (bytesRead <= 0) {
                result.Success = false;
                result.ErrorMessage = "Error reading data from rfcomm";
                result.ErrorCode = 0xA007;
                return result;
            }
            // Copied out of _data because the next read overwrites _data.
            byte[] data = Arrays.copyOf(_data,bytesRead);
            if (Logger.DebugLevel() >= Logger.Level.SPAM){
                Logger.spam(LOGTAG, String.format("readRFComm[%s] data[%s]", bluetoothAddress, Logger.ConvertBytes(data)));
            }
            result.Data = data;
            result.Success = true;
            return result;
        } catch (IOException e) {
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 0xA006;
            return result;

        } catch (Exception e) {
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 0xA007;
            return result;
        }


    }


    /**
     * Builds a new result on each call. It runs the same checks and codes as readFrameGuardClause
     * but for the OutputStream; a getOutputStream failure gives 0xA007 rather than 0xA005, and a
     * failed write or flush, including one on null data, gives 0xA009.
     */
    public DataLinkSendResult sendRFComm(String bluetoothAddress, byte[] data) {
        Logger.debug(LOGTAG, "sendrfcomm " + bluetoothAddress);
        DataLinkSendResult result = new DataLinkSendResult();

        if (bluetoothConnectionContexts == null) {
            Log.d(LOGTAG, "bluetoothConnectionContexts was null in sendRFComm ");
            result.Success = false;
            result.ErrorMessage = "bluetoothConnectionContexts was null in sendRFComm ";
            result.ErrorCode = 0x00A014;
            return result;
        }

        if (!bluetoothConnectionContexts.containsKey(bluetoothAddress)) {
            Log.d(LOGTAG, "No such bluetooth connection context in sendRFComm " + bluetoothAddress);
            result.Success = false;
            result.ErrorMessage = "No such bluetooth connection context in sendRFComm ";
            result.ErrorCode = 0x00A013;
            return result;
        }

        BluetoothConnectionContext btContext = null;
        Logger.log(LOGTAG, "before getting bt address in sendRFComm: " + bluetoothAddress, Logger.Level.DEBUG);
        synchronized (contextsMutex) {
            btContext = bluetoothConnectionContexts.get(bluetoothAddress);
        }
        Logger.log(LOGTAG, "after getting bt address in sendRFComm: " + bluetoothAddress, Logger.Level.DEBUG);

        if (btContext == null) {
            Log.d(LOGTAG, "btContext was null when trying to sendRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext was null when trying to sendRFComm";
            result.ErrorCode = 0x00A010;
            return result;
        }

        if (btContext.BluetoothSocket == null) {
            Log.d(LOGTAG, "btContext.BluetoothSocket was null when trying to sendRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was null when trying to sendRFComm";
            result.ErrorCode = 0x00A011;
            return result;
        }

        if (!btContext.BluetoothSocket.isConnected()) {
            Log.d(LOGTAG, "btContext.BluetoothSocket was not connected when trying to sendRFComm");
            result.Success = false;
            result.ErrorMessage = "btContext.BluetoothSocket was not connected when trying to sendRFComm";
            result.ErrorCode = 0x00A012;
            return result;
        }

        // Stored on the shared context, so later sends reuse the same stream.
        if (btContext.OutputStream == null) {
            try {
                btContext.OutputStream = btContext.BluetoothSocket.getOutputStream();
            } catch (Exception e) {
                result.Success = false;
                result.ErrorMessage = e.getMessage();
                result.ErrorCode = 0xA007;
                return result;
            }
        }

        if (btContext.OutputStream == null){
            result.Success = false;
            result.ErrorMessage = "Output stream is null";
            result.ErrorCode = 0xA008;
            return result;
        }
        Logger.debug(LOGTAG, "after null checks in sendRFComm: " + bluetoothAddress);
        try {
            // flush pushes any buffered bytes out before success is reported. A failure in either
            // call returns 0xA009, and whether part of the data went out is not reported.
            btContext.OutputStream.write(data);
            btContext.OutputStream.flush();
        } catch (Exception e) {
            result.Success = false;
            result.ErrorMessage = e.getMessage();
            result.ErrorCode = 0xA009;
            return result;
        }

        // Guarded so the byte-to-text conversion is skipped unless debug logging is on.
        if (Logger.DebugLevel() >= Logger.Level.DEBUG){
            Logger.debug(LOGTAG, String.format("sendRFComm: Wrote [%s]", Logger.ConvertBytes(data)));
        }

        // Success means write and flush returned without error, not that the device acknowledged
        // the data.
        result.Success = true;

        return result;
    }

}
