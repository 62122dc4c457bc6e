/*
 * Stateless EJB data access for system users, mixing JPQL over SystemUserJpa with native SQL over
 * the users, user_selected_branch, users_roles and related tables. Paged user listings go through
 * one public dispatcher that picks an unrestricted JPQL query or one of two native queries; the
 * native ones return only ids of users with a higher privilege level than the caller who share a
 * branch with them, and each id is then loaded with getUser. Several lookups return maps of user
 * id to saved date built by parseUserIdAndSaveDate. Most runtime failures are rethrown as
 * QException through QExceptionUtil. The import synchronization runs a fixed sequence of native
 * statements that moves one user row to a new id.
 */
package com.raltarel.qp.core.domain.aaa;

import com.raltarel.qp.api.util.UserUtil;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

@Stateless
@Local(UserDao.class)
public class UserJpaDao extends JpaDao<SystemUserJpa> implements UserDao {

  /**
   * Native SQL with a named branchId parameter; DISTINCT keeps a user linked to the branch more
   * than once from being listed twice.
   */
  public static final String SQL_GET_USERIDS_FOR_BRANCHID = "SELECT DISTINCT ub.user_id"
      + " FROM  user_selected_branch ub" + " WHERE ub.branch_id= :branchId ";

  public static final String SQL_GET_BRANCHIDS_FOR_USERID = "SELECT DISTINCT ub.branch_id"
      + " FROM  user_selected_branch ub" + " WHERE ub.user_id= :userId ";

  /**
   * The alias qagentid is the scalar name that getQAgentsForUser registers as a String, so the
   * alias and that call must change together.
   */
  private static final String SQL_GET_QAGENTSIDS_FOR_USERID = "SELECT DISTINCT b.queue_agent_id as qagentid"
      + " FROM branch b, user_selected_branch ub WHERE b.id = ub.branch_id AND ub.user_id = ?1";

  /**
   * Each row pairs a module id with the constant '*'. Because role_modules is LEFT JOINed, a role
   * of the user with no modules yields a row whose module id is null.
   */
  public static final String SQL_GET_USER_MODULE_PERMISSIONS = "SELECT DISTINCT module_id as moduleid, '*' as permission"
      + " FROM users_roles ur LEFT JOIN role_modules rm ON ur.role_id = rm.role_id WHERE ur.user_id = ?1";

  public static final String SQL_GET_USER_MODULES = 
  		  "SELECT DISTINCT module_id as moduleid FROM role_modules rm LEFT JOIN users_roles" + 
          " ur ON ur.role_id = rm.role_id WHERE ur.user_id = ?1";

  public static final String SQL_GET_USERS_ASSIGNED_TO_BRANCH = "SELECT ub.user_id" + 
          " FROM user_selected_branch ub" + " WHERE ub.branch_id = ?1";
  
  private static final String SQL_COUNT_USERS_FOR_BRANCHID = "SELECT count( DISTINCT ub.user_id )"
      + " FROM user_selected_branch ub" + " WHERE ub.branch_id= :branchId ";

  private static final String JPQL_GET_SYSADM_USERIDS = "SELECT u.id " + "FROM SystemUserJpa u WHERE u.privilegeLevel < 3 AND status = :status";
  
  private static final String SQL_GET_USERS = "SELECT user FROM SystemUserJpa user";

  /**
   * Ids of users whose privilege_level is strictly greater than the current user's and who share
   * at least one branch with that user. The branch comparison uses the current user's rows in
   * user_selected_branch, read in the database.
   */
  private static final String SQL_GET_USERS_FOR_USERID = "SELECT u.id FROM " + 
  		  "users u WHERE " + "u.privilege_level > " + 
          "(SELECT cu.privilege_level FROM users cu WHERE cu.id = :currentUserId)" + 
          " AND u.id IN (SELECT ub.user_id" + 
          " FROM user_selected_branch ub" + 
          " WHERE ub.branch_id IN (SELECT ubu.branch_id" + 
          " FROM user_selected_branch ubu" + 
          " WHERE ubu.user_id = :currentUserId))";

  private static final String SQL_GET_FILTER_USERS = "SELECT user FROM SystemUserJpa user "
      + "WHERE user.username LIKE ?1 OR user.firstName LIKE ?1 OR user.lastName LIKE ?1";

  /**
   * Same restriction as SQL_GET_USERS_FOR_USERID, plus a LIKE match on username, first name or
   * last name. All three comparisons use the one named filter parameter.
   */
  private static final String SQL_GET_FILTER_USERS_FOR_USERID = "SELECT u.id FROM" + 
		  " users u WHERE" + " u.privilege_level > (SELECT cu.privilege_level" + 
          " FROM users cu WHERE cu.id = :currentUserId)" + 
          " AND u.id IN (SELECT ub.user_id" + 
          " FROM user_selected_branch ub" + 
          " WHERE ub.branch_id IN (SELECT ubu.branch_id" + 
          " FROM user_selected_branch ubu" + 
          " WHERE ubu.user_id = :currentUserId))" + 
          " AND (u.username LIKE :filter OR u.first_name LIKE :filter OR u.last_name LIKE :filter)";

  /**
   * Deliberately unfinished: it ends at "branch_id IN ", so callers append a list such as "(3,7)"
   * from createSqlBranchIdList and then a ")" to close the subquery. Here the branches come from
   * the Account object, not from user_selected_branch.
   */
  private static final String SQL_GET_USERS_FOR_LDAP_USER = "SELECT u.id FROM" + 
		  " users u WHERE" + " u.privilege_level > :currentUserPrivilegeLevel" + 
          " AND u.id IN (SELECT ub.user_id" + " FROM user_selected_branch ub"
          + " WHERE ub.branch_id IN ";

  /**
   * Starts with AND, so it must follow the closing parenthesis of the branch subquery with a space
   * between them, as the callers add it.
   */
  private static final String SQL_FILTER_FOR_LDAP_USER = "AND (u.username LIKE :filter OR u.first_name LIKE :filter OR u.last_name LIKE :filter)";

  private static final String SQL_GET_USER_COUNT = "SELECT COUNT(*) FROM SystemUserJpa user";

  private static final String SQL_GET_FILTER_USER_COUNT = 
  		  "SELECT COUNT(*) FROM SystemUserJpa user WHERE "
          + "user.username LIKE ?1 OR user.firstName LIKE ?1 OR user.lastName LIKE ?1";

  /**
   * Count version of SQL_GET_USERS_FOR_LDAP_USER, completed the same way with a branch id list and
   * a closing ")".
   */
  private static final String SQL_GET_USER_COUNT_FOR_USER = "SELECT COUNT(*) FROM" + 
		  " users u WHERE" + " u.privilege_level > :currentUserPrivilegeLevel" + 
          " AND u.id IN (SELECT ub.user_id" + " FROM user_selected_branch ub"
          + " WHERE ub.branch_id IN ";

  /**
   * JPQL returning [id, savedDate] pairs for active users that hold at least one role with a
   * module of an application whose branchApplication flag is false.
   */
  public static final String SQL_GET_SYSTEM_USER_AND_SAVE_DATE = "SELECT DISTINCT u.id, u.savedDate "
          + "FROM SystemUserJpa u "
          + "JOIN u.roles r "
          + "JOIN r.assignedModules am "
          + "JOIN am.application a "
          + "WHERE u.status = 'ACTIVE' "
          + "AND a.branchApplication = false";
  
  /**
   * JPQL returning [id, savedDate] pairs for active users with at least one assigned branch whose
   * queue agent id equals the agentId parameter.
   */
  private static final String SQL_GET_USER_IDS_AND_SAVE_DATE_FOR_USERS_WITH_BRANCHES_ON_QAGENT = 
          "SELECT DISTINCT u.id, u.savedDate "
          + "FROM SystemUserJpa u "
          + "JOIN u.assignedBranches b "
          + "WHERE u.status = 'ACTIVE' "
          + "AND b.queueAgent.id = :agentId";

  /**
   * Source of the system parameters read by the login code and validation pattern getters.
   */
  @EJB
  CentralSystemManager systemManager;
  
  @SuppressWarnings("unchecked")
  @Override
  public List<SystemUserJpa> getUsers() throws QException {
    try {
      // Loads every user with no paging, so the cost grows with the size of the users table;
      // getActiveSysAdmUsers and loginCodeInUse scan this full list.
      TypedQuery<SystemUserJpa> query = entityManager.createQuery(SQL_GET_USERS, SystemUserJpa.class);
      return query.getResultList();
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }

  }
  
  @Override
  public HashMap<Integer, Calendar> getSystemUserIdsAndSaveDate() throws QException {

    try {
      // Rows come back as Object[] with the id at index 0 and the saved date at index 1, which is
      // the layout parseUserIdAndSaveDate expects.
      Query userQuery = entityManager.createQuery(SQL_GET_SYSTEM_USER_AND_SAVE_DATE);
      List<Object[]> result = userQuery.getResultList();
      HashMap<Integer, Calendar> userMap = parseUserIdAndSaveDate(result);
      // Always include the super admin (user id 1)
      SystemUserJpa superAdmin = this.findById(1);
      userMap.put(1, superAdmin.getSavedDate());
      return userMap;
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }
  
  @Override
  public HashMap<Integer, Calendar> getIdAndSaveDateForUsersWithCentralApplications() throws QException {

    try {
      // The query text is built on first use and cached by getSqlGetUsersWithCentralApplications.
      Query userQuery = entityManager.createQuery(getSqlGetUsersWithCentralApplications());
      List<Object[]> result = userQuery.getResultList();
      return parseUserIdAndSaveDate(result);
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }
  
  @Override
  public HashMap<Integer, Calendar> getAgentActiveUserIdAndSaveDate(String agentId) throws QException {

    try {
      Query userQuery = entityManager.createQuery(SQL_GET_USER_IDS_AND_SAVE_DATE_FOR_USERS_WITH_BRANCHES_ON_QAGENT);
      // The agent id is bound as a String and compared with b.queueAgent.id.
      userQuery.setParameter("agentId", agentId);
      List<Object[]> result = userQuery.getResultList();
      return parseUserIdAndSaveDate(result);
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }
  
  /**
   * Lazily filled cache of the query text; null means not built yet.
   */
  private static String SQL_GET_USER_ID_AND_SAVE_DATE_FOR_USERS_WITH_CENTRAL_APPLICATIONS = null;
  
  private String getSqlGetUsersWithCentralApplications() {
    // If two calls race here, each builds the same text, so the cached value ends up identical
    // either way.
    if (SQL_GET_USER_ID_AND_SAVE_DATE_FOR_USERS_WITH_CENTRAL_APPLICATIONS == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT DISTINCT u.id, u.savedDate ");
      sb.append("FROM SystemUserJpa u ");
      sb.append("JOIN u.roles r ");
      sb.append("JOIN r.assignedModules am ");
      sb.append("JOIN am.application a ");
      sb.append("WHERE u.status = 'ACTIVE' ");
      // Selects active users holding a role with a module of an application that is a branch
      // application and not distributed.
      sb.append("AND a.distributed = false ");
      sb.append("AND a.branchApplication = true ");
      // Only users assigned to at least one branch
      sb.append("AND SIZE(u.assignedBranches) > 0 ");
      SQL_GET_USER_ID_AND_SAVE_DATE_FOR_USERS_WITH_CENTRAL_APPLICATIONS = sb.toString();
    }
    return SQL_GET_USER_ID_AND_SAVE_DATE_FOR_USERS_WITH_CENTRAL_APPLICATIONS;
  }
  
  /**
   * Later rows with the same id overwrite earlier ones, so each user appears once in the map. An
   * empty result gives an empty map, not null.
   */
  private HashMap<Integer, Calendar> parseUserIdAndSaveDate(List<Object[]> result) {
    HashMap<Integer, Calendar> userMap = new HashMap<Integer, Calendar>();
    for (Object[] row : result) {
      // The casts assume the provider maps the id to Integer and savedDate to Calendar; any other
      // type fails with ClassCastException, which callers wrap as QException.
      userMap.put((Integer) row[0], (Calendar) row[1]);
    }
    return userMap;
  }

  /**
   * Routes to one of three private overloads. Both flags are unboxed, so they must not be null.
   * When branchAgnostic is true, every user is searched whatever ldapCurrentUser says. Otherwise
   * an LDAP caller is limited by the branch ids and privilege level passed in, and a non-LDAP
   * caller by that caller's rows in the database. For example, ldapCurrentUser=true and
   * branchAgnostic=false leads to the overload that takes currentUserPrivilegeLevel.
   */
  @Override
  public List<SystemUserJpa> getUsers(String filter, String orderByField, Boolean isAscending,
      Integer from, Integer to, Account currentUser, Boolean branchAgnostic,
      Boolean ldapCurrentUser, Integer currentUserPrivilegeLevel) throws QException {
    if (ldapCurrentUser) {
      if (branchAgnostic) {
        return getUsers(filter, orderByField, isAscending, from, to);
      }
      return getUsers(filter, orderByField, isAscending, from, to, currentUser,
          currentUserPrivilegeLevel);

    }
    if (branchAgnostic) {
      return getUsers(filter, orderByField, isAscending, from, to);
    }
    return getUsers(filter, orderByField, isAscending, from, to, currentUser);
  }

  // The order by field is put into the query text, so only plain (dotted) identifiers are accepted
  private static void checkOrderByField(String orderByField) {
    // The pattern needs a letter or underscore first, then letters, digits, underscores or dots.
    // For example "user.lastName" passes, but "name desc" fails on the space. An empty or null
    // field skips the check, and the callers then leave out ORDER BY.
    if (StringUtils.isNotEmpty(orderByField) && !orderByField.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
      throw new IllegalArgumentException("Invalid order by field: " + orderByField);
    }
  }

  /**
   * JPQL over all users. Four variants cover filter present or absent and ordering present or
   * absent. Paging uses from as the first row and to - from as the page size.
   */
  private List<SystemUserJpa> getUsers(String filter, String orderByField, Boolean isAscending,
      Integer from, Integer to) throws QException {
    try {
      checkOrderByField(orderByField);
      TypedQuery<SystemUserJpa> query;
      if (StringUtils.isEmpty(filter)) {
        if (StringUtils.isEmpty(orderByField)) {
          query = entityManager.createQuery("SELECT user FROM SystemUserJpa user",
              SystemUserJpa.class);
        } else {
          // isAscending is only unboxed when an order field is given, so it may be null when none
          // is.
          String order = isAscending.booleanValue() ? "ASC" : "DESC";
          String strQuery = "SELECT user FROM SystemUserJpa user ORDER BY " + orderByField + " "
              + order;
          query = entityManager.createQuery(strQuery, SystemUserJpa.class);
        }
      } else {
        if (StringUtils.isEmpty(orderByField)) {
          query = entityManager
              .createQuery("SELECT user FROM SystemUserJpa user WHERE user.username LIKE ?1 OR "
                  + "user.firstName LIKE ?1 OR user.lastName LIKE ?1", SystemUserJpa.class);
          // The filter is wrapped for a contains match: "ann" becomes "%ann%" and is matched
          // against username, first name and last name.
          query.setParameter(1, ('%' + filter + '%'));
        } else {
          String strQuery = "SELECT user FROM SystemUserJpa user WHERE user.username LIKE ?1 OR "
              + "user.firstName LIKE ?1 OR user.lastName LIKE ?1";
          String order = isAscending.booleanValue() ? "ASC" : "DESC";
          strQuery = strQuery + " ORDER BY " + orderByField + " " + order;
          query = entityManager.createQuery(strQuery, SystemUserJpa.class);
          query.setParameter(1, ('%' + filter + '%'));
        }
      }

      // Example: from=20 and to=30 skip 20 rows and return at most 10. Both values must be
      // non-null, and to must not be less than from.
      query.setFirstResult(from).setMaxResults(to - from);

      return query.getResultList();
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  /**
   * Non-LDAP branch-limited listing. The native query returns user ids only, which are then turned
   * into entities one at a time.
   */
  private List<SystemUserJpa> getUsers(String filter, String orderByField, Boolean isAscending,
      Integer from, Integer to, Account currentUser) throws QException {
    try {
      checkOrderByField(orderByField);
      Query query = null;
      if (StringUtils.isEmpty(filter)) {
        if (StringUtils.isEmpty(orderByField)) {
          query = entityManager.createNativeQuery(SQL_GET_USERS_FOR_USERID);
          query.setParameter("currentUserId", currentUser.getId());
        } else {
          // Native SQL needs column names, so the entity property names firstName and lastName, in
          // any case, become first_name and last_name. Any other validated name, such as
          // "username", is used as given.
          if (orderByField.equalsIgnoreCase("firstName")) {
            orderByField = "first_name";
          } else if (orderByField.equalsIgnoreCase("lastName")) {
            orderByField = "last_name";
          }
          String order = isAscending.booleanValue() ? "ASC" : "DESC";
          String strQuery = SQL_GET_USERS_FOR_USERID + " ORDER BY " + orderByField + " " + order;
          query = entityManager.createNativeQuery(strQuery);
          query.setParameter("currentUserId", currentUser.getId());
        }
      } else {
        if (StringUtils.isEmpty(orderByField)) {
          query = entityManager.createNativeQuery(SQL_GET_FILTER_USERS_FOR_USERID);
          query.setParameter("filter", ('%' + filter + '%'));
          query.setParameter("currentUserId", currentUser.getId());
        } else {
          if (orderByField.equalsIgnoreCase("firstName")) {
            orderByField = "first_name";
          } else if (orderByField.equalsIgnoreCase("lastName")) {
            orderByField = "last_name";
          }
          String order = isAscending.booleanValue() ? "ASC" : "DESC";
          String strQuery = SQL_GET_FILTER_USERS_FOR_USERID + " ORDER BY " + orderByField + " "
              + order;
          query = entityManager.createNativeQuery(strQuery);
          query.setParameter("filter", ('%' + filter + '%'));
          query.setParameter("currentUserId", currentUser.getId());
        }
      }

      // Paging is applied to the id query itself, so at most to - from entities are loaded
      // afterwards.
      query.setFirstResult(from).setMaxResults(to - from);

      @SuppressWarnings("unchecked")
      List<Object> result = query.getResultList();
      // The native driver may return ids as Integer, as another Number type, or inside Object[]
      // rows; getIntegerValues turns all of these into Integer.
      List<Integer> userIds = getIntegerValues(result);
      List<SystemUserJpa> users = new ArrayList<SystemUserJpa>();
      for (Integer userId : userIds) {
        // One entityManager.find per id, in the order the query returned the ids, so any ORDER BY
        // is kept in the list.
        SystemUserJpa user = getUser(userId);
        users.add(user);
      }

      return users;
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  /**
   * Listing for an LDAP caller. Both the branches and the privilege level come from the arguments
   * rather than from the database.
   */
  private List<SystemUserJpa> getUsers(String filter, String orderByField, Boolean isAscending,
      Integer from, Integer to, Account currentUser, Integer currentUserPrivilegeLevel)
      throws QException {
    // An empty branch set would produce "IN ()" in the SQL, so an empty list is returned before
    // any query is built.
    if (currentUser.getBranchIds().isEmpty()) {
      return new ArrayList<SystemUserJpa>();
    }
    // The list is built outside the try, so a null branch set fails here unwrapped rather than as
    // QException.
    String sqlBranchIdList = createSqlBranchIdList(currentUser.getBranchIds());
    try {
      checkOrderByField(orderByField);
      Query query = null;
      if (StringUtils.isEmpty(filter)) {
        if (StringUtils.isEmpty(orderByField)) {
          String strQuery = SQL_GET_USERS_FOR_LDAP_USER + sqlBranchIdList + ")";
          query = entityManager.createNativeQuery(strQuery);
          query.setParameter("currentUserPrivilegeLevel", currentUserPrivilegeLevel);
        } else {
          if (orderByField.equalsIgnoreCase("firstName")) {
            orderByField = "first_name";
          } else if (orderByField.equalsIgnoreCase("lastName")) {
            orderByField = "last_name";
          }
          String order = isAscending.booleanValue() ? "ASC" : "DESC";
          String strQuery = SQL_GET_USERS_FOR_LDAP_USER + sqlBranchIdList + ")" + " ORDER BY "
              + orderByField + " " + order;
          query = entityManager.createNativeQuery(strQuery);
          query.setParameter("currentUserPrivilegeLevel", currentUserPrivilegeLevel);
        }
      } else {
        if (StringUtils.isEmpty(orderByField)) {
          // The space after ")" separates the subquery from the AND that starts
          // SQL_FILTER_FOR_LDAP_USER.
          String strQuery = SQL_GET_USERS_FOR_LDAP_USER + sqlBranchIdList + ") "
              + SQL_FILTER_FOR_LDAP_USER;
          query = entityManager.createNativeQuery(strQuery);
          query.setParameter("filter", ('%' + filter + '%'));
          query.setParameter("currentUserPrivilegeLevel", currentUserPrivilegeLevel);
        } else {
          if (orderByField.equalsIgnoreCase("firstName")) {
            orderByField = "first_name";
          } else if (orderByField.equalsIgnoreCase("lastName")) {
            orderByField = "last_name";
          }
          String order = isAscending.booleanValue() ? "ASC" : "DESC";
          String strQuery = SQL_GET_USERS_FOR_LDAP_USER + sqlBranchIdList + ") "
              + SQL_FILTER_FOR_LDAP_USER + " ORDER BY " + orderByField + " " + order;
          query = entityManager.createNativeQuery(strQuery);
          query.setParameter("filter", ('%' + filter + '%'));
          query.setParameter("currentUserPrivilegeLevel", currentUserPrivilegeLevel);
        }
      }

      query.setFirstResult(from).setMaxResults(to - from);

      @SuppressWarnings("unchecked")
      List<Object> result = query.getResultList();
      List<Integer> userIds = getIntegerValues(result);
      List<SystemUserJpa> users = new ArrayList<SystemUserJpa>();
      for (Integer userId : userIds) {
        SystemUserJpa user = getUser(userId);
        users.add(user);
      }

      return users;
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  /**
   * The count follows the same limits as the listings, but the choice depends only on the
   * username: "superadmin" counts all users through JPQL, and every other caller is limited by its
   * Account branches and the given privilege level. ldapUser is not read. Exceptions here are not
   * converted to QException.
   */
  @Override
  public Long getUserCount(Account currentUser, Integer currentUserPrivilegeLevel,
      Boolean ldapUser, String filter) {
    Long count = 0l;

    if ("superadmin".equals(currentUser.getUserName())) {
      if (StringUtils.isEmpty(filter)) {
        // A JPQL COUNT returns Long, so the direct cast is valid.
        count = (Long) entityManager.createQuery(SQL_GET_USER_COUNT).getSingleResult();
      } else {
        count = (Long) entityManager.createQuery(SQL_GET_FILTER_USER_COUNT)
            .setParameter(1, '%' + filter + '%').getSingleResult();
      }
    } else {
      if (StringUtils.isEmpty(filter)) {
        Set<Integer> branchIds = currentUser.getBranchIds();
        // With no branches there is no valid IN list, so the count is reported as 0 without
        // querying.
        if (branchIds == null || branchIds.size() == 0) {
          return 0l;
        }

        String sqlBranchIdList = createSqlBranchIdList(currentUser.getBranchIds());
        String strQuery = SQL_GET_USER_COUNT_FOR_USER + sqlBranchIdList + ")";
        // The type a native COUNT returns depends on the driver, for example BigInteger or
        // BigDecimal, so it is read through Number.
        count = ((Number) entityManager.createNativeQuery(strQuery)
            .setParameter("currentUserPrivilegeLevel", currentUserPrivilegeLevel)
            .getSingleResult()).longValue();
      } else {
        Set<Integer> branchIds = currentUser.getBranchIds();
        if (branchIds == null || branchIds.size() == 0) {
          return 0l;
        }

        String sqlBranchIdList = createSqlBranchIdList(currentUser.getBranchIds());
        String strQuery = SQL_GET_USER_COUNT_FOR_USER + sqlBranchIdList + ") "
            + SQL_FILTER_FOR_LDAP_USER;
        count = ((Number) entityManager.createNativeQuery(strQuery)
            .setParameter("filter", ('%' + filter + '%'))
            .setParameter("currentUserPrivilegeLevel", currentUserPrivilegeLevel)
            .getSingleResult()).longValue();
      }
    }

    return count;
  }

  /**
   * Builds an SQL IN list literally. For {3, 7} it gives "(3,7)", for {5} it gives "(5)", and for
   * an empty set "()", which is why callers check for empty first. The comma goes in only while
   * branchNo is below the size, so there is no trailing comma.
   */
  private String createSqlBranchIdList(Set<Integer> branchIds) {
    int listSize = branchIds.size();
    int branchNo = 0;
    String sqlBranchIdList = "(";
    for (Integer branchId : branchIds) {
      sqlBranchIdList = sqlBranchIdList + branchId;
      if (++branchNo < listSize) {
        sqlBranchIdList = sqlBranchIdList + ",";
      }
    }
    sqlBranchIdList = sqlBranchIdList + ")";
    return sqlBranchIdList;
  }

  /**
   * Filters in memory over every user instead of in a query: a user is kept when its status is
   * ACTIVE and its privilege level is below 6.
   */
  @Override
  public List<Integer> getActiveSysAdmUsers() throws QException {
    List<Integer> userIds = new ArrayList<Integer>();
    try {
      List<SystemUserJpa> users = getUsers();
      for (SystemUserJpa user : users) {
        if (user.getStatus().equals(UserUtil.UserStatus.ACTIVE)
            && user.getPrivilegeLevel() < 6) {
          userIds.add(user.getId());
        }
      }
      return userIds;
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  /**
   * Loads each user linked to the branch and keeps the ACTIVE ones. Runtime exceptions are not
   * converted here.
   */
  @Override
  public List<Integer> getActiveUsers(Integer branchId) throws QException {
    List<Integer> activeUserIds = new ArrayList<Integer>();
    Query query = entityManager.createNativeQuery(SQL_GET_USERIDS_FOR_BRANCHID);
    query.setParameter("branchId", branchId);
    @SuppressWarnings("unchecked")
    List<Object> result = query.getResultList();
    List<Integer> userIds = getIntegerValues(result);
    for (Integer userId : userIds) {
      SystemUserJpa user = getUser(userId);
      if (user.getStatus().equals(UserUtil.UserStatus.ACTIVE)) {
        activeUserIds.add(userId);
      }
    }
    return activeUserIds;
  }
  
  /**
   * Gets the number of distinct users mapped to branch ID.
   * 
   * @param branchId the ID of the branch  
   * @return the total number of distinct users assigned to branch
   * @throws QException
   */
  @Override
  public Integer getNumberOfUsers(Integer branchId) throws QException {
    Query query = entityManager.createNativeQuery(SQL_COUNT_USERS_FOR_BRANCHID);
    query.setParameter("branchId", branchId);
    // Read through Number because the type of a native COUNT varies by driver.
    Number noUsers = (Number) query.getSingleResult();
    return noUsers.intValue(); 
  }

  @SuppressWarnings("unchecked")
  @Override
  public Set<String> getQAgentsForUser(Integer userId) throws QException {
    try {
      Query q = super.getEntityManager().createNativeQuery(SQL_GET_QAGENTSIDS_FOR_USERID);
      q.setParameter(1, userId);
      // Unwrapping to Hibernate's SQLQuery registers the column as a String, so the results can go
      // into a Set<String> without conversion. This ties the code to Hibernate as the provider.
      q.unwrap(SQLQuery.class).addScalar("qagentid", StringType.INSTANCE);

      // A HashSet drops duplicate agent ids and does not keep their order.
      return new HashSet<String>(q.getResultList());

    } catch (NoResultException e) {
      // In that case the caller gets null rather than an empty set.
      return null;
    } catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }

  }

  @Override
  public boolean isAssignedToUser(Integer branchId) throws QException {
    // True when at least one row links a user to the branch.
    return this.getAssignedUsers(branchId).size() > 0;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Integer> getAssignedUsers(Integer branchId) throws QException {
    try {
      Query q = entityManager.createNativeQuery(SQL_GET_USERS_ASSIGNED_TO_BRANCH);
      q.setParameter(1, branchId);
      // Registering user_id as Integer is what makes the unchecked cast to List<Integer> below
      // match the element type.
      q.unwrap(SQLQuery.class).addScalar("user_id", IntegerType.INSTANCE);
      return (List<Integer>) q.getResultList();
    } catch (RuntimeException e) {
      throw QExceptionUtil.createQException(e);
    }
  }

  /**
   * Converts native query results to Integer ids. A multi-column row contributes its first column,
   * and any other Number is narrowed with intValue. A null element would fail with
   * NullPointerException.
   */
  private List<Integer> getIntegerValues(List<Object> result) {
    List<Integer> userIds = new ArrayList<Integer>();
    for (Object obj : result) {
      if (obj instanceof Integer) {
        userIds.add((Integer) obj);
      } else if (obj instanceof Object[]) {
        // Row with several columns: the id is the first one
        Object[] objects = (Object[]) obj;
        int userId = ((Number) objects[0]).intValue();
        userIds.add(userId);
      } else {
        int userId = ((Number) obj).intValue();
        userIds.add(userId);
      }
    }
    return userIds;
  }

  @Override
  public SystemUserJpa getUser(Integer userId) throws QException {
    try {
      // find returns null when there is no user with that id.
      return entityManager.find(SystemUserJpa.class, userId);
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  @Override
  public List<Integer> getBranchIdsForUser(Integer userId) throws QException {
    Query query = entityManager.createNativeQuery(SQL_GET_BRANCHIDS_FOR_USERID);
    query.setParameter("userId", userId);
    @SuppressWarnings("unchecked")
    List<Object> result = query.getResultList();
    return getIntegerValues(result);
  }

  /**
   * Failures are swallowed, so null may mean no user with that name, more than one match, or a
   * query error.
   */
  @Override
  public SystemUserJpa getUser(String username) throws QException {
    SystemUserJpa user = null;
    try {
      TypedQuery<SystemUserJpa> query = entityManager.createQuery("SELECT user FROM SystemUserJpa user " + 
              "WHERE user.username = :userToFind", SystemUserJpa.class);
      query.setParameter("userToFind", username);
      user = query.getSingleResult();
    } catch (Exception e) {
      // Any lookup failure yields null
    }

    return user;
  }

  @Override
  public SystemUserJpa saveUser(SystemUserJpa newUser) throws QException {
    try {
      entityManager.persist(newUser);
      return newUser;
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }

  }

  @Override
  public SystemUserJpa updateUser(SystemUserJpa user) throws QException {
    try {
      // merge returns the managed copy, which is what callers get back; the argument stays
      // detached. flush sends the update now, so constraint errors show up here as QException
      // rather than at commit.
      SystemUserJpa updatedUser = entityManager.merge(user);
      entityManager.flush();

      return updatedUser;
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Object[]> getPermissions(Integer userId) throws QException {
    try {
      Query q = entityManager.createNativeQuery(SQL_GET_USER_MODULE_PERMISSIONS);
      q.setParameter(1, userId);
      q.unwrap(SQLQuery.class).addScalar("moduleid", StringType.INSTANCE).addScalar(
            "permission", StringType.INSTANCE);

      return q.getResultList();
    } catch (NoResultException error) {
      return null;
    } catch (RuntimeException error) {
      throw QExceptionUtil.createQException(error);
    }
  }

  @Override
  public List<Object[]> getUserProperties(Integer userId) {
    // Always a new empty list; userId is not read.
    return new ArrayList<Object[]>();
  }

  @Override
  public void createUserDataField(UserData userData) throws QException {
    // merge inserts or updates depending on the identity of userData, and the managed copy it
    // returns is discarded.
    entityManager.merge(userData);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void removeUserData(SystemUserJpa user) throws QException {
    // A bulk JPQL delete goes straight to the database, so UserDataValueJpa instances already
    // loaded in this persistence context are not updated.
    Query query = entityManager
        .createQuery("DELETE from UserDataValueJpa userData WHERE userData.user.id = :userId");
    query.setParameter("userId", user.getId());
    query.executeUpdate();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<UserData> getUserDataFields() throws QException {
    try {
      TypedQuery<UserData> query = entityManager.createQuery("Select userData FROM UserDataJpa userData", UserData.class);
      return query.getResultList();
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  @Override
  public UserData getUserData(String key) throws QException {
    try {
      TypedQuery<UserData> query = entityManager.createQuery("Select userData FROM UserDataJpa userData "
              + "WHERE userData.parameterKey = :parameterKey",  UserData.class);
      query.setParameter("parameterKey", key);
      // getSingleResult throws when there are no matches or more than one; both are runtime
      // exceptions and are converted to QException.
      return query.getSingleResult();
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  @Override
  public Boolean loginCodeInUse(Integer userId, Integer code) throws QException {
    // Scans every user and returns true at the first one that passes the id check and whose stored
    // pin equals code. Users with no pin are skipped, and a null code never matches.
    for (SystemUserJpa user : getUsers()) {
      if (user.getId() != userId && user.getPinCode() != null && user.getPinCode().equals(code)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public Integer getLoginCodeMin() {
    // Integer.parseInt throws NumberFormatException if the parameter is missing or not numeric;
    // that exception is not converted.
    return Integer.parseInt(systemManager
            .getSystemParameterValueForDefaultAgentProfile("aaa.user.loginCodeMin")); 
  }

  @Override
  public Integer getLoginCodeMax() {
    return Integer.parseInt(systemManager
            .getSystemParameterValueForDefaultAgentProfile("aaa.user.loginCodeMax"));
  }

  @Override
  public String getUsernameValidationPattern() {
    return systemManager
            .getSystemParameterValueForDefaultAgentProfile("aaa.user.usernameValidationPattern");
  }

  @Override
  public String getPasswordValidationPattern() {
    return systemManager
            .getSystemParameterValueForDefaultAgentProfile("aaa.user.passwordValidationPattern");
  }

  /**
   * Injection goes through this setter: the container supplies the qp_central persistence context
   * and stores it in the inherited entityManager field used by every query here.
   */
  @PersistenceContext(unitName = "qp_central")
  public void setEntityManager(EntityManager entityManager) {
    this.entityManager = entityManager;
  }

  @Override
  public List<String> getUserNames() {
    Query query = entityManager.createQuery("select s.username from SystemUserJpa s ");
    return query.getResultList();
  }

  @Override
  public List<Integer> getAssignedBranches(String userName) {
    Query query = entityManager
            .createQuery("select branches.id from SystemUserJpa s JOIN s.assignedBranches branches where s.username = :username");
    query.setParameter("username", userName);
    return query.getResultList();
  }

  @Override
  public Set<String> getModules(Integer userId) {
    Query q = entityManager.createNativeQuery(SQL_GET_USER_MODULES);
    q.setParameter(1, userId);
    // Module ids are registered as Strings. The Set drops duplicate ids coming from several roles.
    q.unwrap(SQLQuery.class).addScalar("moduleid", StringType.INSTANCE);
    List<String> resultList = q.getResultList();
    Set<String> modules = new HashSet<String>(resultList);
    if (userId == 1) { // superadmin
      modules.add("admin");
    }
    return modules;
  }

  @Override
  public String getLocale(String userName) {
    try {
      Query query = entityManager
              .createQuery("select s.language.localeCode from SystemUserJpa s where s.username = :username");
      query.setParameter("username", userName);

      return (String) query.getSingleResult();
    } catch (NoResultException nre) {
      // When the query has no row, an empty string is returned instead of null.
      return "";
    }
  }

  
  /**
   * Remove all branches for user id
   * 
   * @param userId the ID of the user
   */
  @Override
  public void removeBranchesFromUser(Integer userId) {
    Query query = entityManager
            .createNativeQuery("DELETE FROM user_selected_branch WHERE user_id = :user_id");
    query.setParameter("user_id", userId);
    query.executeUpdate();
  }
  
  /**
   * Remove specific branch for user id
   * 
   * @param userId the ID of the user
   * @param branchId the ID of the branch
   *    
   */
  @Override
  public void removeBranchFromUser(Integer userId, Integer branchId) {
    Query query = entityManager.createNativeQuery(
            "DELETE FROM user_selected_branch WHERE user_id = :user_id AND branch_id = :branch_id");
    query.setParameter("user_id", userId);
    query.setParameter("branch_id", branchId);
    query.executeUpdate();
  }
  
  /**
   * Remove branch-groups for user id
   * 
   * @param userId the ID of the user
   */
  @Override
  public void removeBranchGroupsFromUser(Integer userId) {
    Query query = entityManager
            .createNativeQuery("DELETE FROM user_selected_branchgroup WHERE user_id = :user_id");
    query.setParameter("user_id", userId);
    query.executeUpdate();
  }
  
  /**
   * Remove all roles for user id.
   * 
   * @param userId the ID of the user
   */
  @Override
  public void removeRolesFromUser(Integer userId) {
    Query query = entityManager
            .createNativeQuery("DELETE FROM users_roles WHERE user_id = :user_id");
    query.setParameter("user_id", userId);
    query.executeUpdate();
  }

  
  /**
   * Remove user data by parameter key
   * 
   * @param parameterKey the parameter key of the user data
   */
  @Override
  public void removeUserDataByParameterKey(String parameterKey) throws QException {
    try {
      Query query = entityManager.createQuery(
              "DELETE FROM UserDataJpa ub WHERE ub.parameterKey = :parameterKey");
      query.setParameter("parameterKey", parameterKey);
      query.executeUpdate();
    } catch (RuntimeException rte) {
      throw QExceptionUtil.createQException(rte);
    }
  }

  @Override
  public void synchronizeSystemUserAfterImport(Integer userId, String userName) throws QException {
    try {
      // The lookup returns the user with the lowest id that has this username, which decides which
      // row is copied.
      SystemUserJpa importedSystemUser = getImportedSystemUser(userName);
      Integer importedSystemUserId = importedSystemUser.getId();
      String importedSystemUserName = importedSystemUser.getUsername();
      createCopyOfSystemUser(userId, importedSystemUserId, userName);
      updateSystemUserReferences(userId, importedSystemUserId);
      deleteImportedSystemUser(importedSystemUserId);
      updateSystemUserWithImportedName(userId, importedSystemUserName);
    } catch (RuntimeException rte) {
      if (log.isDebugEnabled()) {
        log.debug("Error when synchronizing system user after import for user {}: ", userName, rte);
      }
      throw QExceptionUtil.createQException(rte);
    }

  }
  
  /**
   * Gets the system user with the given username that has the lowest id.
   * 
   * @param userName The imported system user
   * @return imported system user, or null if there is none
   */
  private SystemUserJpa getImportedSystemUser(String userName) {
    String ql = "SELECT su FROM SystemUserJpa su WHERE su.username = :username "
        + "ORDER BY su.id ASC";
    TypedQuery<SystemUserJpa> query = entityManager.createQuery(ql, SystemUserJpa.class);
    query.setParameter("username", userName);
    // Only the first row of the id-ordered result is fetched, so the lowest id wins when several
    // users share the name.
    query.setMaxResults(1);
    List<SystemUserJpa> users = query.getResultList();
    if (users.size() == 1) {
      return users.get(0);
    }
    return null;
  }

  /**
   * Each update rewrites user_id from the imported id to systemUserId in its own table:
   * users_language, user_data_value and users_roles.
   */
  private void updateSystemUserReferences(Integer systemUserId, Integer importedSystemUserId) {
    updateSystemUserLanguageReferences(systemUserId, importedSystemUserId);
    updateSystemUserDataValueReferences(systemUserId, importedSystemUserId);
    updateSystemUserRoleReferences(systemUserId, importedSystemUserId);
  }

  private void updateSystemUserDataValueReferences(Integer systemUserId, Integer importedSystemUserId) {
    // The ids are concatenated straight into the native statement rather than bound as parameters.
    String ql = "UPDATE user_data_value SET user_id = " + systemUserId + " WHERE user_id = "
        + importedSystemUserId;
    Query query = entityManager.createNativeQuery(ql);
    query.executeUpdate();
  }


  private void updateSystemUserLanguageReferences(Integer systemUserId, Integer importedSystemUserId) {
    String ql = "UPDATE users_language SET user_id = " + systemUserId + " WHERE user_id = "
        + importedSystemUserId;
    Query query = entityManager.createNativeQuery(ql);
    query.executeUpdate();
  }

  private void updateSystemUserRoleReferences(Integer systemUserId, Integer importedSystemUserId) {
    String ql = "UPDATE users_roles SET user_id = " + systemUserId + " WHERE user_id = "
        + importedSystemUserId;
    Query query = entityManager.createNativeQuery(ql);
    query.executeUpdate();

  }

  private void updateSystemUserWithImportedName(Integer systemUserId, String importedSystemUserId) {
    String ql = "UPDATE users SET username = :username WHERE id = "
        + systemUserId;
    Query query = entityManager.createNativeQuery(ql);
    // The second argument is written as the new username of the user row with id systemUserId.
    query.setParameter("username", importedSystemUserId);
    query.executeUpdate();
  }

  private void deleteImportedSystemUser(Integer importedSystemUserId) {
    // Runs after the references were moved, so the rows that pointed at this id in the three
    // tables above now point at the copy.
    String ql = "DELETE FROM users WHERE id = " + importedSystemUserId;
    Query query = entityManager.createNativeQuery(ql);
    query.executeUpdate();
  }

  private void createCopyOfSystemUser(Integer systemUserId, Integer importedSystemUserId,
      String userName) {
    // The copy gets a temporary name while the imported user still holds the original one.
    String temporarySystemUserName = "__" + userName;
    StringBuffer ql = new StringBuffer();
    ql.append("INSERT INTO users");
    ql.append(" (id, first_name, grouping_unit_id, image_url, last_name, password, password_salt, pin_code, privilege_level, saved_date, status, username)");
    ql.append(" SELECT ");
    // The new id is inserted as a literal in the SELECT list, so the copied row gets systemUserId
    // while every other column listed comes from the imported row.
    ql.append(systemUserId);
    ql.append(", first_name, grouping_unit_id, image_url, last_name, password, password_salt, pin_code, privilege_level, saved_date, status, :username");
    ql.append(" FROM users WHERE id = ");
    ql.append(importedSystemUserId);
    Query query = entityManager.createNativeQuery(ql.toString());
    // Example: for userName "operator" the copy is stored as "__operator" until
    // updateSystemUserWithImportedName restores the imported name.
    query.setParameter("username", temporarySystemUserName);
    query.executeUpdate();
  }
}
