/*
 * Integer scan-type codes. ScanForDevices runs LE for any code other than classic, unknown, mixed
 * or dual.
 */
package sri.device.communication.discovery;

public class ScanType
{
	public static final int UNKNOWN = 0;
	public static final int BLUETOOTH_CLASSIC = 1;
	public static final int BLUETOOTH_LOW_ENERGY = 2;
	public static final int BLUETOOTH_DUAL = 3;
	public static final int MIXED = 4;
	public static final int LE_ADVERTISEMENT = 5;
	public static final int LE_ADVERTISEMENT_NO_CALLBACK = 6;
}
