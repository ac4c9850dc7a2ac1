/*
 * Runs the SDK end to end under Robolectric, the way the Unity scripts would. It launches the
 * manifest's launcher activity, builds a DeviceConnector with a printing broadcast callback, and
 * switches Bluetooth on through BluetoothController. It then reads the Bluetooth transmitter state
 * and starts and stops a dual-mode scan through DeviceDiscoverer. Every callback and result is
 * printed rather than asserted, so the method fails only if a call throws. The activity is
 * launched first, and the next print shows whether Unity's current activity now points at it.
 */
package com.belbemex.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sri.device.communication.BluetoothController;
import sri.device.communication.connection.DeviceConnector;
import sri.device.communication.discovery.DeviceDiscoverer;
import sri.device.communication.discovery.DiscoveredDevice;
import sri.device.communication.discovery.IScanForDevicesCallback;
import sri.device.communication.discovery.ScanType;
import sri.device.communication.transmitter.IBroadcastReceiverCallback;
import sri.device.communication.transmitter.Transmitter;
import sri.device.communication.transmitter.TransmitterState;

/**
 * Plays the part of the app's Unity scripts: Android launches the app, then the scripts make the
 * SDK's objects, hand them their callbacks, and call them. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest through the package manager, so whichever
        // activity is declared as launcher is the one started; with no launcher declared the
        // intent would be null and the next lines would fail.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() carries the activity through its start-up lifecycle, so its creation work has
        // run before any SDK object is made.
        Activity activity = Robolectric.buildActivity(AndroidPlayerEntry.class, launcher).setup().get();
        // Compared by identity: this is true only if the launched activity was stored as Unity's
        // current activity while it started.
        System.out.println("Launched " + launcher.getComponent().getClassName() + ", Unity's current activity: " + (UnityPlayer.currentActivity == activity));

        // The connector is not kept in a variable, so here it matters only for what its
        // constructor does with the callback.
        new DeviceConnector(new IBroadcastReceiverCallback() {
            @Override public void onConnect(String deviceAddress) { System.out.println("onConnect " + deviceAddress); }
            @Override public void onDisconnect(String deviceAddress) { System.out.println("onDisconnect " + deviceAddress); }
            @Override public void onPairingRequest(String deviceAddress, int variant, String pin) { System.out.println("onPairingRequest " + deviceAddress + " " + variant + " " + pin); }
            // The log type is printed as a bare number; LoggerTest expects 1 for warnings and 0
            // for critical messages.
            @Override public void onLog(String log, int logType) { System.out.println("onLog [" + logType + "] " + log); }
            @Override public void onStateChange(String deviceAddress, String stateString) { System.out.println("onStateChange " + deviceAddress + " " + stateString); }
        });

        BluetoothController controller = new BluetoothController();
        // Bluetooth is enabled before the status reads so that both the controller and the
        // transmitter report a radio that is on.
        controller.EnableBluetooth();
        System.out.println("Bluetooth enabled: " + controller.IsBluetoothEnabled());

        Transmitter transmitter = new Transmitter();
        // Prints only the status field of each state reported after registration.
        transmitter.RegisterStateChangeCallback(state -> System.out.println("OnStateChanged " + state.TransmitterStatus));
        System.out.println("Bluetooth transmitter status: " + transmitter.GetTransmitterState(TransmitterState.TRANSMITTER_TYPE_BLUETOOTH).TransmitterStatus
                + " (1 = on)");

        DeviceDiscoverer discoverer = new DeviceDiscoverer(new IScanForDevicesCallback() {
            @Override public void OnScanFinished() { System.out.println("OnScanFinished"); }
            @Override public void OnDeviceDiscovered(DiscoveredDevice device) { System.out.println("OnDeviceDiscovered " + device); }
            @Override public void OnDeviceUpdated(DiscoveredDevice device) { System.out.println("OnDeviceUpdated " + device); }
        });
        // Arrays.toString prints the element names of the returned array, or null if none is
        // returned.
        System.out.println("Available scan types: " + Arrays.toString(discoverer.GetAvailableScanTypes()));
        // Starts a dual-mode scan and stops it at once, printing only each result's Success flag;
        // any found devices appear through the callback above.
        System.out.println("Scan started: " + discoverer.ScanForDevices(ScanType.BLUETOOTH_DUAL).Success);
        System.out.println("Scan stopped: " + discoverer.StopScanForDevices().Success);
    }
}
