/*
 * Listener that Transmitter's broadcast receiver calls with each mapped Bluetooth adapter state
 * change.
 */
package com.belbemex.swc.transmitter;

public interface ITransmitterStateCallback
{
    void OnStateChanged(TransmitterState state);
}
