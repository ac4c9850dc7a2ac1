package com.velrevan.unityandroidbluetoothlelib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdRecordList {

    List<AdRecord> Records = new ArrayList<AdRecord>();

    /**
     * Parses the length-type-data structures of a scan record. Records builds up across calls, so
     * use a fresh instance for each scan record.
     */
    public List<AdRecord> parseScanRecord(byte[] scanRecord) {
        int index = 0;
        while (index < scanRecord.length) {
            // The mask keeps lengths 128-255 from turning negative.
            int length = scanRecord[index++] & 0xFF;
            //Zero value indicates that we are done with the record now
            if (length == 0) break;
            if (index >= scanRecord.length) break;

            // The type is kept signed, so 0xFF reads as -1.
            int type = scanRecord[index];
            //if the type is zero, then we are pass the significant section of the data,
            // and we are thud done
            if (type == 0) break;

            // Data skips the type byte and is clipped at the end of the array. For example, length
            // 5 with the type at index 10 copies bytes 11..14.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, Math.min(index + length, scanRecord.length));

            Records.add(new AdRecord(length, type, data));

            //advance
            index += length;
        }

        return Records;
    }

    /**
     * Returns the first record of the given type, or null if there is none.
     */
    public AdRecord getRecord(int type)
    {
        for(AdRecord ad : Records)
        {
            if(ad.Type == type)
            {
                return ad;
            }
        }
        return null;
    }

}
