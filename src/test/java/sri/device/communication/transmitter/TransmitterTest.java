package sri.device.communication.transmitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import sri.device.communication.LaunchedApp;
import sri.device.communication.UnityCallbacks;

@RunWith(RobolectricTestRunner.class)
public class TransmitterTest {
    private static void broadcastState(Activity activity, int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int status(Transmitter transmitter, int type) {
        return transmitter.GetTransmitterState(type).TransmitterStatus;
    }

    @Test
    public void reportsTheRadioStateAndForwardsItsChanges() {
        Activity activity = LaunchedApp.launch();
        UnityCallbacks unity = new UnityCallbacks();
        Transmitter transmitter = new Transmitter();
        transmitter.RegisterStateChangeCallback(unity);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals(TransmitterState.TRANSMITTER_STATUS_TURNING_ON, status(transmitter, TransmitterState.TRANSMITTER_TYPE_BLUETOOTH));

        broadcastState(activity, BluetoothAdapter.STATE_ON);
        broadcastState(activity, BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(Arrays.asList("OnStateChanged 0 1", "OnStateChanged 0 3"), unity.calls);
    }

    @Test
    public void otherStatesAreErrorsOrMissingAndSendNothing() {
        Activity activity = LaunchedApp.launch();
        UnityCallbacks unity = new UnityCallbacks();
        Transmitter transmitter = new Transmitter();
        transmitter.RegisterStateChangeCallback(unity);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_BLE_ON);
        assertEquals(TransmitterState.TRANSMITTER_STATUS_ERROR, status(transmitter, TransmitterState.TRANSMITTER_TYPE_BLUETOOTH));
        assertEquals(TransmitterState.TRANSMITTER_STATUS_MISSING, status(transmitter, TransmitterState.TRANSMITTER_TYPE_IRDA));
        broadcastState(activity, BluetoothAdapter.STATE_BLE_ON);
        assertEquals(Collections.emptyList(), unity.calls);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(TransmitterState.TRANSMITTER_STATUS_MISSING, status(transmitter, TransmitterState.TRANSMITTER_TYPE_BLUETOOTH));
    }
}
