/*
 * Holds the shared logic for group-based authorization: it loads mapping rows from a given table
 * into lists keyed by group name, and applies those lists to a user's groups. Each row is
 * converted by a GroupMappingFactory passed in by the caller, so LDAP and pre-auth mappings share
 * one loader. Applying a DOMAIN_ACTION mapping adds roles and permissions, and applying a TARGET
 * mapping adds branch ids. addInstancesToPermissions then appends the collected ids to each
 * permission.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.dto.AuthorizationGroupMapping;
import com.raltarel.qp.core.aaa.dto.LdapGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappedAuthorizationConfigurationUtil {

  private static final Logger log
      = LoggerFactory.getLogger(MappedAuthorizationConfigurationUtil.class);

  public static final Map<String, List<AuthorizationGroupMapping>>
      getMappingConfiguration(final DataSource dataSource, final DbUtil dbUtil,
                              final String mappingTable, final String mappingQuery,
                              final GroupMappingFactory mappingFactory) {
    if (dataSource != null) {
      Map<String, List<AuthorizationGroupMapping>> map = new HashMap<>();
      Connection c = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
        c = dataSource.getConnection();
        // A missing table gives an empty map. A null data source, or an exception from the query
        // or the factory, throws away any rows read so far and yields the immutable empty map.
        if (dbUtil.tablesExist(c, mappingTable)) {
          ps = c.prepareStatement(mappingQuery);
          rs = ps.executeQuery();
          while (rs.next()) {
            String groupName = rs.getString(1);
            String mappingType = rs.getString(2);
            String mappingFromDB = rs.getString(3);
            AuthorizationGroupMapping groupMapping = mappingFactory.getGroupMapping(
                dataSource, groupName, mappingType, mappingFromDB);
            // Rows for the same group are appended in result-set order, so one group can carry
            // several mappings of mixed types.
            List<AuthorizationGroupMapping> groupMappings = map.get(groupName);
            if (groupMappings != null) {
              groupMappings.add(groupMapping);
            } else {
              groupMappings = new ArrayList<>(3);
              groupMappings.add(groupMapping);
              map.put(groupName, groupMappings);
            }
          }
        } else {
          log.debug("Can not read group mappings because necessary table '{}' "
              + "has not been created yet", mappingTable);
        }
        return map;
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      } finally {
        JdbcUtils.closeResultSet(rs);
        JdbcUtils.closeStatement(ps);
        JdbcUtils.closeConnection(c);
      }
    }
    return Collections.emptyMap();
  }

  public static final void performGroupMappings(final List<LdapGroup> groups,
                                                final Map<String, List<AuthorizationGroupMapping>>
                                                    mappingConfiguration,
                                                final Set<String> roles,
                                                final Set<String> permissions,
                                                final Set<Integer> branchIds) {
    if (groups == null) {
      return;
    }
    for (LdapGroup group : groups) {
      // Groups with no configured mappings are skipped, and mapping types other than DOMAIN_ACTION
      // and TARGET add nothing.
      List<AuthorizationGroupMapping> mappings = mappingConfiguration.get(group.getName());
      if (mappings != null) {
        for (AuthorizationGroupMapping mapping : mappings) {
          if (mapping != null) {
            switch (mapping.getMappingType()) {
              case DOMAIN_ACTION:
                addPermissions(roles, permissions, mapping.getMapping());
                break;
              case TARGET:
                addInstances(branchIds, mapping.getMapping());
                break;
              default:
                break;
            }
          }
        }
      }
    }
  }

  public static final void addPermissions(final Set<String> roleSet,
                                          final Set<String> permissionSet,
                                          final String mapping) {
    // For example, "orders:read;reports:*" adds the roles orders and reports, and adds both full
    // strings as permissions. Trailing empty pieces are dropped by split, so "a:*;" yields just
    // "a:*", but an empty mapping adds an empty string to both sets.
    String[] permissions = mapping.split(";");
    for (String permission : permissions) {
      String[] permissionParts = permission.split(":");
      roleSet.add(permissionParts[0]);
      permissionSet.add(permission);
    }
  }

  public static final void addInstances(final Set<Integer> instanceSet, final String mapping) {
    // For "3,7,x" the set gains 3 and 7, and x is only logged; pieces with surrounding spaces also
    // fail to parse and are skipped the same way.
    String[] instances = mapping.split(",");
    for (String instance : instances) {
      try {
        instanceSet.add(Integer.parseInt(instance));
      } catch (NumberFormatException e) {
        if (log.isDebugEnabled()) {
          log.debug("Could not map given group {} to an branch instance [{}]", mapping, instance);
        }
      }
    }
  }

  public static final Set<String> addInstancesToPermissions(final Set<String> permissionSet,
                                                            final Set<Integer> instanceSet,
                                                            final boolean branchAgnostic) {
    StringBuilder sb = new StringBuilder();
    // Branch-agnostic permissions get the suffix *; otherwise the suffix is the ids joined by
    // commas, or - when there are none. The join order follows the set's iteration order.
    if (branchAgnostic) {
      sb.append("*");
    } else {
      for (Integer instance : instanceSet) {
        sb.append(instance);
        sb.append(",");
      }
      if (instanceSet.size() > 0) {
        sb.deleteCharAt(sb.length() - 1);
      } else {
        sb.append("-");
      }
    }
    String instances = sb.toString();

    // A new set is built and the input is left unchanged; for example, "orders:read" with ids {3,
    // 7} becomes "orders:read:3,7".
    Set<String> newSet = new HashSet<>(permissionSet.size());
    for (String permission : permissionSet) {
      newSet.add(permission + ":" + instances);
    }

    return newSet;
  }
}
