/*
 * Checks how BluetoothGattPassthrough turns connection-state callbacks into the result of
 * awaitConnectResult, and what it forwards to the app's callback. The first outcome is kept even
 * if a later event differs. A pairing request seen before a disconnect becomes
 * ERROR_PAIRING_CANCELLED and clears the flag. Other failures keep the platform status, and
 * getting no answer within the wait gives ERROR_DEVICE_NOT_AVAILABLE.
 */
package sri.device.communication.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import sri.device.communication.ProtocolChunking.DiveCanDccp1ReceiveBuffer;
import sri.device.communication.UnityCallbacks;
import sri.device.communication.transmitter.BluetoothConnectionReceiver;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGattPassthroughTest {
    private static final String ADDRESS = "10:00:00:00:00:05";

    private final UnityCallbacks unity = new UnityCallbacks();
    private final BluetoothGattPassthrough passthrough = new BluetoothGattPassthrough(unity, new DiveCanDccp1ReceiveBuffer());
    /**
     * A shadow GATT for the device; no link is made, and the tests drive the callbacks directly.
     */
    private final BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));

    @Test
    public void aPairingThatFailsBeforeTheConnectIsTheFirstResultAndItStays() {
        // A static flag, set here by hand so the next disconnect counts as a failed pairing; the
        // passthrough is expected to clear it.
        BluetoothConnectionReceiver.SawPairingRequest = true;

        passthrough.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // A connect that follows the failure must not replace the first result.
        passthrough.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The arguments are the address, the connection protocol and the wait in milliseconds; the
        // result echoes the address.
        ConnectToDiveComputerResult result = passthrough.awaitConnectResult(ADDRESS, 1, 5000);

        assertFalse(result.Success);
        assertEquals(DeviceConnector.ERROR_PAIRING_CANCELLED, result.ErrorCode);
        assertEquals(ADDRESS, result.BluetoothAddress);
        assertFalse(BluetoothConnectionReceiver.SawPairingRequest);
        // The forwarded disconnect carries status 40970 rather than the 0 that was reported, while
        // the later connect passes through unchanged.
        assertEquals(Arrays.asList("onConnectionStateChange 40970 0", "onConnectionStateChange 0 2"), unity.calls);
    }

    @Test
    public void otherFailuresKeepThePlatformStatusAndNoAnswerFails() {
        // Status 8 on a disconnect, with no pairing flag set, is an ordinary failure.
        passthrough.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);

        ConnectToDiveComputerResult result = passthrough.awaitConnectResult(ADDRESS, ConnectionProtocols.DIVECAN_DCCP2, 50);
        // A fresh passthrough that sees no events, so the 50 ms wait runs out.
        ConnectToDiveComputerResult unanswered = new BluetoothGattPassthrough(unity, new DiveCanDccp1ReceiveBuffer())
                .awaitConnectResult(ADDRESS, ConnectionProtocols.DIVECAN_DCCP2, 50);

        assertFalse(result.Success);
        // The platform status 8 comes back unchanged as the error code.
        assertEquals(8, result.ErrorCode);
        assertEquals(Arrays.asList("onConnectionStateChange 8 0"), unity.calls);
        assertFalse(unanswered.Success);
        assertEquals(DeviceConnector.ERROR_DEVICE_NOT_AVAILABLE, unanswered.ErrorCode);
        // Even a timed-out result echoes the protocol that was asked for.
        assertEquals(ConnectionProtocols.DIVECAN_DCCP2, unanswered.ConnectionProtocol);
    }
}
