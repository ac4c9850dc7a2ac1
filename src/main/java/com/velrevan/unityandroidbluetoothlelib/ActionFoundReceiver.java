/*
 * Turns system Bluetooth broadcasts from classic discovery into messages for Unity. Each found
 * device is added to the shared devicesLeftToCheck queue and reported at once. The end of
 * discovery is forwarded as OnDiscoveryFinished. A UUID broadcast reports the device once for each
 * advertised UUID that is in the connection state's filter list, then asks Helpers to take the
 * next queued device. That last step forms a loop: RetrieveServicesForNextDevice removes one
 * queued device and, for a non-LE device, starts an SDP fetch whose answer comes back here as
 * ACTION_UUID.
 */
package com.velrevan.unityandroidbluetoothlelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionFoundReceiver extends BroadcastReceiver {

    ArrayList<String> mSacredDeviceNames = new ArrayList<String>(Arrays.asList("Predator", "Petrel", "NERD", "Perdix", "NERD 2"));

    private BluetoothConnectionState connectionState;

    public ActionFoundReceiver(BluetoothConnectionState connectionState)
    {
        this.connectionState = connectionState;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        String action = intent.getAction();

        if ( BluetoothDevice.ACTION_FOUND.equals( action ) )
        {
            Helpers.androidBluetoothLog("Found a device!");
            BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

            // The device stays in the static queue until RetrieveServicesForNextDevice removes it,
            // and that queue is shared by every receiver and state instance.
            BluetoothConnectionState.devicesLeftToCheck.add(device);
            Helpers.SendDiscoveredDevice(device, connectionState);
        }
        else if ( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) )
        {
            Helpers.androidBluetoothLog("Finished Discovery!");
            Helpers.UnitySend( "OnDiscoveryFinished", "");
        }
        else if (BluetoothDevice.ACTION_UUID.equals(action))
        {
            // This is when we can be guaranteed to have an up-to-date list of the device's UUIDs,
            // so a good time to make the UUID list.
            Helpers.androidBluetoothLog("Fetched some uuids.");
            BluetoothDevice deviceExtra =  intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

            Helpers.androidBluetoothLog("DeviceExtra address - " + deviceExtra.getAddress());

            if (uuidExtra != null) {
                for(Parcelable p : uuidExtra)
                {

                    // Only UUIDs in the filter list cause a report, so an empty filter reports
                    // nothing here, and a device matching two filter UUIDs is reported twice, once
                    // per UUID.
                    if(connectionState.getUUIDList().contains(((ParcelUuid) p).getUuid()))
                       Helpers.sendDiscoveredDevice(deviceExtra, ((ParcelUuid) p).getUuid().toString(), connectionState);

                    Helpers.androidBluetoothLog("uuidExtra - " + p);
                }
            }
            else {
                Helpers.androidBluetoothLog("uuidExtra is still null");

            }
            // Runs whether or not any UUIDs arrived, so a fetch that returns none still moves the
            // queue on by one device.
            Helpers.RetrieveServicesForNextDevice(connectionState);
        }

    }
}
