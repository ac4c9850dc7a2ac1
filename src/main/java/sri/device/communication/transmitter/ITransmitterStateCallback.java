/*
 * Called by Transmitter with a TransmitterState when the Bluetooth adapter turns on, off, or
 * starts either change.
 */
package sri.device.communication.transmitter;

public interface ITransmitterStateCallback {
    void OnStateChanged(TransmitterState state);
}
