/*
 * Watches Bluetooth link, pairing and bond broadcasts from construction until close, passing each
 * to an IBroadcastReceiverCallback. Every broadcast first reaches onStateChange with its raw
 * action; connect, disconnect and pairing requests then get their own callback as well. A pairing
 * request sets the static SawPairingRequest flag, and a bond state of none or bonded clears it.
 * With HandlePairingInApp set and a PIN present, the pairing broadcast is aborted and the PIN is
 * handed to ConnectionUtils. The constructor registers on the given context, so close must be
 * called once to unregister.
 */
package sri.device.communication.transmitter;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

import sri.device.communication.Logger;
import sri.device.communication.connection.ConnectionUtils;

public class BluetoothConnectionReceiver extends BroadcastReceiver {

    private final String LOGTAG = "SWC_BCR";
    private IBroadcastReceiverCallback mbroadcastReceiverCallback;
    private Context mContext;
    /**
     * Shared by all instances: true from a pairing request until a later bond state of none or
     * bonded, and left true while bonding is still in progress.
     */
    public static volatile boolean SawPairingRequest = false;
    /**
     * Defaults to false, so the pairing broadcast passes on untouched unless a caller opts in.
     */
    public boolean HandlePairingInApp = false;

    public BluetoothConnectionReceiver(Context context, IBroadcastReceiverCallback receiverCallback) {
        this.mContext = context;
        this.mbroadcastReceiverCallback = receiverCallback;

        final IntentFilter btIntentFilter = new IntentFilter();
        btIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        btIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        btIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        btIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        btIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Registering here means broadcasts can arrive as soon as the constructor returns, so the
        // callback has to be ready before the receiver is built.
        this.mContext.registerReceiver(this, btIntentFilter);
        Logger.setBroadCastReceiverCallback(mbroadcastReceiverCallback);
    }

    private boolean isConfirmationVariant(int variant) {
        return variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // The device extra is read without a null check, so every registered action must carry
        // EXTRA_DEVICE.
        Logger.info(LOGTAG, String.format("Received device[%s] state[%s]", device.getAddress(), action));

        mbroadcastReceiverCallback.onStateChange(device.getAddress(), action);

        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                mbroadcastReceiverCallback.onConnect(device.getAddress());
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                mbroadcastReceiverCallback.onDisconnect(device.getAddress());
                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST: {
                // Both extras default to -1 when missing, and the PIN is only used when it is zero
                // or more.
                final int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
                final int rawPin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, -1);
                String pin = "";
                if (rawPin >= 0) {
                    // Pads to six digits, so a raw key of 1234 becomes "001234"; Locale.US keeps
                    // the digits ASCII.
                    pin = String.format(Locale.US, "%06d", rawPin);
                }
                SawPairingRequest = true;
                mbroadcastReceiverCallback.onPairingRequest(device.getAddress(), variant, pin);
                // Take over the pairing dialog when the app supplies the PIN itself
                if(HandlePairingInApp && pin.length() > 0) {
                    this.abortBroadcast();
                    // Only reached when a PIN string exists, so ConnectionUtils never gets the
                    // empty string.
                    ConnectionUtils.setPendingPin(pin);
                }
            } break;
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // A missing extra is reported as "BOND_STATE:-1", after the plain action string
                // has already been sent above.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                mbroadcastReceiverCallback.onStateChange(device.getAddress(), "BOND_STATE:" + state);
                if(state == BluetoothDevice.BOND_NONE || state == BluetoothDevice.BOND_BONDED) {
                    SawPairingRequest = false;
                }
        }
    }

    public void close() {
        mContext.unregisterReceiver(this);
    }
}
