/*
 * Outcome of a connect attempt; ConnectionProtocol stays UNKNOWN unless the producer assigns it.
 */
package sri.device.communication.connection;

public class ConnectToDiveComputerResult {
    public boolean Success;
    public int ErrorCode;
    public String ErrorMessage;
    public int BluetoothConnectionType;
    public String BluetoothAddress;
    public int ConnectionProtocol = ConnectionProtocols.UNKNOWN;
}
