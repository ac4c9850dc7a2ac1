/*
 * Checks the dive computer filter: a device matches by its name, falls back to its address when
 * the name is blank, and never matches with a null name. It also pins DiscoveredDevice.toString to
 * "name (address) [kind] signal", where kind 1 is Classic and 0 is Unknown.
 */
package sri.device.communication.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiveComputerFilterTest {
    /**
     * Sets only the name, Id and ConnectionKind, so the signal stays at 0, as the toString
     * assertions show.
     */
    private static DiscoveredDevice device(String name, String address, int kind) {
        DiscoveredDevice device = new DiscoveredDevice();
        device.Name = name;
        device.Id = address;
        device.ConnectionKind = kind;
        return device;
    }

    @Test
    public void matchesByNameOrByAddressWhenTheNameIsEmpty() {
        assertTrue(DiveComputerFilter.isBelbemexDiveComputerByDevice(device("Perdix AI", "AA:00:00:00:00:01", 2)));
        // The name " " counts as blank, so this device is matched through its address alone.
        assertTrue(DiveComputerFilter.isBelbemexDiveComputerByDevice(device(" ", "13:00:00:00:00:01", 1)));
        assertFalse(DiveComputerFilter.isBelbemexDiveComputerByDevice(device("Phone", "10:00:00:00:00:01", 1)));
        assertFalse(DiveComputerFilter.isBelbemexDiveComputerByDevice(device(null, "AA:00:00:00:00:01", 1)));
        assertEquals("Phone (10:00:00:00:00:01) [Classic] 0", device("Phone", "10:00:00:00:00:01", 1).toString());
        assertEquals("null (AA:00:00:00:00:01) [Unknown] 0", device(null, "AA:00:00:00:00:01", 0).toString());
    }
}
