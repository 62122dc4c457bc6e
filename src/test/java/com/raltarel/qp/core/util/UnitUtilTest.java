/*
 * Checks how UnitUtil splits colon-separated connection strings into a branch prefix, a unit, an
 * optional device type and a device logic id. The device type may be given by name or by numeric
 * id. A string with only a branch part is refused with error code 1031.
 */
package com.raltarel.qp.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.raltarel.qp.exception.QException;

import org.junit.Test;

public class UnitUtilTest {

	@Test
	public void numberAfterTheUnitIsTheDeviceLogicId() throws Exception {
		// With three parts the last number becomes the device logic id, and both device type
		// fields stay null.
		UnitDeviceIdentifiers parts = UnitUtil.getConnectionStringParts("BR1:Kiosk1:3");
		assertEquals("BR1:Kiosk1", parts.getBranchUnitString());
		assertNull(parts.getDeviceTypeId());
		assertNull(parts.getDeviceTypeName());
		assertEquals(Integer.valueOf(3), parts.getDeviceLogicId());
	}

	@Test
	public void deviceTypeByNameOrId() throws Exception {
		UnitDeviceIdentifiers byName = UnitUtil.getConnectionStringParts("BR1:Kiosk1:printer:2");
		assertEquals("printer", byName.getDeviceTypeName());
		assertEquals("BR1:Kiosk1:printer:2", byName.getBranchUnitDeviceString());

		// With four parts a numeric third part is read as device type id 12, where "printer" above
		// was read as a name; the branch prefix is the first part, BR1.
		assertEquals(Integer.valueOf(12), UnitUtil.parseDeviceTypeFromUnitConnectionString("BR1:Kiosk1:12:1"));
		assertEquals("BR1", UnitUtil.getBranchPrefixString("BR1:Kiosk1:12:1"));
	}

	@Test
	public void stringWithoutUnitIsRefused() {
		try {
			UnitUtil.getConnectionStringParts("BR1");
			fail("E1031 expected");
		} catch (QException e) {
			// The numeric error code is checked rather than the message text.
			assertEquals(1031, e.getErrorCode());
		}
	}
}
