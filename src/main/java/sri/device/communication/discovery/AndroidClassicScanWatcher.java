/*
 * Drives classic Bluetooth discovery on an adapter and forwards its broadcasts to a Callback. The
 * constructor registers a receiver for device-found, name-changed and discovery-finished
 * broadcasts. Found and name-changed broadcasts go to onDeviceFound and onDeviceUpdated, and a
 * finished run goes to onDiscoveryFinished. A discovery run ends by itself, so the
 * continueAdapterScanning flag decides whether onDiscoveryFinished restarts discovery or reports
 * onScanFinished. startScan sets that flag and stopScan clears it.
 */
package sri.device.communication.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import sri.device.communication.Logger;

final class AndroidClassicScanWatcher
{
	interface Callback
	{
		void onDeviceFound(Intent intent);
		void onDeviceUpdated(Intent intent);
		void onScanFinished();
	}

	private final IntentFilter bluetoothFilter = new IntentFilter();
	private final BroadcastReceiver broadcastReceiver;
	private final Context context;
	private final BluetoothAdapter bluetoothAdapter;
	private final Callback callback;

	private final String logTag;
	/**
	 * True from startScan until stopScan or a failed restart, so it spans the gaps between
	 * discovery runs.
	 */
	private boolean continueAdapterScanning;

	AndroidClassicScanWatcher(String logTag, Context context, BluetoothAdapter bluetoothAdapter, Callback callback)
	{
		this.logTag = logTag;

		this.context = context;
		this.bluetoothAdapter = bluetoothAdapter;
		this.callback = callback;

		bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				final String action = intent.getAction();
				Logger.trace(logTag, String.format("BroadcastReceiver.onReceive: action[%1$s], data[%2$s] adapterState[%3$d]", action, intent.getDataString(), bluetoothAdapter.getState()));

				if(BluetoothDevice.ACTION_FOUND.equals(action))
				{
					callback.onDeviceFound(intent);
				}

				if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action))
				{
					callback.onDeviceUpdated(intent);
				}

				// The checks are separate ifs, but a broadcast has a single action, so at most one
				// branch runs.
				if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
				{
					onDiscoveryFinished();
				}
			}
		};

		Logger.info(logTag, "Registering Receiver. If you ever see this again in this session, this is bad.");
		// Registration happens at construction, so broadcasts reach the callback from here on, not
		// only after startScan.
		context.registerReceiver(broadcastReceiver, bluetoothFilter);
	}

	boolean startScan()
	{
		continueAdapterScanning = true;
		return bluetoothAdapter.startDiscovery();
	}

	boolean stopScan()
	{
		continueAdapterScanning = false;
		return bluetoothAdapter.cancelDiscovery();
	}

	boolean isScanning()
	{
		// Stays true between runs while the flag is set, and also whenever the adapter reports
		// discovery in progress, even if this class did not start it.
		return continueAdapterScanning || bluetoothAdapter.isDiscovering();
	}

	private void onDiscoveryFinished()
	{
		// After stopScan the cancelled run ends here with the flag cleared, so the caller is told
		// the scan finished instead of it being restarted.
		if(!continueAdapterScanning)
		{
			callback.onScanFinished();
			return;
		}

		// Discovery ends on its own; restart it until stopScan() is called. A restart that fails,
		// as when the radio is switched off, ends the scan.
		if(!bluetoothAdapter.startDiscovery())
		{
			continueAdapterScanning = false;
			callback.onScanFinished();
		}
	}
}
