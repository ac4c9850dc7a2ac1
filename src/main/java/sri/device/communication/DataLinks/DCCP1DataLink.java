/*
 * Sends and receives frames for one Bluetooth device over one characteristic using DiveCanDccp1
 * chunking. Send splits a payload into chunks and writes them in order; incoming data goes to
 * OnData, which assembles chunks in a receive buffer and queues each finished frame. ReadFrame and
 * BlocksReady then take frames from that queue in arrival order, with frameLock guarding the
 * queue.
 */
package sri.device.communication.DataLinks;

import java.util.ArrayList;
import java.util.List;

import sri.device.communication.ProtocolChunking.DiveCanDccp1Chunker;
import sri.device.communication.ProtocolChunking.DiveCanDccp1ReceiveBuffer;
import sri.device.communication.connection.DeviceConnector;

public class DCCP1DataLink {
    public  static final int CHUNK_FAIL = 13;

    private final DeviceConnector              deviceConnector;
    private final String                       bluetoothAddress;
    private final String                       serviceUuid;
    private final String                       characteristicUuid;
    private final DiveCanDccp1ReceiveBuffer    receiveBuffer  = new DiveCanDccp1ReceiveBuffer();
    private final Object                       frameLock      = new Object();
    private final ArrayList<byte[]>            frameBuffer    = new ArrayList<>();

    public DCCP1DataLink(DeviceConnector dc, String btAddress, String serviceUuid, String characteristicUuid) {
        this.deviceConnector      = dc;
        this.bluetoothAddress     = btAddress;
        this.serviceUuid          = serviceUuid;
        this.characteristicUuid   = characteristicUuid;
    }

    public DataLinkSendResult Send(byte[] data, int minPduSize) {
        DataLinkSendResult result = new DataLinkSendResult();

        List<byte[]> chunks = DiveCanDccp1Chunker.ChunkData(data, minPduSize);

        // An empty chunk list is reported as CHUNK_FAIL rather than as a successful send of
        // nothing.
        if (chunks.size() == 0) {
            result.Success      = false;
            result.ErrorCode    = CHUNK_FAIL;
            result.ErrorMessage = "[DataLink] Data Not Chunked";
            return result;
        }

        for (byte[] c : chunks) {
            final int writeResult = deviceConnector.writeCharacteristic(bluetoothAddress, serviceUuid, characteristicUuid, c);
            // Any nonzero result stops the loop: later chunks are not written, and ErrorCode
            // carries the connector's own code instead of CHUNK_FAIL.
            if (writeResult != 0) {
                result.Success      = false;
                result.ErrorCode    = writeResult;
                result.ErrorMessage = "[DataLink] Failed writing chunk";
                return result;
            }
        }
        result.Success = true;
        return result;
    }

    public void OnData(byte[] data) {
        receiveBuffer.OnData(data, 0);
        if (receiveBuffer.getComplete()) {
            synchronized (frameLock) {
                frameBuffer.add(receiveBuffer.getData());
            }
            // The buffer is reset only after its frame has been queued, so the next incoming chunk
            // starts a new frame.
            receiveBuffer.Reset();
        }
    }

    public DataLinkReadResult ReadFrame() {
        DataLinkReadResult result = new DataLinkReadResult();
        synchronized (frameLock) {
            // An empty queue gives ErrorCode 0 and empty Data; on success ErrorCode keeps the
            // default -1, so callers must test Success, not the code.
            if (frameBuffer.size() == 0) {
                result.Success      = false;
                result.ErrorCode    = 0;
                result.ErrorMessage = "No frame available";
                result.Data         = new byte[0];
                return result;
            }
            result.Data     = frameBuffer.remove(0);
            result.Success  = true;
            return result;
        }
    }
    public int BlocksReady() {
        synchronized (frameLock) {
            return frameBuffer.size();
        }
    }
}
