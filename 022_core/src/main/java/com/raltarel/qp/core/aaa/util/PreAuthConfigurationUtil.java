/*
 * Loads pre-authentication group mappings from the preauth_group_mappings table, using
 * PreAuthGroupMappingFactory so that role rows are expanded into module permissions as they are
 * read.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.dto.AuthorizationGroupMapping;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class PreAuthConfigurationUtil {

  private static final String SQL_CENTRAL_PRE_AUTH_MAPPING_TABLE = "preauth_group_mappings";

  /**
   * Columns are read by position: group name, mapping type name and mapped id.
   */
  private static final String SQL_CENTRAL_PRE_AUTH_MAPPING_QUERY = "SELECT name, map_type, "
      + "mapped_id FROM " + SQL_CENTRAL_PRE_AUTH_MAPPING_TABLE;

  private static final PreAuthGroupMappingFactory preAuthMappingConfiguration
      = new PreAuthGroupMappingFactory();

  public static final Map<String, List<AuthorizationGroupMapping>> getMappingConfiguration(
      final DataSource dataSource, final DbUtil dbUtil) {
    return MappedAuthorizationConfigurationUtil.getMappingConfiguration(dataSource, dbUtil,
        SQL_CENTRAL_PRE_AUTH_MAPPING_TABLE, SQL_CENTRAL_PRE_AUTH_MAPPING_QUERY,
        preAuthMappingConfiguration);
  }
}
