/*
 * Public-field result of a connection attempt, carrying error details and the device's Bluetooth
 * address.
 */
package com.belbemex.swc.connection;

public class ConnectToDiveComputerResult {

    public boolean Success;

    public int BluetoothConectionType;

    public int ErrorCode;

    public String ErrorMessage;

    public String BluetoothAddress;

    public ConnectToDiveComputerResult(){
    }
}
