/*
 * Plain mutable holder that groups a Bluetooth device with its socket and that socket's input and
 * output streams. Every field starts null.
 */
package com.belbemex.swc.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnectionContext {

    public BluetoothDevice BluetoothDevice;

    public BluetoothSocket BluetoothSocket;

    public InputStream InputStream;

    public OutputStream OutputStream;

    public BluetoothConnectionContext() {
    }
}
