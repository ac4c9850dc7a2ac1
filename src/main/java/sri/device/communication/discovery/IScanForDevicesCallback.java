/*
 * Receives scan events; updates for an address deliver the same cached device object.
 */
package sri.device.communication.discovery;

public interface IScanForDevicesCallback
	{
		void OnScanFinished();
		void OnDeviceDiscovered(DiscoveredDevice device);
		void OnDeviceUpdated(DiscoveredDevice device);
	}
