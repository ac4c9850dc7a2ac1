/*
 * Outcome of a frame read: success flag, error details and frame bytes.
 */
package sri.device.communication.DataLinks;

public class DataLinkReadResult {
    public boolean Success      = false;
    public int     ErrorCode    = -1;
    public String  ErrorMessage = "";
    public byte[]  Data         = new byte[0];
}
