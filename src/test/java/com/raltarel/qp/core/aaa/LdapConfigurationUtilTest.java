/*
 * Creates an ldap_group_mappings table in a named H2 database and reads it into a map keyed by
 * LDAP group. A user's groups are applied to that map to collect roles, permissions and branch
 * numbers into sets passed in by the caller. The branches are then added as instances to each
 * permission. The second test expects one row with an unknown mapping type, or a database without
 * the table, to give an empty map.
 */
package com.raltarel.qp.core.aaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import com.raltarel.qp.testsupport.JndiTestContext;

/** The agent-side LDAP group mapping, read from the agent database. */
public class LdapConfigurationUtilTest {

    @Test
    public void mapsAUsersLdapGroupsToRolesPermissionsAndBranchesFromTheMappingTable() throws Exception {
        JdbcDataSource ds = JndiTestContext.h2("ldap021");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // DROP ALL OBJECTS empties the named database first, so the CREATE TABLE does not meet
            // a table left by an earlier test.
            s.execute("DROP ALL OBJECTS");
            s.execute("CREATE TABLE ldap_group_mappings(ldap_group VARCHAR, mapping_type VARCHAR, mapping VARCHAR)");
            // The DOMAIN_ACTION mapping holds two module:action pairs split by ';'. The TARGET
            // mappings hold branch numbers split by ','; 'x' is not a number.
            s.execute("INSERT INTO ldap_group_mappings VALUES('tellers', 'DOMAIN_ACTION', 'workstation:serve;reception:view'),"
                    + " ('north', 'TARGET', '3,4,x'), ('south', 'TARGET', '7')");
        }
        Map<String, LdapGroupMapping> mappings = LdapConfigurationUtil.getMappingConfiguration(ds);
        Set<String> roles = new TreeSet<String>();
        Set<String> permissions = new TreeSet<String>();
        Set<Integer> branches = new TreeSet<Integer>();
        // The user is in tellers and north but not south, so branch 7 must not appear; unmapped
        // has no row and must add nothing.
        LdapConfigurationUtil.performLdapGroupMappings(Arrays.asList(new LdapGroup("tellers", "cn=tellers"),
                new LdapGroup("north", "cn=north"), new LdapGroup("unmapped", "cn=unmapped")), mappings, roles, permissions, branches);

        // Roles are the module part of each pair, and the TreeSet sorts them: reception before
        // workstation.
        assertEquals("[reception, workstation]", roles.toString());
        // Only 3 and 4 remain from '3,4,x'; the x is dropped without failing the mapping.
        assertEquals("[3, 4]", branches.toString());
        // Each permission gets the branches appended as a comma list. With true the instance is
        // '*', and with no branches it is '-'.
        assertEquals(new TreeSet<String>(Arrays.asList("reception:view:3,4", "workstation:serve:3,4")),
                new TreeSet<String>(LdapConfigurationUtil.addInstancesToPermissions(permissions, branches, false)));
        assertTrue(LdapConfigurationUtil.addInstancesToPermissions(permissions, branches, true).contains("workstation:serve:*"));
        assertTrue(LdapConfigurationUtil.addInstancesToPermissions(permissions, new TreeSet<Integer>(), false).contains("workstation:serve:-"));
    }

    @Test
    public void anUnknownMappingTypeOrAMissingTableGivesNoMappings() throws Exception {
        JdbcDataSource ds = JndiTestContext.h2("ldap021b");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            s.execute("CREATE TABLE ldap_group_mappings(ldap_group VARCHAR, mapping_type VARCHAR, mapping VARCHAR)");
            s.execute("INSERT INTO ldap_group_mappings VALUES('tellers', 'DOMAIN_ACTION', 'workstation:serve'), ('bad', 'ROLE', 'x')");
        }
        // The valid tellers row is in the table too, yet the whole map is expected to be empty
        // because of the ROLE row.
        assertTrue(LdapConfigurationUtil.getMappingConfiguration(ds).isEmpty());
        assertTrue(LdapConfigurationUtil.getMappingConfiguration(JndiTestContext.h2("ldap021empty")).isEmpty());
    }
}
