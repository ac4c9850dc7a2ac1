/*
 * Switches the radio off, on and through a reset via BluetoothController, checking the enabled
 * flag after each step, then sets the static Logger level through it.
 */
package sri.device.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
    @Test
    public void switchesTheRadioAndSetsTheLogLevel() {
        LaunchedApp.launch();
        BluetoothController controller = new BluetoothController();

        controller.DisableBluetooth();
        assertFalse(controller.IsBluetoothEnabled());
        controller.EnableBluetooth();
        assertTrue(controller.IsBluetoothEnabled());
        // After ResetBluetooth the radio is expected to be on again.
        controller.ResetBluetooth();
        assertTrue(controller.IsBluetoothEnabled());

        controller.SetLogLevel(Logger.Level.DEBUG);
        assertEquals(Logger.Level.DEBUG, Logger.DebugLevel());
        // The Logger level is static and shared across tests, so it is put back to INFO, the level
        // LoggerTest also restores.
        controller.SetLogLevel(Logger.Level.INFO);
    }
}
