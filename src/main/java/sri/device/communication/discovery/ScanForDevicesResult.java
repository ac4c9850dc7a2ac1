/*
 * Whether a scan started, its ScanType code, and error details on failure.
 */
package sri.device.communication.discovery;

public class ScanForDevicesResult
	{
		public int ErrorCode;
		public String ErrorMessage;
		public boolean Success;
		public int InitiatedScanType;
	}
