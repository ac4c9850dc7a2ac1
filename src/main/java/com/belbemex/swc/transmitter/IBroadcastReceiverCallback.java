/*
 * Callbacks reporting log text with a level, device state changes, connections and disconnections
 * by device name.
 */
package com.belbemex.swc.transmitter;

public interface IBroadcastReceiverCallback {
    void onLog(String data, int logLevel);
    void onStateChange(String deviceName, String newState);

    void onConnect(String deviceName);

    void onDisconnect(String deviceName);
}
