/*
 * Outcome of stopping a scan; the error code defaults to zero and the message to empty.
 */
package sri.device.communication.discovery;

public class StopScanForDevicesResult
{
	public boolean Success;
	public int InitiatedScanType;
	public int ErrorCode = 0;
	public String ErrorMessage = "";
}
