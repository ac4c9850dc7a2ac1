/*
 * Checks Transmitter. GetTransmitterState maps the adapter's state to a status, and a registered
 * callback receives each ACTION_STATE_CHANGED broadcast as "OnStateChanged type status". Setup
 * launches the app before making the transmitter and registering the recorder, so every broadcast
 * in a test goes to a callback that is already registered.
 */
package sri.device.communication.transmitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import sri.device.communication.LaunchedApp;
import sri.device.communication.UnityCallbacks;

@RunWith(RobolectricTestRunner.class)
public class TransmitterTest {
    private final UnityCallbacks unity = new UnityCallbacks();
    private Activity activity;
    private Transmitter transmitter;

    @Before
    public void registerUnitysCallback() {
        activity = LaunchedApp.launch();
        transmitter = new Transmitter();
        transmitter.RegisterStateChangeCallback(unity);
    }

    /**
     * Idles the main looper so the broadcast reaches the transmitter's receiver before the calls
     * are read.
     */
    private void broadcastState(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int status(int type) {
        return transmitter.GetTransmitterState(type).TransmitterStatus;
    }

    @Test
    public void reportsTheRadioStateAndForwardsItsChanges() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals(TransmitterState.TRANSMITTER_STATUS_TURNING_ON, status(TransmitterState.TRANSMITTER_TYPE_BLUETOOTH));

        broadcastState(BluetoothAdapter.STATE_ON);
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        // STATE_ON and STATE_TURNING_OFF are forwarded with status 1 and 3 for type 0, the
        // Bluetooth type, since only the Bluetooth radio is broadcasting.
        assertEquals(Arrays.asList("OnStateChanged 0 1", "OnStateChanged 0 3"), unity.calls);
    }

    @Test
    public void otherStatesAreErrorsOrMissingAndSendNothing() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_BLE_ON);
        // STATE_BLE_ON is not one of the on, off and turning states, so it maps to the error
        // status.
        assertEquals(TransmitterState.TRANSMITTER_STATUS_ERROR, status(TransmitterState.TRANSMITTER_TYPE_BLUETOOTH));
        // IrDA reports the missing status even though an adapter exists.
        assertEquals(TransmitterState.TRANSMITTER_STATUS_MISSING, status(TransmitterState.TRANSMITTER_TYPE_IRDA));
        broadcastState(BluetoothAdapter.STATE_BLE_ON);
        // The BLE-on broadcast is not forwarded at all.
        assertEquals(Collections.emptyList(), unity.calls);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without Bluetooth support, the Bluetooth type also reports the missing status.
        assertEquals(TransmitterState.TRANSMITTER_STATUS_MISSING, status(TransmitterState.TRANSMITTER_TYPE_BLUETOOTH));
    }
}
