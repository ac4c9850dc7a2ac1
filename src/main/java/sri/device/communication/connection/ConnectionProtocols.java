/*
 * Integer protocol codes; UNKNOWN is 0, the default in the result and BLE context classes.
 */
package sri.device.communication.connection;

public final class ConnectionProtocols {
    private ConnectionProtocols() {
    }

    // Concrete types
    public static final int DIVECAN_DCCP1 = 1;
    public static final int DIVECAN_DCCP2 = 2;
    public static final int AOBT          = 3;

    // Unknown / not set
    public static final int UNKNOWN = 0;
}
