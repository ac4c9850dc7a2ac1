/*
 * Contract for reassembling notification payloads: feed, check completion, read, reset.
 */
package sri.device.communication.ProtocolChunking;

public interface IChunkedReceiveBuffer {
    void OnData(byte[] data, int offset);
    void Reset();
    boolean getComplete();
    byte[] getData();
}
