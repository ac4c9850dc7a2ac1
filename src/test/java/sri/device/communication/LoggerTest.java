package sri.device.communication;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        new DeviceConnector(unity).SetLogLevel(Logger.Level.WARN);
        unity.logs.clear();

        Logger.info("T", "info");
        Logger.warn("T", "warn");
        Logger.critical("T", "critical");
        Logger.debug("T", "debug");

        assertEquals(Arrays.asList("1 warn", "0 critical"), unity.logs);
    }

    @Test
    public void convertsBytesToDashedHex() {
        assertEquals("0A-FF", Logger.ConvertBytes(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("", Logger.ConvertBytes(new byte[0]));
    }
}
