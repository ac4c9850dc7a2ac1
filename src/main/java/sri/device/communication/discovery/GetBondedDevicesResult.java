/*
 * Result of listing paired devices: a success flag, the packaged devices and error details.
 */
package sri.device.communication.discovery;

public class GetBondedDevicesResult
	{
	public boolean Success;
	public DiscoveredDevice[] BondedDevices;
	public String ErrorMessage;
	public int ErrorCode;
	}
