/*
 * Copies a logged-in user's locale, text direction, first and last name and id into the Shiro
 * session, and sets the JSTL formatting locale on the HTTP session. The realm that produced the
 * subject's principals picks the source: the agent database, LDAP (with its settings read from the
 * agent database) or the central database. Each source returns a five-element array in a fixed
 * order (locale, right-to-left flag, first name, last name, id), which setSessionAttributes
 * unpacks into attributes keyed by the constants below. A null array, from no matching realm or a
 * failed lookup, leaves the session unchanged.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.LdapConfigurationUtil;
import com.raltarel.qp.core.aaa.LdapUser;
import com.raltarel.qp.core.util.LdapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.sql.DataSource;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPSessionFilterUtil {

  private static final Logger log = LoggerFactory.getLogger(LdapUtil.class);

  /**
   * These short keys are the names under which the values are stored in the Shiro session.
   */
  public static final String RTL = "rtl";

  public static final String FIRST_NAME = "fn";

  public static final String LAST_NAME = "ln";

  public static final String LOCALE = "lc";

  public static final String USER_ID = "uid";

  /**
   * Joins the user to their language so the locale code and right-to-left flag come back in one
   * row.
   */
  private static final String SQL_CENTRAL_SESSION_DATA_QUERY = "SELECT l.locale_code, l.right_to_left, u.first_name, u.last_name, u.id"
      + " FROM qp_central.users u JOIN qp_central.users_language ul ON u.id = ul.user_id"
      + " JOIN qp_central.languages l ON ul.language_id = l.id WHERE u.id = ?";

  /**
   * l10n_code holds locale and direction in one column, separated by ":", and is split in
   * getSessionAttributesFromAgentDB.
   */
  private static final String SQL_AGENT_SESSION_DATA_QUERY = "SELECT l10n_code, first_name, last_name, id "
      + " FROM users WHERE id = ?";

  public final static void setSessionAttributes(final Subject subject, HttpSession httpSession,
      final DataSource agentDataSource, final DataSource centralDataSource) {
    // Passing false avoids creating a session; with no existing session nothing is set.
    final Session session = subject.getSession(false);
    if (session != null) {
      Object[] sessionAttributes = getSessionAttributes(subject.getPrincipals(), agentDataSource, centralDataSource);
      if (sessionAttributes != null) {
        session.setAttribute(LOCALE, sessionAttributes[0]);
        session.setAttribute(RTL, sessionAttributes[1]);
        session.setAttribute(FIRST_NAME, sessionAttributes[2]);
        session.setAttribute(LAST_NAME, sessionAttributes[3]);
        session.setAttribute(USER_ID, sessionAttributes[4]);

        // Makes JSTL fmt tags on this HTTP session format with the user's locale.
        Config.set(httpSession, Config.FMT_LOCALE, sessionAttributes[0]);
      }
    }
  }

  private final static Object[] getSessionAttributes(PrincipalCollection principals, DataSource agentDataSource,
      DataSource centralDataSource) {
    // The first realm that has principals and a recognised name decides; realms with other names
    // are skipped and later realms are tried.
    for (String realm : principals.getRealmNames()) {
      final Collection c = principals.fromRealm(realm);
      if (!c.isEmpty()) {
        // Substring match, so any realm name containing "agentRealm" qualifies, while the other
        // two names must match exactly.
        if (realm.contains("agentRealm")) {
          return getSessionAttributesFromAgentDB(agentDataSource, c);
        } else if (realm.equals(QPLdapRealm.REALM_NAME)) {
          return getSessionAttributesFromLdap(agentDataSource, c);
        } else if (realm.equals("centralRealm")) {
          return getSessionAttributesFromCentralDB(centralDataSource, c);
        }
      }
    }
    return null;
  }

  private static Object[] getSessionAttributesFromLdap(DataSource agentDataSource, Collection c) {
    // Principals may be nested PrincipalCollections or plain strings; anything else is skipped.
    for (Object o : c) {
      String userName = null;
      if (o instanceof PrincipalCollection) {
        final PrincipalCollection principalCollection = (PrincipalCollection) o;
        userName = (String) principalCollection.oneByType(String.class);
      }
      if (o instanceof String) {
        userName = o.toString();
      }
      LdapContext context = null;
      if (userName != null) {
        try {
          // The LDAP settings are stored in the agent database, hence the agent data source here.
          final Map<String, String> config = LdapConfigurationUtil.getConfiguration(agentDataSource);
          context = LdapUtil.openDefaultContext(config);
          final LdapUser user =
              LdapUtil.getUser(userName, context, config, null);
          final Object[] result = new Object[5];
          result[0] = user.getLocale();
          // Only the exact string "RTL" counts as right-to-left; null or any other value gives
          // false.
          result[1] = (user.getDirection() != null && user.getDirection().equals("RTL"));
          result[2] = user.getFirstName();
          result[3] = user.getLastName();
          result[4] = user.getId();
          return result;
        } catch (NamingException e) {
          if (log.isDebugEnabled()) {
            log.debug("Naming exception while getting ldap session attributes for {}", userName);
          }
        } catch (Exception e) {
          // Any other failure is logged as a warning and the next principal is tried.
          log.warn("LDAP configuration error : Could not lookup user [{}]", userName);
        } finally {
          // Closed whether the lookup succeeded or not.
          LdapUtil.closeContext(context);
        }
      }
    }
    return null;
  }


  private final static Object[] getSessionAttributesFromCentralDB(DataSource centralDataSource, Collection collection) {
    for (Object o : collection) {
      if (o instanceof PrincipalCollection) {
        final PrincipalCollection principalCollection = (PrincipalCollection) o;
        o = principalCollection.oneByType(Integer.class);
      }
      if (o instanceof Integer) {
        final Integer userId = (Integer) o;
        if (centralDataSource != null && userId != null) {
          Connection c = null;
          PreparedStatement ps = null;
          ResultSet rs = null;
          try {
            c = centralDataSource.getConnection();
            ps =
                c.prepareStatement(SQL_CENTRAL_SESSION_DATA_QUERY);

            ps.setInt(1, userId);
            rs = ps.executeQuery();
            final Object[] result = new Object[5];
            // If several rows match, the last one wins; with no row the array stays all null and
            // is still returned.
            while (rs.next()) {
              result[0] = rs.getString(1);
              result[1] = rs.getBoolean(2);
              result[2] = rs.getString(3);
              result[3] = rs.getString(4);
              result[4] = rs.getInt(5);
            }
            return result;
          } catch (Exception e) {
          } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(c);
          }
        }
      }
    }
    return null;
  }

  private final static Object[] getSessionAttributesFromAgentDB(DataSource agentDataSource, Collection c) {
    for (Object o : c) {
      Integer userId = null;
      if (o instanceof PrincipalCollection) {
        final PrincipalCollection principalCollection = (PrincipalCollection) o;
        userId = (Integer) principalCollection.oneByType(Integer.class);
      }
      if (o instanceof Integer) {
        userId = (Integer) o;
      }
      if (userId != null && agentDataSource != null) {
        Connection c1 = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
          c1 = agentDataSource.getConnection();
          ps =
              c1.prepareStatement(SQL_AGENT_SESSION_DATA_QUERY);

          ps.setInt(1, userId);
          rs = ps.executeQuery();
          final Object[] result = new Object[5];
          while (rs.next()) {
            // For example "en_US:false" yields locale "en_US" and right-to-left false.
            final String[] l10nCodes = rs.getString(1).split(":");
            result[0] = l10nCodes[0];
            result[1] = Boolean.parseBoolean(l10nCodes[1]);
            result[2] = rs.getString(2);
            result[3] = rs.getString(3);
            result[4] = rs.getInt(4);
          }
          // As with the central query, the last row wins and no row gives an all-null array.
          return result;
        } catch (Exception e) {
          System.err.print(e);
        } finally {
          // Closed in the reverse order of opening, on success and on failure alike.
          JdbcUtils.closeResultSet(rs);
          JdbcUtils.closeStatement(ps);
          JdbcUtils.closeConnection(c1);
        }
      }
    }
    return null;
  }
}
