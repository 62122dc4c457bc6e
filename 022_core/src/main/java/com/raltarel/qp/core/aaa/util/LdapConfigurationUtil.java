/*
 * Loads LDAP settings and LDAP group mappings from the agent database, and turns a user's LDAP
 * groups into roles, permissions and branch ids. Mapping rows are read by the shared loader in
 * MappedAuthorizationConfigurationUtil, which uses an LdapGroupMappingFactory to build each
 * mapping. To expand groups, the LdapGroupMapping entries are first converted to
 * AuthorizationGroupMapping, and the work is then handed to that same class. Settings are read
 * separately, as key/value pairs from the system parameter table. Each database read first checks
 * that its table exists, and it yields an empty map on a null data source or on any exception.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.dto.AuthorizationGroupMapping;
import com.raltarel.qp.core.aaa.dto.AuthorizationGroupMapping.AuthorizationGroupMappingType;
import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConfigurationUtil {

  private static final Logger log = LoggerFactory.getLogger(LdapConfigurationUtil.class);

  private static final String SQL_AGENT_MAPPING_TABLE = "ldap_mappings";

  private static final String SQL_AGENT_SYSTEM_PARAMETER_TABLE = "system_parameter";

  /**
   * Column order matters: the shared loader reads group name, mapping type and mapping target by
   * position 1, 2 and 3.
   */
  private static final String SQL_AGENT_LDAP_MAPPING_QUERY = "SELECT ldap_group, mapping_type, mapping FROM "
      + SQL_AGENT_MAPPING_TABLE;

  /**
   * Only parameters whose id begins with aaa.ldap are selected, and the full id is kept as the map
   * key.
   */
  private static final String SQL_AGENT_LDAP_CONFIG_QUERY = "SELECT id, value FROM "
      + SQL_AGENT_SYSTEM_PARAMETER_TABLE + " WHERE id LIKE 'aaa.ldap%'";

  private static final LdapGroupMappingFactory ldapGroupMappingFactory = new LdapGroupMappingFactory();

  public static final Map<String, List<AuthorizationGroupMapping>> getMappingConfiguration(
      final DataSource dataSource, final DbUtil dbUtil) {
    return MappedAuthorizationConfigurationUtil.getMappingConfiguration(dataSource, dbUtil,
        SQL_AGENT_MAPPING_TABLE, SQL_AGENT_LDAP_MAPPING_QUERY, ldapGroupMappingFactory);
  }


  /**
   * Adds the roles (or modules), permissions and branch ids that the mappings of the given groups
   * grant to the given sets.
   */
  public static final void performLdapGroupMappings(final List<LdapGroup> groups,
      final Map<String, List<LdapGroupMapping>> mappingConfiguration,
      final Set<String> roles, final Set<String> permissions, final Set<Integer> branchIds) {
    Map<String, List<AuthorizationGroupMapping>> mappings = new HashMap<>();
    for (Map.Entry<String, List<LdapGroupMapping>> entry : mappingConfiguration.entrySet()) {
      List<AuthorizationGroupMapping> groupMappings = new ArrayList<>();
      for (LdapGroupMapping mapping : entry.getValue()) {
        // The type is converted by constant name, so each LdapGroupMapping type needs a constant
        // of the same name in AuthorizationGroupMappingType, or valueOf throws
        // IllegalArgumentException; a null type stays null.
        AuthorizationGroupMappingType type = mapping.getMappingType() == null ? null
            : AuthorizationGroupMappingType.valueOf(mapping.getMappingType().name());
        groupMappings.add(new AuthorizationGroupMapping(mapping.getLdapGroup(), type, mapping.getMapping()));
      }
      mappings.put(entry.getKey(), groupMappings);
    }
    MappedAuthorizationConfigurationUtil.performGroupMappings(groups, mappings, roles, permissions, branchIds);
  }

  /**
   * Reads the LDAP configuration settings from the agentdb
   *
   * @param dataSource an open datasource to the agentdb
   * @return a Map{String,String} of the LDAP settings stored in the agentdb
   */
  public static Map<String, String> getConfiguration(final DataSource dataSource,
                                                     final DbUtil dbUtil) {
    if (dataSource != null) {
      Map<String, String> map = new HashMap<>();
      Connection c = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
        c = dataSource.getConnection();
        if (dbUtil.tablesExist(c, SQL_AGENT_SYSTEM_PARAMETER_TABLE)) {
          ps = c.prepareStatement(SQL_AGENT_LDAP_CONFIG_QUERY);
          rs = ps.executeQuery();
          while (rs.next()) {
            String key = rs.getString(1);
            String value = rs.getString(2);
            map.put(key, value);
          }
        } else {
          log.debug("Can not read LDAP configuration form agent db because necessary table '{}' "
              + "has not been created yet", SQL_AGENT_SYSTEM_PARAMETER_TABLE);
        }
        // A missing table still returns this empty, modifiable map; only a null data source or an
        // exception falls through to the immutable empty map below.
        return map;
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      } finally {
        // Closing runs on both the success path and the failure path, in the reverse order of
        // opening.
        JdbcUtils.closeResultSet(rs);
        JdbcUtils.closeStatement(ps);
        JdbcUtils.closeConnection(c);
      }
    }
    return Collections.emptyMap();
  }
}
