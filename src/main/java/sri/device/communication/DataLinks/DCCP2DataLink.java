/*
 * Frame send and receive for one device and write characteristic, built on DiveCanDccp2 chunking.
 * Send turns a payload into chunks and writes each in turn through the device connector; OnData
 * collects incoming chunks in a receive buffer and, once a frame is complete, appends it to a
 * queue. ReadFrame hands out queued frames oldest first and BlocksReady reports how many wait,
 * both under frameLock.
 */
package sri.device.communication.DataLinks;

import java.util.ArrayList;
import java.util.List;

import sri.device.communication.ProtocolChunking.DiveCanDccp2Chunker;
import sri.device.communication.ProtocolChunking.DiveCanDccp2ReceiveBuffer;
import sri.device.communication.connection.DeviceConnector;

public class DCCP2DataLink {
    public  static final int CHUNK_FAIL = 13;

    private final DeviceConnector              deviceConnector;
    private final String                       bluetoothAddress;
    private final String                       serviceUuid;
    private final String                       writeCharacteristicUuid;
    private final DiveCanDccp2ReceiveBuffer    receiveBuffer  = new DiveCanDccp2ReceiveBuffer();
    private final Object                       frameLock      = new Object();
    private final ArrayList<byte[]>            frameBuffer    = new ArrayList<>();

    public DCCP2DataLink(DeviceConnector dc, String btAddress, String serviceUuid, String writeCharacteristicUuid) {
        this.deviceConnector         = dc;
        this.bluetoothAddress        = btAddress;
        this.serviceUuid             = serviceUuid;
        this.writeCharacteristicUuid = writeCharacteristicUuid;
    }

    public DataLinkSendResult Send(byte[] data, int minPduSize) {
        DataLinkSendResult result = new DataLinkSendResult();

        List<byte[]> chunks = DiveCanDccp2Chunker.ChunkData(data, minPduSize);

        // A payload the chunker cannot split returns CHUNK_FAIL before anything is written.
        if (chunks.size() == 0) {
            result.Success      = false;
            result.ErrorCode    = CHUNK_FAIL;
            result.ErrorMessage = "[DataLink] Data Not Chunked";
            return result;
        }

        for (byte[] c : chunks) {
            final int writeResult = deviceConnector.writeCharacteristic(bluetoothAddress, serviceUuid, writeCharacteristicUuid, c);
            // The first failed write ends the send with the connector's code; chunks after it are
            // never sent, so a partial frame may already be out.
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
            // Reset follows queuing, so a completed frame is taken from the buffer before it is
            // cleared for the next one.
            receiveBuffer.Reset();
        }
    }

    public DataLinkReadResult ReadFrame() {
        DataLinkReadResult result = new DataLinkReadResult();
        synchronized (frameLock) {
            // No queued frame is not an error code of its own: Success is false with ErrorCode 0,
            // while a successful read leaves ErrorCode at -1.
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
    /**
     * Count of finished frames waiting for ReadFrame.
     */
    public int BlocksReady() {
        synchronized (frameLock) {
            return frameBuffer.size();
        }
    }
}
