/*
 * Checks how DeviceConnector handles Bluetooth link and pairing broadcasts under Robolectric.
 * Broadcasts are sent through the launched activity, and the main looper is idled so the
 * connector's receiver runs. The UnityCallbacks recorder is then checked for the exact callback
 * strings, in order. The second test runs a table of pending PIN, app PIN and pairing variant
 * through setPin and reads what the shadow device ends up holding.
 * BluetoothConnectionReceiver.SawPairingRequest is static: a pairing request sets it and a bonded
 * state change clears it.
 */
package sri.device.communication.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import sri.device.communication.LaunchedApp;
import sri.device.communication.UnityCallbacks;
import sri.device.communication.transmitter.BluetoothConnectionReceiver;

@RunWith(RobolectricTestRunner.class)
public class DeviceConnectorPairingTest {
    private static final String ADDRESS = "10:00:00:00:00:04";

    /**
     * Puts the device in EXTRA_DEVICE; the address in every expected callback string below comes
     * from this extra.
     */
    private static Intent event(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void linkAndPairingBroadcastsReachUnityAndTheAppsPinConfirmsThePairing() {
        Activity activity = LaunchedApp.launch();
        UnityCallbacks unity = new UnityCallbacks();
        DeviceConnector connector = new DeviceConnector(unity);
        // Set on the connector's receiver before any broadcast is sent, so the pairing request
        // below is handled with this flag already on.
        connector.bluetoothConnectionReceiver.HandlePairingInApp = true;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);

        activity.sendBroadcast(event(BluetoothDevice.ACTION_ACL_CONNECTED, device));
        activity.sendBroadcast(event(BluetoothDevice.ACTION_ACL_DISCONNECTED, device));
        // The pairing key 1234 arrives as an int and is expected back as the pending PIN "001234",
        // zero-padded to six digits; the variant shows up as 2 in the onPairingRequest string.
        activity.sendBroadcast(event(BluetoothDevice.ACTION_PAIRING_REQUEST, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 1234));
        // Broadcasts are only queued on the main looper; without idling it, the pending PIN and
        // the flag would still be unset.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("001234", connector.getPendingPin());
        assertTrue(BluetoothConnectionReceiver.SawPairingRequest);

        // The app's "1234" matches the pending "001234" despite the padding. For the
        // passkey-confirmation variant the device then gets a pairing confirmation, not a PIN.
        connector.setPin(ADDRESS, "1234", BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
        assertEquals(Boolean.TRUE, shadowOf(device).getPairingConfirmation());
        // BOND_BONDED, reported as BOND_STATE:12, is what clears SawPairingRequest in the next
        // assertions.
        activity.sendBroadcast(event(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(BluetoothConnectionReceiver.SawPairingRequest);
        // Each broadcast yields an onStateChange naming its action, followed by the action's own
        // callback; the bond change has no separate callback, only a second onStateChange carrying
        // the state number.
        assertEquals(Arrays.asList(
                "onStateChange " + ADDRESS + " " + BluetoothDevice.ACTION_ACL_CONNECTED, "onConnect " + ADDRESS,
                "onStateChange " + ADDRESS + " " + BluetoothDevice.ACTION_ACL_DISCONNECTED, "onDisconnect " + ADDRESS,
                "onStateChange " + ADDRESS + " " + BluetoothDevice.ACTION_PAIRING_REQUEST, "onPairingRequest " + ADDRESS + " 2 001234",
                "onStateChange " + ADDRESS + " " + BluetoothDevice.ACTION_BOND_STATE_CHANGED, "onStateChange " + ADDRESS + " BOND_STATE:12"),
                unity.calls);
    }

    @Test
    public void pairingIsConfirmedOnlyWhenBothPinsAreGivenAndMatch() {
        LaunchedApp.launch();
        DeviceConnector connector = new DeviceConnector(new UnityCallbacks());
        // Rows: "0123" and " 123" match despite the zero and space, so variant 0 hands the device
        // PIN "123". Equal text "12a" with variant 7 gives a confirmation. Text differing only in
        // case, a null pending PIN or an empty app PIN gives nothing.
        String[][] cases = {
                // pending PIN, app PIN, variant, what the device is given
                {"0123", " 123", "0", "PIN 123"},
                {"12a", "12a", "7", "confirmation"},
                {"12a", "12A", "2", "nothing"},
                {null, "0000", "2", "nothing"},
                {"0000", "", "0", "nothing"},
        };
        for (int i = 0; i < cases.length; i++) {
            // A fresh address per row means each shadow device starts with no PIN and no
            // confirmation; five rows keep the last digit single.
            String address = "10:00:00:00:01:0" + i;
            connector.setPendingPin(cases[i][0]);

            connector.setPin(address, cases[i][1], Integer.parseInt(cases[i][2]));

            ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            // A set PIN wins over a confirmation when describing what the device was given.
            String given = device.getPin() != null ? "PIN " + new String(device.getPin())
                    : Boolean.TRUE.equals(device.getPairingConfirmation()) ? "confirmation" : "nothing";
            // The whole row is the failure message, so a failure names its case.
            assertEquals(Arrays.toString(cases[i]), cases[i][3], given);
        }
        connector.setPendingPin("");
    }
}
