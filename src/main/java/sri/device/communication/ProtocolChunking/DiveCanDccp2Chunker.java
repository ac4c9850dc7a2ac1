package sri.device.communication.ProtocolChunking;

import java.util.ArrayList;
import java.util.List;

// DCCP2 BLE transport uses 2-byte chunk headers:
//   [0] = chunk count
//   [1] = chunk index
public final class DiveCanDccp2Chunker {
    private DiveCanDccp2Chunker() {
    }

    public static final int HeaderLengthBytes = 2;

    // maxFrameLenInclHeader = maximum frame length including the header.
    // Returns one or more frames: each is [0]=count, [1]=index, then up to (maxLen-2) bytes.
    public static List<byte[]> ChunkData(byte[] payload, int maxFrameLenInclHeader) {
        // Returns frames of [0]=count, [1]=index and then data. Null or empty input gives an empty
        // list.
        ArrayList<byte[]> frames = new ArrayList<byte[]>();

        if (payload == null || payload.length == 0) {
            return frames;
        }

        // A limit of 2 or less leaves no room for data, so no frames are produced.
        if (maxFrameLenInclHeader <= HeaderLengthBytes) {
            return frames;
        }

        // Example: a 20-byte frame limit carries 18 data bytes, so a 40-byte payload gives 3
        // frames with 18, 18 and 4 data bytes.
        int dataBytesPerFrame = maxFrameLenInclHeader - HeaderLengthBytes;

        int chunkCount = (payload.length + dataBytesPerFrame - 1) / dataBytesPerFrame;
        // Count and index keep only 8 bits, so chunk numbers repeat after 255.
        int chunkCountByte = chunkCount & 0xFF;

        int srcPos = 0;

        for (int i = 0; i < chunkCount; i++) {
            int thisDataLen = Math.min(dataBytesPerFrame, payload.length - srcPos);
            byte[] frame = new byte[HeaderLengthBytes + thisDataLen];

            frame[0] = (byte) chunkCountByte;
            frame[1] = (byte) (i & 0xFF);

            System.arraycopy(payload, srcPos, frame, HeaderLengthBytes, thisDataLen);
            frames.add(frame);

            srcPos += thisDataLen;
        }

        return frames;
    }
}
