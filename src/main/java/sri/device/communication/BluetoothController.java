/*
 * Wraps the device's Bluetooth adapter, fetched once in the constructor, to switch the radio on or
 * off and read its state, and forwards log-level changes to Logger.
 */
package sri.device.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class BluetoothController {
	private Context mContext;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mAdapter;
	
	public BluetoothController(){
		// UnityPlayer.currentActivity must already be set when the controller is built; the
		// application context is kept rather than the activity.
		mContext = UnityPlayer.currentActivity.getApplicationContext();
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = mBluetoothManager.getAdapter();
	}
	
	public void EnableBluetooth(){
		this.mAdapter.enable();
	}
	
	public void DisableBluetooth(){
		this.mAdapter.disable();
	}
	
	public void ResetBluetooth(){
		this.mAdapter.disable();
		this.mAdapter.enable();
	}
	
	public boolean IsBluetoothEnabled(){
		return this.mAdapter.isEnabled();
	}
	
	/**
	 * @param logLevel one of the Logger.Level values
	 */
	public void SetLogLevel(int logLevel)
	{
		Logger.setLogLevel(logLevel);
	}
}
