/*
 * Callbacks that BluetoothConnectionReceiver calls for link, pairing and state events, keyed by
 * device address; onLog carries log text.
 */
package sri.device.communication.transmitter;

public interface IBroadcastReceiverCallback {
    void onConnect(String deviceAddress);
    void onDisconnect(String deviceAddress);
    void onPairingRequest(String deviceAddress, int variant, String pin);
    void onLog(String log, int logType);
    void onStateChange(String deviceAddress, String stateString);
}
