/*
 * Loads LDAP settings and group-to-permission rules from the database or from the system manager,
 * and turns a user's LDAP groups into role, permission and instance sets. A caller first gets the
 * mapping table, then passes the user's groups to performLdapGroupMappings. That call fills the
 * caller-owned sets in place, and addInstancesToPermissions can then merge the collected instances
 * into each permission. The loaders return an empty immutable map on a null source or on any
 * failure.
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

/**
 * LDAP configuration and group mapping helpers
 */
public class LdapConfigurationUtil
{
	private static final Logger log = LoggerFactory.getLogger(LdapConfigurationUtil.class);
	
	/**
	 * Column order matters: the loader reads group, type and mapping by position 1, 2 and 3.
	 */
	private static final String SQL_AGENT_LDAP_MAPPING_QUERY = "SELECT ldap_group, mapping_type, mapping FROM ldap_group_mappings";
	/**
	 * The LIKE prefix selects every application parameter whose id starts with aaa.ldap.
	 */
	private static final String SQL_AGENT_LDAP_CONFIG_QUERY = "SELECT id, value FROM application_parameters WHERE id LIKE 'aaa.ldap%'";
	
	/**
	 * Get LDAP group mappings
	 */
	public static final Map<String, LdapGroupMapping> getMappingConfiguration(DataSource dataSource)
	{
		if (dataSource != null)
		{
			Map<String, LdapGroupMapping> map = new HashMap<String, LdapGroupMapping>();
			Connection c = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				c = dataSource.getConnection();
				
				ps = c.prepareStatement(SQL_AGENT_LDAP_MAPPING_QUERY);
				rs = ps.executeQuery();
				
				while (rs.next())
				{
					// The map is keyed by group name, so a later row for the same group replaces
					// an earlier one.
					String ldapGroup = rs.getString(1);
					// A mapping_type value that matches no enum constant throws here. The catch
					// then discards the whole partly built map and the empty map is returned.
					LdapGroupMapping.LdapGroupMappingType mapType = LdapGroupMapping.LdapGroupMappingType.valueOf(rs.getString(2));
					String mapping = rs.getString(3);
					
					LdapGroupMapping groupMapping = new LdapGroupMapping(ldapGroup, mapType, mapping);
					map.put(ldapGroup, groupMapping);
                }
				
				// The finally block still closes the result set, statement and connection after
				// this return.
				return map;
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
			finally
			{
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(ps);
				JdbcUtils.closeConnection(c);
			}
		}
		
		// Callers must not add to this result, because the empty map is immutable.
		return Collections.emptyMap();
	}
	
	/**
	 * Get LDAP configuration
	 */
	public static Map<String, String> getConfiguration(DataSource dataSource)
	{
		if (dataSource != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			Connection c = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try
			{
				c = dataSource.getConnection();
				
				ps = c.prepareStatement(SQL_AGENT_LDAP_CONFIG_QUERY);
				rs = ps.executeQuery();
				
				while (rs.next())
				{
					String key = rs.getString(1);
					String value = rs.getString(2);
					
					map.put(key, value);
				}
				
				// Values are kept as raw strings keyed by the full parameter id.
				return map;
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
			}
			finally
			{
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(ps);
				JdbcUtils.closeConnection(c);
			}
		}
	
		return Collections.emptyMap();
	}

    /**
     * Does the same lookup as the data-source variant, through the system manager's parameter
     * group. Only QException is caught and logged; other runtime failures propagate.
     */
    public static Map<String,String> getConfiguration( SystemManager systemManager )
    {
        if ( systemManager != null )
        {
            try
            {
                Set<SystemParameter> parameters = systemManager.getApplicationParametersByGroup( "aaa.ldap" );
                Map<String,String> config = new HashMap<String,String>( parameters.size() );

                for ( SystemParameter parameter : parameters )
                {
                    config.put( parameter.getId(), parameter.getValue() );
                }
                return config;
            }
            catch ( QException e )
            {
                log.error( "Could not read LDAP configuration [{}]", e.getMessage() );
            }
        }
        return Collections.emptyMap();
    }

    /**
	 * Perform/execute mapping of LDAP group to actions
	 */
	public static final void performLdapGroupMappings(List<LdapGroup> groups, Map<String, LdapGroupMapping> mappingConfiguration, Set<String> roleSet, Set<String> permissionSet, Set<Integer> instanceSet)
	{
		// Groups with no configured mapping are skipped. Results accumulate across groups, and the
		// sets deduplicate.
		for (LdapGroup group : groups)
		{
			LdapGroupMapping mapping = mappingConfiguration.get(group.getName());
			
			if (mapping != null)
			{
				switch (mapping.getMappingType())
				{
					case DOMAIN_ACTION:
						addPermissions(roleSet, permissionSet, mapping.getMapping());
						break;
					case TARGET:
						addInstances(instanceSet, mapping.getMapping());
						break;
				}
			}
		}
	}
	
	/**
	 * For example, "queue:view;report" adds the roles queue and report and the permissions
	 * "queue:view" and "report". The text before the first colon becomes the role.
	 */
	public static final void addPermissions(Set<String> roleSet, Set<String> permissionSet, String mapping)
	{
		String[] permissions = mapping.split(";");
		for (String permission : permissions)
		{
			String[] permissionParts = permission.split(":");
			
			roleSet.add(permissionParts[0]);
			permissionSet.add(permission);
		}
	}
	
	public static final void addInstances(Set<Integer> instanceSet, String mapping)
	{
		// For example, "3,5" adds 3 and 5. Any entry that is not a plain integer, including one
		// with spaces such as " 5", throws NumberFormatException.
		String[] instances = mapping.split(",");
		for (String instance : instances)
		{
			instanceSet.add(Integer.parseInt(instance));
		}
	}
	
	/**
	 * Builds a new set and leaves the input untouched. For the instances {3,5} and the permission
	 * "queue:view", the result contains "queue:view:3,5," with a trailing comma. With no instances
	 * it is "queue:view:". The order of the instance ids follows the set's iteration order.
	 */
	public static final Set<String> addInstancesToPermissions(Set<String> permissionSet, Set<Integer> instanceSet)
	{
		// Get all instances
		StringBuilder sb = new StringBuilder();
		for (Integer instance : instanceSet)
		{
			sb.append(instance).append(",");
		}
		String instances = sb.toString();
		
		// Add instances to all permissions
		Set<String> newSet = new HashSet<String>(permissionSet.size());
		for (String permission : permissionSet)
		{
			newSet.add(permission+":"+instances);
		}
		
		return newSet;
	}
}
