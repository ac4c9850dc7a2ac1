/*
 * Splits a payload into frames made of a two-byte header (chunk count, then zero-based chunk
 * index) and at most maxDataBytesPerFrame data bytes. The limit counts data only, so a frame can
 * be limit + 2 bytes long. A null or empty payload, or a non-positive limit, yields an empty list.
 */
package sri.device.communication.ProtocolChunking;

import java.util.ArrayList;
import java.util.List;

public final class DiveCanDccp1Chunker {
    private DiveCanDccp1Chunker() {
    }

    /** Header bytes: [0]=chunkCount(0..255), [1]=chunkIndex(0..255). */
    public static final int HeaderLengthBytes = 2;

    public static List<byte[]> ChunkData(byte[] payload, int maxDataBytesPerFrame) {
        ArrayList<byte[]> frames = new ArrayList<byte[]>();

        if (payload == null || payload.length == 0) {
            return frames;
        }

        if (maxDataBytesPerFrame <= 0) {
            return frames;
        }

        int dataBytesPerFrame = maxDataBytesPerFrame;

        // Ceiling division: for example, 10 bytes at 4 per frame gives 3 frames of 4, 4 and 2
        // bytes. Count and index are stored modulo 256.
        int chunkCount = (payload.length + dataBytesPerFrame - 1) / dataBytesPerFrame;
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
