/*
 * Loads LDAP settings and LDAP group mappings from the database or the system manager, and turns a
 * user's LDAP groups into role, permission and branch-instance sets. performLdapGroupMappings
 * looks up each group in the map from getMappingConfiguration and fills caller-owned sets through
 * addPermissions and addInstances. addInstancesToPermissions then appends the collected instances,
 * a wildcard or a dash to every permission. The readers log database errors rather than throw
 * them, and return an empty unmodifiable map in that case or for a null source.
 */
package com.raltarel.qp.core.aaa;

import com.raltarel.qp.core.api.SystemManager;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.exception.QException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

public class LdapConfigurationUtil {

    private static final Logger log = LoggerFactory.getLogger(LdapConfigurationUtil.class);
    /**
     * Each row holds an LDAP group name, a mapping type that must match an LdapGroupMappingType
     * constant, and the mapping text.
     */
    private static final String SQL_AGENT_LDAP_MAPPING_QUERY = "SELECT ldap_group, mapping_type, mapping FROM ldap_group_mappings";
    private static final String SQL_AGENT_LDAP_CONFIG_QUERY = "SELECT id, value FROM system_parameter WHERE id LIKE 'aaa.ldap%'";

    /**
     * The result is keyed by group name, so when two rows share a group the later row wins. An
     * unknown mapping type makes valueOf throw. The catch then logs it, and the empty map is
     * returned instead of the rows read so far.
     */
    public static final Map<String, LdapGroupMapping> getMappingConfiguration(DataSource dataSource) {
        if (dataSource != null) {
            Map<String, LdapGroupMapping> map = new HashMap<>();
            Connection c = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                c = dataSource.getConnection();
                ps = c.prepareStatement(SQL_AGENT_LDAP_MAPPING_QUERY);
                rs = ps.executeQuery();
                while (rs.next()) {
                    String ldapGroup = rs.getString(1);
                    LdapGroupMapping.LdapGroupMappingType mapType = LdapGroupMapping.LdapGroupMappingType.valueOf(rs.getString(2));
                    String mapping = rs.getString(3);
                    LdapGroupMapping groupMapping = new LdapGroupMapping(ldapGroup, mapType, mapping);
                    map.put(ldapGroup, groupMapping);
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
        // Reached for a null data source or after any exception in the try block.
        return Collections.emptyMap();
    }

    /**
     * Maps each aaa.ldap parameter id to its value. A later duplicate id replaces an earlier one,
     * and any exception yields the empty map.
     */
    public static Map<String, String> getConfiguration(DataSource dataSource) {
        if (dataSource != null) {
            Map<String, String> map = new HashMap<>();
            Connection c = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                c = dataSource.getConnection();
                ps = c.prepareStatement(SQL_AGENT_LDAP_CONFIG_QUERY);
                rs = ps.executeQuery();
                while (rs.next()) {
                    String key = rs.getString(1);
                    String value = rs.getString(2);
                    map.put(key, value);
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

    /**
     * Reads the same aaa.ldap group through the system manager instead of JDBC. Only QException is
     * caught; other exceptions reach the caller.
     */
    public static Map<String, String> getConfiguration(SystemManager systemManager) {
        if (systemManager != null) {
            try {
                List<SystemParameter> parameters = systemManager.getApplicationParametersByGroup("aaa.ldap");
                Map<String, String> config = new HashMap<>(parameters.size());
                for (SystemParameter parameter : parameters) {
                    config.put(parameter.getId(), parameter.getValue());
                }
                return config;
            } catch (QException e) {
                log.error("Could not read LDAP configuration [{}]", e.getMessage());
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Groups without a configured mapping are skipped. DOMAIN_ACTION adds roles and permissions,
     * and TARGET adds branch instances. The sets are changed in place, so they collect results
     * across all groups.
     */
    public static final void performLdapGroupMappings(List<LdapGroup> groups, Map<String, LdapGroupMapping> mappingConfiguration,
            Set<String> roleSet, Set<String> permissionSet, Set<Integer> instanceSet) {
        for (LdapGroup group : groups) {
            LdapGroupMapping mapping = mappingConfiguration.get(group.getName());
            if (mapping != null) {
                switch (mapping.getMappingType()) {
                    case DOMAIN_ACTION:
                        addPermissions(roleSet, permissionSet, mapping.getMapping());
                        break;
                    case TARGET:
                        addInstances(instanceSet, mapping.getMapping());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The mapping is split on semicolons, and the text before the first colon of each permission
     * becomes a role. For example, orders:view;billing:edit adds the roles orders and billing and
     * both strings as permissions.
     */
    public static final void addPermissions(Set<String> roleSet, Set<String> permissionSet, String mapping) {
        String[] permissions = mapping.split(";");
        for (String permission : permissions) {
            String[] permissionParts = permission.split(":");
            roleSet.add(permissionParts[0]);
            permissionSet.add(permission);
        }
    }

    /**
     * Entries that fail parseInt are skipped with a debug log, including entries with spaces
     * around them. For example, 3,x,7 adds 3 and 7.
     */
    public static final void addInstances(Set<Integer> instanceSet, String mapping) {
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

    /**
     * Returns a new set with ":" and one shared suffix appended to each permission. The suffix is
     * * when branchAgnostic is set, otherwise the instances joined by commas, or - when there are
     * none. For example, orders:view with instances 3 and 7 becomes orders:view:3,7, in the set's
     * iteration order.
     */
    public static final Set<String> addInstancesToPermissions(Set<String> permissionSet, Set<Integer> instanceSet, boolean branchAgnostic) {
        StringBuilder sb = new StringBuilder();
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

        Set<String> newSet = new HashSet<>(permissionSet.size());
        for (String permission : permissionSet) {
            newSet.add(permission + ":" + instances);
        }

        return newSet;
    }
}
