/*
 * Reads user data from the qp_agent persistence unit with JPQL over QPUserJpa and
 * QPUserBranchIdJpa. Most methods pass runtime failures through QExceptionUtil.createQException
 * and turn error code E2001 or 2001 into null or an empty list instead of throwing.
 * getUserForLoginId instead logs the failure and returns null, and getUsersForBranch logs it and
 * rethrows the original exception. Branch ids are stored as strings and converted to and from
 * Integer here.
 */
package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

public class QAgentUserJpaDao extends JpaDao<QPUserJpa> implements QAgentUserDao {

    /**
     * The pincode parameter is bound as an Integer parsed from the login id, not as the raw
     * string.
     */
    private static final String JPQL_GET_USER_FOR_LOGINCODE = "SELECT u FROM QPUserJpa u WHERE u.pinCode = :pincode";

    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public QPUserJpa findByUserName(String userName) throws QException {
        try {
            String strQuery = "SELECT u FROM QPUserJpa u WHERE u.username = :userName";
            TypedQuery<QPUserJpa> query = this.getEntityManager().createQuery(strQuery, QPUserJpa.class);
            query.setParameter("userName", userName);
            return query.getSingleResult();
        } catch (RuntimeException e) {
            QException qe = QExceptionUtil.createQException(e);
            // Only a converted exception with code E2001 yields null; any other code is thrown as
            // the QException.
            if (qe.getQExceptionCode().equals(QExceptionCode.E2001)) {
                return null;
            } else
                throw qe;
        }
    }

    @Override
    public QPUserJpa findUserAndFetchBranchAndPermissions(String userName) throws QException {
        try {
            String strQuery = "SELECT u FROM QPUserJpa u WHERE u.username = :userName";
            TypedQuery<QPUserJpa> query = this.getEntityManager().createQuery(strQuery, QPUserJpa.class);
            query.setParameter("userName", userName);
            QPUserJpa qpUserJpa = query.getSingleResult();
            // touch the lazy collections so they are loaded
            int size = qpUserJpa.getBranchIds().size();
            size = qpUserJpa.getPermissions().size();
            // Returning only after both size calls leaves the collections loaded before the entity
            // leaves this method. The discarded size values matter only for that side effect.
            return qpUserJpa;
        } catch (RuntimeException e) {
            QException qe = QExceptionUtil.createQException(e);
            if (qe.getQExceptionCode().equals(QExceptionCode.E2001)) {
                return null;
            } else
                throw qe;
        }
    }

    @Override
    public List<Integer> getBranchIds(String userName) throws QException {
        try {
            String queryStr = "select ub.branchId from QPUserBranchIdJpa ub where ub.user.username = :username";
            // Branch ids come back as strings, since the branchId column holds text such as "*" as
            // well as numbers.
            TypedQuery<String> q = getEntityManager().createQuery(queryStr, String.class);
            q.setParameter("username", userName);
            List<String> userBranchIds = q.getResultList();
            if (userBranchIds == null) {
                return Collections.emptyList();
            }
            // A lone "*" entry returns null rather than a list. For example, ["*"] gives null,
            // while ["3", "7"] reaches the loop below.
            if (userBranchIds.size() == 1 && userBranchIds.get(0).equals("*")) {
                return null;
            }
            List<Integer> branchIds = new ArrayList<>();
            // Parses each stored id. For example, ["3", "7"] becomes [3, 7]. A non-numeric entry
            // throws NumberFormatException, which is caught below and converted like any other
            // runtime failure.
            for (String qpUserBranchId : userBranchIds) {
                branchIds.add(Integer.parseInt(qpUserBranchId));
            }
            return branchIds;
        } catch (RuntimeException e) {
            QException qException = QExceptionUtil.createQException(e);
            // Error code 2001 gives an empty list instead of an exception.
            if (qException.getErrorCode() == 2001) {
                return Collections.emptyList();
            } else {
                throw qException;
            }
        }
    }

    @Override
    public QPUserJpa getUserForLoginId(String loginId) {
        QPUserJpa user = null;
        try {
            // A non-numeric or null loginId, such as "abc", throws NumberFormatException here. The
            // RuntimeException handler below catches it, logs it and returns null.
            Integer pinCode = Integer.parseInt(loginId);
            user = (QPUserJpa) this.getEntityManager().createQuery(JPQL_GET_USER_FOR_LOGINCODE)
                    .setParameter("pincode", pinCode).getSingleResult();
        } catch (NoResultException nre) {
            // user does not exist in database, return null to indicate
            user = null;
        } catch (RuntimeException e) {
            // Every runtime failure, including more than one user sharing the pin code, ends here
            // and yields null after logging.
            log.error("Could not read from database [{}]", QException.getQPStackTrace(e));
            // continue and return null, as if no user was found
        }
        return user;
    }

    @Override
    public List<QPUserJpa> getUsersForBranch(Integer branchId) throws QException {

        try {
            // The inner join leaves out users without branch rows, and a user matches when any of
            // their branch rows equals the id.
            String strQuery = "SELECT u FROM QPUserJpa u INNER JOIN u.branchIds b WHERE b.branchId = :branchId";
            TypedQuery<QPUserJpa> query = this.getEntityManager().createQuery(strQuery, QPUserJpa.class);
            // Converted to text because the branch id column is compared as a string, so 12 is
            // bound as "12". A null branchId fails here and takes the logging path below.
            query.setParameter("branchId", branchId.toString());
            return query.getResultList();
        } catch (NoResultException nre) {
            // no users for the branch, return an empty list
            return Collections.emptyList() ;
        } catch (RuntimeException e) {
            log.error("Could not read from database [{}]", QException.getQPStackTrace(e));
            // Rethrows the original RuntimeException unconverted, so callers see no QException
            // from this path.
            throw e ;
        }
    }

    @Override
    public List<Integer> getAllUserIds() throws QException {
        try {
            String strQuery = "SELECT u.id FROM QPUserJpa u";
            TypedQuery<Integer> query = getEntityManager().createQuery(strQuery, Integer.class);
            return query.getResultList();
        } catch (NoResultException nre) {
            return Collections.emptyList();
        } catch (RuntimeException e) {
            QException qException = QExceptionUtil.createQException(e);
            // As in getBranchIds, code 2001 yields an empty list, and any other code is thrown as
            // the QException.
            if (qException.getErrorCode() == 2001) {
                return Collections.emptyList();
            } else {
                throw qException;
            }
        }
    }
}
