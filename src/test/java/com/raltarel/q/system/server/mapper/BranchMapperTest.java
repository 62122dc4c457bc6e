/*
 * Checks that BranchMapper.toBranchDto leaves the time zone null when the branch has none, and
 * otherwise turns the zone ID string into a time zone object with the same ID.
 */
package com.raltarel.q.system.server.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.raltarel.q.system.shared.domain.BranchUI;

public class BranchMapperTest {

    @Test
    public void aBranchIsSavedWithItsTimeZoneOrWithoutOne() throws Exception {
        BranchMapper mapper = new BranchMapper();
        BranchUI branch = new BranchUI();
        branch.setName("North");
        assertNull(mapper.toBranchDto(branch).getTimeZone());
        branch.setTimeZone("Europe/Oslo");
        assertEquals("Europe/Oslo", mapper.toBranchDto(branch).getTimeZone().getID());
    }
}
