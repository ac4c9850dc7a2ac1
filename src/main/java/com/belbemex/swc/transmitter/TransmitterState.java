/*
 * Plain holder pairing a transmitter type with a status code, with the integer constants for both.
 */
package com.belbemex.swc.transmitter;

public class TransmitterState {
    public static final int TRANSMITTER_TYPE_BLUETOOTH = 0;
    public static final int TRANSMITTER_TYPE_IRDA = 1;

    public static final int TRANSMITTER_STATUS_MISSING = 0;
    public static final int TRANSMITTER_STATUS_ON = 1;
    public static final int TRANSMITTER_STATUS_TURNING_ON = 2;
    public static final int TRANSMITTER_STATUS_TURNING_OFF = 3;
    public static final int TRANSMITTER_STATUS_OFF = 4;
    /**
     * GetTransmitterState assigns ERROR only when the Bluetooth adapter reports a state it does
     * not map.
     */
    public static final int TRANSMITTER_STATUS_ERROR = 255;

    /**
     * The fields are public and mutable, and the constructor copies both without checking, so they
     * may hold values outside these constants.
     */
    public int TransmitterType;
    public int TransmitterStatus;

    public TransmitterState(int TransmitterType, int TransmitterStatus)
    {
        this.TransmitterType = TransmitterType;
        this.TransmitterStatus = TransmitterStatus;
    }
}
