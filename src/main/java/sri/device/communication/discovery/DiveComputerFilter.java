/*
 * Decides whether a discovered device is one of a fixed set of dive computer models. A match is an
 * exact advertised name, or an address prefix on a device with no name.
 */
package sri.device.communication.discovery;

import java.util.Arrays;
import java.util.HashSet;

public class DiveComputerFilter
{
	private static final HashSet<String> DEVICE_NAMES = new HashSet<>(Arrays.asList("Tern", "Tern Tx", "Teric", "Petrel", "Petrel 2", "Petrel 3", "Perdix", "Perdix 2", "Perdix AI", "Peregrine", "NERD", "NERD 2", "Predator", "Peregrine TX", "Perdix 3"));

	public static boolean isBelbemexDiveComputerByDevice(DiscoveredDevice discoveredDevice)
	{
		boolean challengeAddress = isBelbemexDiveComputerByAddress(discoveredDevice.Id);
		boolean challengeName = isBelbemexDiveComputerByName(discoveredDevice.Name);
		boolean isNameEmpty = isNameNullOrEmpty(discoveredDevice.Name);

		// The && binds first. Address "10:…" with an empty name gives true, with name "Phone"
		// gives false, and a listed name gives true for any address.
		return challengeAddress && isNameEmpty || challengeName;
	}

	public static boolean isBelbemexDiveComputerByName(String deviceName)
	{
		// Exact, case-sensitive lookup, so "tern" does not match.
		return DEVICE_NAMES.contains(deviceName);
	}

	public static boolean isBelbemexDiveComputerByAddress(String address)
	{
		// The address must be at least two characters long, or substring throws.
		if(address.substring(0, 2).equals("10"))
		{
			return true;
		}

		if(address.substring(0, 2).equals("13"))
		{
			return true;
		}

		return false;
	}

	private static boolean isNameNullOrEmpty(String name)
	{
		return name == null || name.trim().isEmpty();
	}
}
