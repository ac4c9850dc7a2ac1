/*
 * Data record for one seen device; DeviceDiscoverer fills it, merges later sightings into it and
 * passes it to callers.
 */
package sri.device.communication.discovery;

import sri.device.communication.connection.ConnectionKinds;

public class DiscoveredDevice
	{
		/**
		 * Means no RSSI reading; merging never lets it overwrite a cached strength.
		 */
		public static final int DEFAULT_SIGNAL_STRENGTH = Short.MIN_VALUE;

		public boolean Bonded;
		public boolean Connected;
		public int ConnectionKind;
		public String Id;
		public String Name;
		public int SignalStrength;
		public String ServiceUUID;
		public byte[] ManufacturerData;

		@Override
		public String toString()
		{
			final String typeName = ConnectionKinds.bluetoothTypeName(ConnectionKind);
			return Name + " (" + Id + ") [" + typeName + "] " + SignalStrength;
		}

		}
