package com.velrevan.unityandroidbluetoothlelib;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Sends an input stream to Unity as Base64 chunks until end of stream or an I/O error.
 */
public class BluetoothReadThread implements Runnable {

    String BluetoothAddress;
    InputStream in;

    public BluetoothReadThread(InputStream in, String bluetoothAddress){
        super();
        this.in = in;
        BluetoothAddress = bluetoothAddress;
    }

    @Override
    public void run() {
        byte[] buf = new byte[8192];
        int bytesRead = -1;

        try {
            while( (bytesRead = in.read(buf)) != -1 ) {
                // Only the bytes from this read are encoded. Chunk boundaries follow read(), not
                // message boundaries.
                Helpers.UnitySend("OnBluetoothData", Base64.encodeToString(Arrays.copyOfRange(buf, 0, bytesRead), Base64.DEFAULT));
            }
            Helpers.androidBluetoothLog("Looks like the input stream closed.");
        } catch ( IOException ex )
        {
            ex.printStackTrace();

            //Closing the input stream causes it to exit.
            try {
                // On an I/O error the stream is closed here.
                this.in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
