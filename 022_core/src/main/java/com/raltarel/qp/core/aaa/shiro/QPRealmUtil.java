/*
 * Finds the ids of modules whose application is not flagged as a branch application. It takes a
 * connection from the given DataSource and uses DbUtil to check that both tables exist before
 * querying.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared database reads of the realms.
 */
public class QPRealmUtil {

  private static final Logger log = LoggerFactory.getLogger(QPRealmUtil.class);

  private static final String SQL_GET_BRANCH_MODULES = "select distinct m.id, a.branch_app from application_modules m, applications a "
      + "where m.application_id = a.id";

  /**
   * Ids of the modules whose application is not a branch application. Gives what was found so far
   * when the tables are missing or the query fails.
   */
  public Set<String> getBranchAgnosticModules(final DataSource dataSource, final DbUtil dbUtil) {
    Set<String> modules = new HashSet<String>();
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      c = dataSource.getConnection();
      // Without both tables the set is returned empty and the query is never run.
      if (dbUtil.tablesExist(c, "applications", "application_modules")) {
        ps = c.prepareStatement(SQL_GET_BRANCH_MODULES);
        rs = ps.executeQuery();
        while (rs.next()) {
          // Column 2 is a.branch_app, and getBoolean reads SQL NULL as false, so such modules also
          // count as branch agnostic. The set keeps each id only once.
          if (!rs.getBoolean(2)) {
            modules.add(rs.getString(1));
          }
        }
      }
    } catch (Exception e) {
      log.error("Could not retrieve branch agnostic modules : {}", e.getMessage());
    } finally {
      // Resources close in the reverse order of opening. Shiro's JdbcUtils helpers skip null, so a
      // failure before everything was opened is also handled here.
      JdbcUtils.closeResultSet(rs);
      JdbcUtils.closeStatement(ps);
      JdbcUtils.closeConnection(c);
    }
    return modules;
  }
}
