/*
 * Runs Bluetooth device discovery by classic discovery, LE advertisement scanning or both, and
 * reports devices through an IScanForDevicesCallback. The two watchers built in
 * remainingDiscovererSetup feed raw intents and scan results back into this class. Those are
 * packaged as DiscoveredDevice objects and passed to publishDiscoveredDevice, which keeps one
 * cached object per address for the current scan and merges later sightings into it.
 * ScanForDevices clears that cache and records the started type in activeScanType, which
 * StopScanForDevices reads to report what it stopped.
 */
package sri.device.communication.discovery;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import sri.device.communication.Logger;

public class DeviceDiscoverer
	{
	IScanForDevicesCallback mCallback;
	private Context mContext;
	private BluetoothAdapter bluetoothAdapter;
	private AndroidClassicScanWatcher classicScanWatcher;
	private AndroidLeAdvertisementScanWatcher leAdvertisementScanWatcher;
	private final String LOGTAG = "SWC_DD";
	/**
	 * One entry per device address for the current scan; cleared by ScanForDevices, so a device
	 * seen in an earlier scan is reported as new again.
	 */
	private final HashMap<String, DiscoveredDevice> discoveredDevicesByAddress = new HashMap<String, DiscoveredDevice>();
	/**
	 * ScanType of the last scan started successfully, UNKNOWN when none ran or after a stop; it
	 * only fills StopScanForDevicesResult.
	 */
	private int activeScanType = ScanType.UNKNOWN;

	/**
	 * Only looks up the adapter; unlike the other constructors it sets no callback and builds no
	 * scan watchers.
	 */
	public DeviceDiscoverer(Context context)
		{
		Logger.info(LOGTAG, "DeviceDiscoverer(Context)");
		mContext = context;
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		}

	public DeviceDiscoverer(Context context, IScanForDevicesCallback callback)
		{
		Logger.info(LOGTAG, "DeviceDiscoverer(Context, IScanForDevicesCallback)");
		mContext = context;
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		mCallback = callback;
		remainingDiscovererSetup();
		}

	public DeviceDiscoverer(IScanForDevicesCallback callback)
	{
		Logger.info(LOGTAG, "DeviceDiscoverer(IScanForDevicesCallback)");

		final Activity unityActivity = UnityPlayer.currentActivity;
		// The application context is stored rather than the activity itself.
		mContext = unityActivity.getApplicationContext();
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

		bluetoothAdapter = bluetoothManager.getAdapter();

		mCallback = callback;
		remainingDiscovererSetup();
	}

	private void remainingDiscovererSetup()
	{
		// Null when there is no adapter or it offers no LE scanner. The LE watcher then refuses to
		// start.
		final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;

		// Classic finish events go straight to the caller, while found and name-change intents go
		// through the packaging and merge path.
		classicScanWatcher = new AndroidClassicScanWatcher(LOGTAG, mContext, bluetoothAdapter, new AndroidClassicScanWatcher.Callback()
		{
			@Override
			public void onDeviceFound(Intent intent)
			{
				onClassicDeviceFound(intent);
			}

			@Override
			public void onDeviceUpdated(Intent intent)
			{
				onClassicDeviceUpdated(intent);
			}

			@Override
			public void onScanFinished()
			{
				mCallback.OnScanFinished();
			}
		});

		// Every advertisement is handled as an update, so a device first seen by LE is reported
		// through OnDeviceUpdated, not OnDeviceDiscovered.
		leAdvertisementScanWatcher = new AndroidLeAdvertisementScanWatcher(bluetoothLeScanner, new AndroidLeAdvertisementScanWatcher.Callback()
		{
			@Override
			public void onDeviceUpdated(ScanResult scanResult)
			{
				onLeAdvertisementUpdated(scanResult);
			}
		});
	}

	/**
	 * Empty when there is no adapter. Without an LE scanner, which the platform also gives as null
	 * while Bluetooth is off, the LE-only type is left out.
	 */
	public int[] GetAvailableScanTypes()
	{
		if(bluetoothAdapter == null)
		{
			return new int[] {};
		}

		if (bluetoothAdapter.getBluetoothLeScanner() == null)
		{
			return new int[] { ScanType.BLUETOOTH_DUAL, ScanType.BLUETOOTH_CLASSIC };
		}

		return new int[] { ScanType.BLUETOOTH_LOW_ENERGY, ScanType.BLUETOOTH_DUAL, ScanType.BLUETOOTH_CLASSIC };
	}

	public ScanForDevicesResult ScanForDevices(int scanTypeToRun)
	{
		discoveredDevicesByAddress.clear();

		if(scanTypeToRun == ScanType.BLUETOOTH_DUAL)
		{
			return scanForDual();
		}

		// Classic, unknown and mixed requests run classic discovery but report BLUETOOTH_DUAL.
		// Every other code, including LE_ADVERTISEMENT, runs the LE scan reported as
		// BLUETOOTH_LOW_ENERGY.
		if(scanTypeToRun == ScanType.BLUETOOTH_CLASSIC || scanTypeToRun == ScanType.UNKNOWN || scanTypeToRun == ScanType.MIXED)
		{
			return scanForClassic(ScanType.BLUETOOTH_DUAL);
		}

		return scanForLe(ScanType.BLUETOOTH_LOW_ENERGY);
	}

	private ScanForDevicesResult scanForClassic(int initiatedScanType)
	{
		// Both watchers are stopped first so a scan left from an earlier call stops delivering;
		// their return values are ignored.
		classicScanWatcher.stopScan();
		leAdvertisementScanWatcher.stopScan();

		final boolean canScanClassic = classicScanWatcher.startScan();
		final ScanForDevicesResult result = new ScanForDevicesResult();
		result.InitiatedScanType = initiatedScanType;
		result.Success = canScanClassic;

		activeScanType = canScanClassic ? initiatedScanType : ScanType.UNKNOWN;

		if(!canScanClassic)
		{
			// The message embeds the adapter's integer state from getState().
			result.ErrorMessage = String.format("%1$s_ERROR_SCANFAIL_STATE_%2$s", LOGTAG, bluetoothAdapter.getState());
			Logger.error(LOGTAG, String.format("ScanForDevices: Unable to scan classic, state %s", bluetoothAdapter.getState()));
		}

		return result;
	}

	private ScanForDevicesResult scanForLe(int initiatedScanType)
	{
		classicScanWatcher.stopScan();
		leAdvertisementScanWatcher.stopScan();

		// False only when the adapter has no LE scanner. A start the platform rejects later still
		// counts as success here; the rejection arrives through onScanFailed.
		boolean canScanLe = leAdvertisementScanWatcher.startScan();
		ScanForDevicesResult result = new ScanForDevicesResult();
		result.InitiatedScanType = initiatedScanType;
		result.Success = canScanLe;

		activeScanType = canScanLe ? initiatedScanType : ScanType.UNKNOWN;

		if(!canScanLe)
		{
			result.ErrorMessage = "Bluetooth LE scan is not available on this adapter.";
			Logger.error(LOGTAG, "ScanForDevices: Unable to scan LE (scanner unavailable)");
		}

		return result;
	}

	private ScanForDevicesResult scanForDual()
	{
		classicScanWatcher.stopScan();
		leAdvertisementScanWatcher.stopScan();

		boolean canScanClassic = classicScanWatcher.startScan();
		boolean canScanLe = leAdvertisementScanWatcher.startScan();

		ScanForDevicesResult result = new ScanForDevicesResult();
		result.InitiatedScanType = ScanType.BLUETOOTH_DUAL;
		// Succeeds if either scan started. For example classic true and LE false gives Success
		// true, type BLUETOOTH_DUAL and only a warning, with no ErrorMessage.
		result.Success = canScanClassic || canScanLe;

		activeScanType = result.Success ? ScanType.BLUETOOTH_DUAL : ScanType.UNKNOWN;

		// Only one of the two scans could be started.
		if(result.Success && (!canScanClassic || !canScanLe))
		{
			Logger.warn(LOGTAG, String.format("ScanForDevices: partial dual scan classic[%1$b] le[%2$b]", canScanClassic, canScanLe));
			return result;
		}

		if(!canScanClassic && !canScanLe)
		{
			result.ErrorMessage = String.format("%1$s_ERROR_SCANFAIL_CLASSIC_%2$b_LE_%3$b", LOGTAG, canScanClassic, canScanLe);
			Logger.error(LOGTAG, String.format("ScanForDevices: Unable to start dual scan classic[%1$b] le[%2$b]", canScanClassic, canScanLe));
		}

		return result;
	}

	private void onClassicDeviceFound(Intent intent)
	{
		final DiscoveredDevice packaged = getPackagedDiscoveredDeviceFromIntent(intent);
		// A classic ACTION_FOUND for an address not yet cached is reported as discovered.
		publishDiscoveredDevice(packaged, false);
	}

	private void onClassicDeviceUpdated(Intent intent)
	{
		final DiscoveredDevice packaged = getPackagedDiscoveredDeviceFromIntent(intent);
		// Name-change broadcasts go through as updates, merging a new name into the cached entry.
		publishDiscoveredDevice(packaged, true);
	}

	private void onLeAdvertisementUpdated(ScanResult scanResult)
	{
		final DiscoveredDevice packaged = getPackagedDiscoveredDeviceFromAdvertisement(scanResult);
		publishDiscoveredDevice(packaged, true);
	}

	/**
	 * Lists paired devices with no RSSI, so each carries DEFAULT_SIGNAL_STRENGTH. The array
	 * follows the set's iteration order, and Success is set true.
	 */
	private GetBondedDevicesResult GetBondedDevices()
	{
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

		GetBondedDevicesResult result = new GetBondedDevicesResult();
		DiscoveredDevice[] packagedBondedDevices = new DiscoveredDevice[bondedDevices.size()];
		result.Success = true;

		int i = 0;
		for(BluetoothDevice device : bondedDevices)
		{
			packagedBondedDevices[i] = packageClassicDiscoveredDevice(device, DiscoveredDevice.DEFAULT_SIGNAL_STRENGTH);
			i++;
		}

		result.BondedDevices = packagedBondedDevices;
		return result;
	}

	private DiscoveredDevice getPackagedDiscoveredDeviceFromIntent(Intent intent)
	{
		final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Without an RSSI extra the value falls back to DEFAULT_SIGNAL_STRENGTH, which
		// publishDiscoveredDevice treats as no reading.
		final short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) DiscoveredDevice.DEFAULT_SIGNAL_STRENGTH);

		return packageClassicDiscoveredDevice(device, rssi);
	}

	private DiscoveredDevice getPackagedDiscoveredDeviceFromAdvertisement(ScanResult scanResult)
	{
		BluetoothDevice device = scanResult.getDevice();
		int rssi = scanResult.getRssi();
		DiscoveredDevice discoveredDevice = packageLeAdvertisementDiscoveredDevice(device, rssi);
		// These replace the base placeholders and are null when the record lacks them;
		// publishDiscoveredDevice skips null values when merging.
		discoveredDevice.ServiceUUID = getFirstServiceUuid(scanResult);
		discoveredDevice.ManufacturerData = getManufacturerData(scanResult);
		return discoveredDevice;
	}

	/**
	 * Only the first advertised service UUID is kept, as its standard string form; any others are
	 * dropped.
	 */
	private static String getFirstServiceUuid(ScanResult scanResult)
	{
		if (scanResult == null || scanResult.getScanRecord() == null)
		{
			return null;
		}
		List<ParcelUuid> uuids = scanResult.getScanRecord().getServiceUuids();
		if (uuids == null || uuids.isEmpty())
		{
			return null;
		}
		return uuids.get(0).toString();
	}

	private static byte[] getManufacturerData(ScanResult scanResult)
	{
		if (scanResult == null || scanResult.getScanRecord() == null)
		{
			return null;
		}
		SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
		if (manufacturerData == null || manufacturerData.size() == 0)
		{
			return null;
		}
		// SparseArray keeps its keys sorted, so this is the data for the lowest company identifier
		// key; the identifier itself is not kept.
		return manufacturerData.valueAt(0);
	}

	// Connection kinds: 0 = unknown, 1 = classic, 2 = BLE.
	private DiscoveredDevice packageClassicDiscoveredDevice(BluetoothDevice device, int rssi)
	{
		final DiscoveredDevice packaged = packageBaseDiscoveredDevice(device, rssi);

		// Dual-mode and unknown-type devices are reported as classic here; only a device typed LE
		// keeps LE.
		switch(device.getType())
		{
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				packaged.ConnectionKind = BluetoothDevice.DEVICE_TYPE_CLASSIC;
				break;
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				packaged.ConnectionKind = BluetoothDevice.DEVICE_TYPE_CLASSIC;
				break;
			case BluetoothDevice.DEVICE_TYPE_LE:
				packaged.ConnectionKind = BluetoothDevice.DEVICE_TYPE_LE;
				break;
			case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
			default:
				packaged.ConnectionKind = BluetoothDevice.DEVICE_TYPE_CLASSIC;
		}

		return packaged;
	}

	private DiscoveredDevice packageLeAdvertisementDiscoveredDevice(BluetoothDevice device, int rssi)
	{
		DiscoveredDevice packaged = packageBaseDiscoveredDevice(device, rssi);
		packaged.ConnectionKind = BluetoothDevice.DEVICE_TYPE_LE;
		return packaged;
	}

	private DiscoveredDevice packageBaseDiscoveredDevice(BluetoothDevice device, int rssi)
	{
		// Fields that merging treats as absent start as placeholders: an empty UUID and empty
		// data. Connected is false for every packaged device.
		final DiscoveredDevice packaged = new DiscoveredDevice();
		packaged.Bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
		packaged.Connected = false;
		packaged.Name = device.getName();
		// The hardware address serves as the Id and as the cache key.
		packaged.Id = device.getAddress();
		packaged.SignalStrength = rssi;
		packaged.ServiceUUID = "";
		packaged.ManufacturerData = new byte[] {};
		return packaged;
	}

	/**
	 * The first sighting of an address stores this object and reports it as discovered or updated
	 * per wasUpdated. Later sightings merge into the cached object and report it as updated, so
	 * callers keep receiving the same instance.
	 */
	private void publishDiscoveredDevice(DiscoveredDevice device, boolean wasUpdated)
	{
		if(device == null || device.Id == null)
		{
			return;
		}

		final DiscoveredDevice cachedDevice = discoveredDevicesByAddress.get(device.Id);

		if(cachedDevice == null)
		{
			discoveredDevicesByAddress.put(device.Id, device);

			if(wasUpdated)
			{
				mCallback.OnDeviceUpdated(device);
			}
			else
			{
				mCallback.OnDeviceDiscovered(device);
			}

			return;
		}

		// A blank name, DEFAULT_SIGNAL_STRENGTH, an unknown kind or an empty UUID never overwrite
		// cached values, while Bonded and Connected always do. For example, a classic find at RSSI
		// -60 followed by an advertisement at -72 with a UUID leaves the entry at -72, kind LE,
		// with that UUID.
		if(device.Name != null && !device.Name.isEmpty())
		{
			cachedDevice.Name = device.Name;
		}

		cachedDevice.Bonded = device.Bonded;
		cachedDevice.Connected = device.Connected;

		if(device.SignalStrength != DiscoveredDevice.DEFAULT_SIGNAL_STRENGTH)
		{
			cachedDevice.SignalStrength = device.SignalStrength;
		}

		if(device.ConnectionKind != BluetoothDevice.DEVICE_TYPE_UNKNOWN)
		{
			cachedDevice.ConnectionKind = device.ConnectionKind;
		}

		if(device.ServiceUUID != null && ! device.ServiceUUID.isEmpty())
		{
			cachedDevice.ServiceUUID = device.ServiceUUID;
		}

		// The empty array from a classic result keeps earlier advertisement bytes.
		if(device.ManufacturerData != null && device.ManufacturerData.length > 0)
		{
			cachedDevice.ManufacturerData = device.ManufacturerData;
		}

		mCallback.OnDeviceUpdated(cachedDevice);
	}

	public StopScanForDevicesResult StopScanForDevices()
	{
		StopScanForDevicesResult result = new StopScanForDevicesResult();
		// Also true while the adapter reports discovery in progress, even discovery this class did
		// not start.
		final boolean wasScanning = classicScanWatcher.isScanning();

		// LE is stopped in every case; this is true only when an LE scan was marked running.
		final boolean canStopLeAdvertisementScan = leAdvertisementScanWatcher.stopScan();

		// With no classic scan running, a stopped LE scan is reported as LE_ADVERTISEMENT, even
		// one started as BLUETOOTH_LOW_ENERGY.
		if(!wasScanning && canStopLeAdvertisementScan)
		{
			result.InitiatedScanType = ScanType.LE_ADVERTISEMENT;
			result.Success = true;

			activeScanType = ScanType.UNKNOWN;

			return result;
		}

		// Reached for classic or dual scans, or when nothing was running. The reported type falls
		// back to BLUETOOTH_DUAL when no scan is recorded.
		final boolean canScanClassicStop = classicScanWatcher.stopScan();
		result.InitiatedScanType = activeScanType == ScanType.UNKNOWN ? ScanType.BLUETOOTH_DUAL : activeScanType;
		activeScanType = ScanType.UNKNOWN;

		// The failure comes from cancelDiscovery returning false.
		if(!canScanClassicStop)
		{
			result.Success = false;
			result.ErrorCode = 40976;
			result.ErrorMessage = "Could not stop Bluetooth Discovery (unknown reason)";
			return result;
		}

		result.Success = true;
		return result;
	}
}
