/*
 * Holds one advertising data record, with its declared length, its type byte as a signed int and
 * its payload bytes, and can read the payload as UTF-8 text.
 */
package com.velrevan.unityandroidbluetoothlelib;

import java.io.UnsupportedEncodingException;

public class AdRecord {

    public AdRecord(int length, int type, byte[] data) {
        Length = length;
        Type = type;
        Data = data;
    }

    public byte[] Data;

    //AdRecord Types
    public int Length;
    public int Type;


    public String decodeRecord() {

        String decodedDataString = "";

        // Invalid byte sequences become replacement characters rather than errors; only if the
        // charset lookup throws is the empty starting string returned.
        try {
            decodedDataString = new String(this.Data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();  // Probably won't happen; everyone should support UTF-8
        }
        return decodedDataString;
    }
}
