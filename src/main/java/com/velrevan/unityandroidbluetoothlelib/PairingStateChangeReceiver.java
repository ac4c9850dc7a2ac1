/*
 * Listens for bond-state broadcasts, reports each change to Unity as JSON, and when a device
 * becomes bonded opens a fresh GATT connection to it with the callback given at construction. That
 * callback must be a BluetoothGattCallbackImpl, since it is cast to that type before reconnecting.
 */
package com.velrevan.unityandroidbluetoothlelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mjson.Json;

public class PairingStateChangeReceiver extends BroadcastReceiver{

	BluetoothConnectionState _connectionState;
	BluetoothGattCallback _mGattCallback;
	Context mContext;
	
	public PairingStateChangeReceiver(Context c, BluetoothGattCallback mGattCallback, BluetoothConnectionState connectionState){
		_connectionState = connectionState;
		_mGattCallback = mGattCallback;
		mContext = c;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

	        // Only bond-state changes are handled; any other action passes through with no effect.
	        switch(action){
	            case BluetoothDevice.ACTION_BOND_STATE_CHANGED: 
	                OnActionBondStateChanged(intent); 
	                break;  
	        }
	    }

    private void OnActionBondStateChanged(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Both bond states default to -1 when the extra is absent, and that -1 is passed on to
        // Unity unchanged.
        final int state        = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
        final int prevState    = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
        final Json message = Json.object().set("State", state).set("PreviousState", prevState).set("Address",device.getAddress());
        Helpers.UnitySend("OnActionBondStateChanged", message.toString());
        
        if (state == BluetoothDevice.BOND_BONDED) {
			//Reconnect now that the device is bonded
        	((BluetoothGattCallbackImpl)_mGattCallback).reset();
			device.connectGatt(mContext, false, _mGattCallback);
		}
    }
}
