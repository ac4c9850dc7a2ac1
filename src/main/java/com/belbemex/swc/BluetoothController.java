/*
 * Wraps the device's Bluetooth adapter for a Unity host. The constructor looks the adapter up once
 * through the current activity. The public methods switch the radio on or off, report whether it
 * is on, and set the shared logger threshold.
 */
package com.belbemex.swc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class BluetoothController {
    private BluetoothAdapter mAdapter;
    private BluetoothManager mBluetoothManager;
    private Context mContext;

    /**
     * Needs UnityPlayer.currentActivity to be set when called. Only the application context is
     * kept in a field, not the activity.
     */
    public BluetoothController() {
        Activity activity = UnityPlayer.currentActivity;
        mContext = activity.getApplicationContext();
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = mBluetoothManager.getAdapter();
    }

    public void EnableBluetooth() {
        mAdapter.enable();
    }

    public void DisableBluetooth() {
        mAdapter.disable();
    }

    /**
     * Issues disable and then enable back to back, without waiting for the adapter state to change
     * in between.
     */
    public void ResetBluetooth() {
        mAdapter.disable();
        mAdapter.enable();
    }

    public boolean IsBluetoothEnabled() {
        return mAdapter.isEnabled();
    }

    //3 - INFO+
    //4 - DEBUG+ (default level)
    //5 - SPAM (ALL AVAILABLE LOGS)
    public void SetLogLevel(int level) {
        Logger.setLogLevel(level);
    }
}
