/*
 * Plain result holder that both disconnect methods return: success flag, error code and message.
 */
package sri.device.communication.connection;

public class DisconnectFromDiveComputerResult {
    public boolean Success;
    public int ErrorCode;
    public String ErrorMessage;

}
