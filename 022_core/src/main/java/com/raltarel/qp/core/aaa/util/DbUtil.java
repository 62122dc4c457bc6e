/*
 * Checks whether tables exist through JDBC metadata, trying each name in three spellings.
 */
package com.raltarel.qp.core.aaa.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database helpers for the realms and configuration readers.
 */
public class DbUtil {

  /**
   * True when every named table exists. Names are looked up as given, in upper case and in lower
   * case, since databases store unquoted names differently.
   */
  public boolean tablesExist(final Connection connection, final String... tableNames) throws SQLException {
    DatabaseMetaData metaData = connection.getMetaData();
    for (String tableName : tableNames) {
      // For example, "applications" is tried as given, then as "APPLICATIONS", then lower-cased.
      // The first name missing in every spelling gives false, and an empty list gives true.
      if (!tableExists(metaData, tableName) && !tableExists(metaData, tableName.toUpperCase())
          && !tableExists(metaData, tableName.toLowerCase())) {
        return false;
      }
    }
    return true;
  }

  private boolean tableExists(final DatabaseMetaData metaData, final String tableName) throws SQLException {
    // A null catalog and schema pattern search every schema. The name is a LIKE pattern, so "_" in
    // a name matches any single character.
    ResultSet rs = metaData.getTables(null, null, tableName, new String[] {"TABLE"});
    try {
      return rs.next();
    } finally {
      rs.close();
    }
  }
}
