/*
 * Reports the device's Bluetooth adapter state as a TransmitterState, either on request or pushed
 * as it changes. Construction registers an inner receiver for adapter state broadcasts on the
 * application context of Unity's current activity, so that activity must exist first. Each
 * broadcast maps the platform state to a TRANSMITTER_STATUS_ value and passes it to the static
 * callback. Because that callback is static, the most recent RegisterStateChangeCallback from any
 * instance receives the events from every instance's receiver.
 */
package sri.device.communication.transmitter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Transmitter {
    /**
     * Null until a callback is registered; state changes that arrive earlier are only logged.
     */
    public static ITransmitterStateCallback _callback;

    /**
     * Only the four platform states below produce a callback; any other value is logged and then
     * dropped.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { 
            final String action = intent.getAction(); 
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) { 
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1); 
                Log.e("AndroidBT", "Bluetooth state change: " + state);
                // Checked after logging, so state changes before registration still appear in the
                // log. Read once, so a callback cleared meanwhile on another thread is not called.
                final ITransmitterStateCallback callback = _callback;
                if(callback == null) { return; }
                switch(state) { 
                case BluetoothAdapter.STATE_OFF:
                    callback.OnStateChanged(
                        new TransmitterState(
                            TransmitterState.TRANSMITTER_TYPE_BLUETOOTH, TransmitterState.TRANSMITTER_STATUS_OFF)
                    );
                    break; 
                case BluetoothAdapter.STATE_TURNING_OFF: 
                    callback.OnStateChanged(
                        new TransmitterState(
                            TransmitterState.TRANSMITTER_TYPE_BLUETOOTH, TransmitterState.TRANSMITTER_STATUS_TURNING_OFF)
                    );
                    break; 
                case BluetoothAdapter.STATE_TURNING_ON: 
                    callback.OnStateChanged(
                        new TransmitterState(
                            TransmitterState.TRANSMITTER_TYPE_BLUETOOTH, TransmitterState.TRANSMITTER_STATUS_TURNING_ON)
                    );
                    break; 
                case BluetoothAdapter.STATE_ON: 
                    callback.OnStateChanged(
                        new TransmitterState(
                            TransmitterState.TRANSMITTER_TYPE_BLUETOOTH, TransmitterState.TRANSMITTER_STATUS_ON)
                    );
                    break; 
                } 
            }
        } 
    };

    /**
     * Replaces any earlier callback for all instances, and passing null stops further delivery.
     */
    public void RegisterStateChangeCallback(ITransmitterStateCallback callback) {
        _callback = callback;
    }

    public Transmitter() {
        // Uses the application context rather than the activity itself, so the registration is not
        // tied to one activity.
        UnityPlayer.currentActivity.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }


    /**
     * Only the Bluetooth type is queried; any other type, IRDA included, drops out of the switch
     * to the MISSING result at the end.
     */
    public TransmitterState GetTransmitterState(int transmitterType) {
        switch (transmitterType) {
            case TransmitterState.TRANSMITTER_TYPE_BLUETOOTH: {
                BluetoothManager theBTMgr = (BluetoothManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter theBTAdapter = theBTMgr.getAdapter();
                // A null adapter means the device has no Bluetooth, which is reported as MISSING
                // rather than as an error.
                if(theBTAdapter == null) {
                    Log.e("AndroidBT", "Missing Bluetooth!");
                    return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_MISSING);
                }

                
                int state = theBTAdapter.getState();
                Log.e("AndroidBT", "Bluetooth state " + state);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_ON);
                    case BluetoothAdapter.STATE_TURNING_ON:
                        return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_TURNING_ON);
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_TURNING_OFF);
                    case BluetoothAdapter.STATE_OFF:
                        return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_OFF);
                    // An adapter state outside the four known ones becomes ERROR (255) here,
                    // whereas the broadcast path ignores such a state.
                    default:
                        return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_ERROR);
                }
            }
        }
        // For example, GetTransmitterState(1) returns type 1 with status MISSING (0).
        return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_MISSING);
    }
}
