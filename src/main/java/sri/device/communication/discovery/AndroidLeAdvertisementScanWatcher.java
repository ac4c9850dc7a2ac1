/*
 * Runs an LE advertisement scan through a BluetoothLeScanner and forwards every scan result to a
 * Callback. The same ScanCallback instance is passed to both startScan and stopScan, because the
 * platform identifies the scan to stop by that object. The isScanning flag is set when a start is
 * requested and cleared by stopScan, so stopScan returns false when no scan is marked running. A
 * null scanner makes every start and stop return false.
 */
package sri.device.communication.discovery;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

final class AndroidLeAdvertisementScanWatcher
{
	interface Callback
	{
		void onDeviceUpdated(ScanResult scanResult);
	}

	private final BluetoothLeScanner bluetoothLeScanner;
	private final Callback callback;
	private final ScanCallback leScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);
			callback.onDeviceUpdated(result);
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
			// A failed start leaves no scan to stop, so a later stopScan() returns false. A scan that
			// was already started still runs and stays to be stopped.
			if(errorCode != SCAN_FAILED_ALREADY_STARTED)
			{
				isScanning = false;
			}

			// These messages go to standard output, not to the module's Logger.
			switch (errorCode)
			{
				case SCAN_FAILED_ALREADY_STARTED:
					System.out.println("Scan already in progress");
					break;
				case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
					System.out.println("Scan failed because app couldn't be registered");
					break;
				case SCAN_FAILED_FEATURE_UNSUPPORTED:
					System.out.println("Power optimized scan is not supported");
					break;
				case SCAN_FAILED_INTERNAL_ERROR:
					System.out.println("Internal error so couldn't start scan");
					break;
				default:
					break;
			}
		}
	};
	private boolean isScanning;

	AndroidLeAdvertisementScanWatcher(BluetoothLeScanner bluetoothLeScanner, Callback callback)
	{
		this.bluetoothLeScanner = bluetoothLeScanner;
		this.callback = callback;
	}

	boolean startScan()
	{
		if(bluetoothLeScanner == null)
		{
			return false;
		}

		// No filters or settings are given, so every nearby advertisement is reported, including
		// repeats from the same device.
		bluetoothLeScanner.startScan(leScanCallback);
		isScanning = true;
		return true;
	}

	boolean stopScan()
	{
		if(!isScanning || bluetoothLeScanner == null)
		{
			return false;
		}

		bluetoothLeScanner.stopScan(leScanCallback);
		isScanning = false;
		return true;
	}

	boolean isScanning()
	{
		return isScanning;
	}
}
