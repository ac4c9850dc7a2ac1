/*
 * Checks Logger's static filtering and output. Messages below the set level never reach the
 * broadcast callback, and each severity goes to Android's log at its own priority. ConvertBytes
 * renders bytes as dashed upper-case hex. Level and callback are static, so the @After method
 * restores them for the next test.
 */
package sri.device.communication;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sri.device.communication.connection.DeviceConnector;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @After
    public void defaults() {
        Logger.setLogLevel(Logger.Level.INFO);
        Logger.setBroadCastReceiverCallback(null);
    }

    @Test
    public void passesOnlyMessagesAtOrAboveTheLevelToTheBroadcastCallback() {
        LaunchedApp.launch();
        UnityCallbacks unity = new UnityCallbacks();
        // The callback is handed to a DeviceConnector and the level is set to WARN through it; the
        // results below show the callback then receives log lines.
        new DeviceConnector(unity).SetLogLevel(Logger.Level.WARN);
        // Drops any lines logged while the connector was being set up.
        unity.logs.clear();

        Logger.info("T", "info");
        Logger.warn("T", "warn");
        Logger.critical("T", "critical");
        Logger.debug("T", "debug");

        // Info and debug fall below WARN and are dropped, while critical passes. Each line is the
        // log type and then the text: 1 for warn, 0 for critical.
        assertEquals(Arrays.asList("1 warn", "0 critical"), unity.logs);
    }

    @Test
    public void writesEachSeverityAtItsAndroidPriority() {
        // SPAM lets every severity through, so all five calls reach ShadowLog.
        Logger.setLogLevel(Logger.Level.SPAM);

        Logger.error("T", "error");
        Logger.warn("T", "warn");
        Logger.info("T", "info");
        Logger.debug("T", "debug");
        Logger.spam("T", "spam");

        List<Integer> priorities = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            priorities.add(item.type);
        }
        // Error, warn, info, debug and spam map to ERROR, WARN, INFO, DEBUG and VERBOSE, in call
        // order.
        assertEquals(Arrays.asList(Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE), priorities);
    }

    @Test
    public void convertsBytesToDashedHex() {
        assertEquals("0A-FF", Logger.ConvertBytes(new byte[] {0x0A, (byte) 0xFF}));
        // An empty array gives an empty string with no dash.
        assertEquals("", Logger.ConvertBytes(new byte[0]));
    }
}
