/*
 * Holds a transmitter type and status as public mutable ints, together with the codes used by
 * Transmitter and its callback. MISSING (0) covers both an absent adapter and an unsupported type.
 * ERROR (255) marks an adapter state that has no other mapping.
 */
package sri.device.communication.transmitter;

public class TransmitterState {
    public int TransmitterType;
    public int TransmitterStatus;

    public static final int TRANSMITTER_TYPE_BLUETOOTH = 0;
    /**
     * Transmitter has no branch for this type, so a query for it reports MISSING.
     */
    public static final int TRANSMITTER_TYPE_IRDA = 1;

    public static final int TRANSMITTER_STATUS_MISSING = 0;
    public static final int TRANSMITTER_STATUS_ON = 1;
    public static final int TRANSMITTER_STATUS_TURNING_ON = 2;
    public static final int TRANSMITTER_STATUS_TURNING_OFF = 3;
    public static final int TRANSMITTER_STATUS_OFF = 4;
    public static final int TRANSMITTER_STATUS_ERROR = 255;

    public TransmitterState(int transmitterType, int transmitterStatus) {
        TransmitterType = transmitterType;
        TransmitterStatus = transmitterStatus;

    }
}
