/*
 * Reports the Bluetooth adapter's status as TransmitterState values, both on request and by
 * pushing changes. Each instance registers a receiver for adapter state broadcasts when
 * constructed. The receiver maps each state and forwards it to the static callback set through
 * RegisterStateChangeCallback. GetTransmitterState queries the adapter directly instead of relying
 * on broadcasts. Because the callback is static, it is shared by every instance and the last
 * registration replaces earlier ones.
 */
package com.belbemex.swc.transmitter;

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
     * Stays null until RegisterStateChangeCallback is called; broadcasts that arrive before then
     * are dropped, not queued.
     */
    public static ITransmitterStateCallback _callback;

    // Create a BroadcastReceiver for handling ACTION_STATE_CHANGED.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default of -1 applies when the extra is absent; it reaches the default
                // branch, so no callback is made.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                Log.e("AndroidBT", "Bluetooth state change: " + state);
                // Read once, so a callback cleared meanwhile on another thread is not called.
                final ITransmitterStateCallback callback = _callback;
                if (callback == null)
                    return;

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        callback.OnStateChanged(new TransmitterState(TransmitterState.TRANSMITTER_TYPE_BLUETOOTH, TransmitterState.TRANSMITTER_STATUS_OFF));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        callback.OnStateChanged(new TransmitterState(TransmitterState.TRANSMITTER_TYPE_BLUETOOTH, TransmitterState.TRANSMITTER_STATUS_ON));
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        callback.OnStateChanged(new TransmitterState(TransmitterState.TRANSMITTER_TYPE_BLUETOOTH, TransmitterState.TRANSMITTER_STATUS_TURNING_ON));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        callback.OnStateChanged(new TransmitterState(TransmitterState.TRANSMITTER_TYPE_BLUETOOTH, TransmitterState.TRANSMITTER_STATUS_TURNING_OFF));
                        break;
                    // Unrecognised states, including -1, send nothing. GetTransmitterState reports
                    // ERROR for the same case.
                    default:
                        return;
                }
            }
        }
    };

    public Transmitter() {
        // UnityPlayer.currentActivity must be set before construction. The application context is
        // used so the registration is not bound to the activity's own context.
        Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        ctx.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Replaces the static callback for all instances; passing null silences further notifications.
     */
    public void RegisterStateChangeCallback(ITransmitterStateCallback callback) {
        _callback = callback;
    }

    public TransmitterState GetTransmitterState(int transmitterType) {
        switch (transmitterType) {
            case TransmitterState.TRANSMITTER_TYPE_BLUETOOTH:
                BluetoothAdapter mBluetoothAdapter;
                // The manager and adapter are looked up on every call rather than cached, so each
                // result reflects the current adapter.
                final BluetoothManager mBluetoothManager =
                        (BluetoothManager)UnityPlayer
                                .currentActivity
                                .getApplicationContext()
                                .getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                // A null adapter means the device has no Bluetooth, which is reported as MISSING
                // (0) rather than ERROR.
                if (mBluetoothAdapter == null) {
                    Log.e("AndroidBT", "Missing Bluetooth!");
                    return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_MISSING);
                }
                int state = mBluetoothAdapter.getState();
                Log.e("AndroidBT", "Bluetooth state " + state);
                switch (state)
                {
                case BluetoothAdapter.STATE_OFF:
                    return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_OFF);

                case BluetoothAdapter.STATE_ON:
                    return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_ON);

                case BluetoothAdapter.STATE_TURNING_ON:
                    return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_TURNING_ON);

                case BluetoothAdapter.STATE_TURNING_OFF:
                    return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_TURNING_OFF);

                // For example, an adapter state outside the four handled ones yields status 255
                // with type TRANSMITTER_TYPE_BLUETOOTH.
                default:
                    return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_ERROR);
                }
            // IRDA and any unknown type get MISSING without any hardware check. For example, type
            // 7 returns a state with type 7 and status 0.
            case TransmitterState.TRANSMITTER_TYPE_IRDA:
            default:
                return new TransmitterState(transmitterType, TransmitterState.TRANSMITTER_STATUS_MISSING);
        }
    }
}
