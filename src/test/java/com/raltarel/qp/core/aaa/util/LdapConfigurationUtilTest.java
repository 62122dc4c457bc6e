/*
 * Checks that performLdapGroupMappings turns a user's LDAP groups into module names, permission
 * strings and branch ids. It looks up each group's name in a map of mappings keyed by group name
 * and adds the results into three sets the caller supplies.
 */
package com.raltarel.qp.core.aaa.util;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping.LdapGroupMappingType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class LdapConfigurationUtilTest {

	@Test
	public void groupMappingsGiveModulesPermissionsAndBranches() {
		Map<String, List<LdapGroupMapping>> mappings = new HashMap<>();
		// A DOMAIN_ACTION value is split at ';' into permissions, and the text before ':' of each
		// gives a module; a TARGET value is split at ',' into integer branch ids.
		mappings.put("Staff", Arrays.asList(
				new LdapGroupMapping("Staff", LdapGroupMappingType.DOMAIN_ACTION, "servicePoint:*;mi:read"),
				new LdapGroupMapping("Staff", LdapGroupMappingType.TARGET, "5,7")));
		mappings.put("Other", Collections.singletonList(
				new LdapGroupMapping("Other", LdapGroupMappingType.TARGET, "9")));
		Set<String> modules = new HashSet<>();
		Set<String> permissions = new HashSet<>();
		Set<Integer> branchIds = new HashSet<>();

		// Only Staff is among the user's groups, so the mapping of Other (branch 9) is left out,
		// and the group with no mapping adds nothing.
		LdapConfigurationUtil.performLdapGroupMappings(
				Arrays.asList(new LdapGroup("Staff", "cn=Staff,dc=example"), new LdapGroup("Unmapped", "cn=Unmapped")),
				mappings, modules, permissions, branchIds);

		// "servicePoint:*;mi:read" gives modules {servicePoint, mi} and the two permissions as
		// written; "5,7" gives branch ids {5, 7}.
		assertEquals(new HashSet<>(Arrays.asList("servicePoint", "mi")), modules);
		assertEquals(new HashSet<>(Arrays.asList("servicePoint:*", "mi:read")), permissions);
		assertEquals(new HashSet<>(Arrays.asList(5, 7)), branchIds);
	}
}
