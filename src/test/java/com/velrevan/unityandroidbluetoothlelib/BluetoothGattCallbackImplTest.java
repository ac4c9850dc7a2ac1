/*
 * Checks that a disconnect reported with status 133 makes the GATT callback reconnect the same
 * BluetoothGatt object instead of closing it.
 */
package com.velrevan.unityandroidbluetoothlelib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sri.device.communication.LaunchedApp;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGattCallbackImplTest {
    @Test
    public void aDisconnectWithStatus133ReconnectsTheSameGatt() {
        // The app is launched first so its activity can serve as the Context for connectGatt.
        Activity activity = LaunchedApp.launch();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("10:00:00:00:00:33");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattCallbackImpl callback = new BluetoothGattCallbackImpl(new BluetoothConnectionState());
        BluetoothGatt gatt = device.connectGatt(activity, false, callback);

        // The callback is called directly, as the Bluetooth stack would after a failed link, with
        // status 133 and STATE_DISCONNECTED.
        callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);

        // The shadow GATT must be connected and not closed afterwards, meaning the callback
        // reconnected through the same object rather than closing it.
        assertTrue(shadowOf(gatt).isConnected());
        assertFalse(shadowOf(gatt).isClosed());
    }
}
