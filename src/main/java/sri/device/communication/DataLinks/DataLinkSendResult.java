/*
 * Outcome of a send: success flag plus error code and message.
 */
package sri.device.communication.DataLinks;

public class DataLinkSendResult {
    public boolean Success      = false;
    public int     ErrorCode    = -1;
    public String  ErrorMessage = "";
}
