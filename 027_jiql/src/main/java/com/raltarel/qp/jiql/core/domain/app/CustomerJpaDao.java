/*
 * Runs customer queries against the "qp_agent" persistence unit through the entityManager
 * inherited from JpaDao, which the container injects through setEntityManager before any query
 * runs. Lookup methods bind lowercased values to parameters named p0, p1, … and cap results at
 * MAX_RESULTS. Apart from getAllIds, they turn any RuntimeException into a QException. JPQL for
 * free-text, expression and delete queries comes from CustomerJPQLHelper, so its placeholders must
 * be named p0..pN-1 in the same order as the values array. Both public searchCustomers variants go
 * through one private method that picks a prefix-match or an exact-match query by text length.
 */
package com.raltarel.qp.jiql.core.domain.app;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;

public class CustomerJpaDao extends JpaDao<CustomerJpa> implements CustomerDao {
    /**
     * Limits each search to 100 rows, and extra matches are dropped without notice. fetchCustomers
     * and getAllIds do not use this limit.
     */
    private static final int MAX_RESULTS = 100;

    /**
     * The container calls this with the entity manager for unit "qp_agent"; every query in this
     * class depends on it.
     */
    @Override
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager em) {
        entityManager = em;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CustomerJpa> findByFreeText(String[] expressions, String[] values) throws QException {
        try {
            // values[i] binds to :p<i>. Per JPA, naming a parameter the generated JPQL lacks
            // throws IllegalArgumentException, which surfaces here as a QException.
            final Query q = entityManager.createQuery(CustomerJPQLHelper.makeJpqlForFindCustomerByFreeText(expressions));
            for (int i = 0; i < values.length; i++) {
                // A lowercased value with a trailing % becomes a prefix pattern, e.g. "Smi" →
                // "smi%". A null element throws NullPointerException, which is also wrapped.
                q.setParameter("p" + String.valueOf(i), values[i].toLowerCase() + "%");
            }

            q.setMaxResults(MAX_RESULTS);
            return q.getResultList();
        } catch (RuntimeException x) {
            throw QExceptionUtil.createQException(x);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CustomerJpa> searchCustomers(String searchText) throws QException {
        return searchCustomers(searchText, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CustomerJpa> searchCustomersIgnorePhoneNumber(String searchText) throws QException {
        return searchCustomers(searchText, true);
    }

    @SuppressWarnings("unchecked")
    private List<CustomerJpa> searchCustomers(String searchText, boolean ignorePhoneNumberSearch) throws QException {
        log.debug("Searching for customers with search text '{}'. Phone number search: {}", searchText, !ignorePhoneNumberSearch);

        // StringUtils.length gives 0 for null. "Anna" (4 chars) takes the LIKE query, while "Ann"
        // (3) or null takes the exact query. A null text then fails in setParameters and is
        // reported as QException.
        boolean fuzzySearch = StringUtils.length(searchText) > 3;
        String sql = fuzzySearch ? getFuzzySearchSQL(ignorePhoneNumberSearch) : getExactSearchSQL();

        try {
            final Query q = entityManager.createQuery(sql);
            setParameters(searchText, fuzzySearch, ignorePhoneNumberSearch, q);

            q.setMaxResults(MAX_RESULTS);
            return q.getResultList();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    private String getFuzzySearchSQL(boolean ignorePhoneNumberSearch) {
        // The same prefix is matched against first name, last name and email, and against phone as
        // :p3 only when phone search is on. getQueryParameterCount must match these placeholders.
        String sql = "select c from CustomerJpa c where LOWER(c.firstName) like :p0" //
                + "  or LOWER(c.lastName) like :p1 " //
                + " or LOWER(c.email) like :p2 ";

        if (!ignorePhoneNumberSearch) {
            sql += " or LOWER(c.phoneNumber) like :p3";
        }

        return sql;
    }

    private String getExactSearchSQL() {
        // Compares only first and last name, exactly and case-insensitively; email and phone are
        // not checked.
        return "select c from CustomerJpa c where LOWER(c.firstName) = :p0" //
                + "  or LOWER(c.lastName) = :p1 ";
    }

    private void setParameters(String searchText, boolean fuzzySearch, boolean ignorePhoneNumberSearch, final Query query) {
        int parameterCount = getQueryParameterCount(ignorePhoneNumberSearch, fuzzySearch);

        for (int i = 0; i < parameterCount; i++) {
            // Binds the same value to every placeholder. Fuzzy "Anna" with phone gives "anna%" for
            // p0..p3; exact "Ann" gives "ann" for p0 and p1.
            String parameterValue = searchText.toLowerCase() + (fuzzySearch ? "%" : "");
            query.setParameter("p" + String.valueOf(i), parameterValue);
        }
    }

    /**
     * Gives 2 (exact), 3 (fuzzy without phone) or 4 (fuzzy with phone), mirroring the placeholders
     * above. Adding a placeholder to either query means updating this count.
     */
    private int getQueryParameterCount(boolean ignorePhoneNumberSearch, boolean fuzzySearch) {
        if (!fuzzySearch) {
            return 2;
        }
        return ignorePhoneNumberSearch ? 3 : 4;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CustomerJpa> findByExpressions(String[] expressions, String[] values) throws QException {
        try {
            // Unlike findByFreeText, no % is appended, so values are used as whole lowercased
            // values.
            final Query q = entityManager.createQuery(CustomerJPQLHelper.makeJpqlForIdentifyCustomer(expressions));
            for (int i = 0; i < values.length; i++) {
                q.setParameter("p" + String.valueOf(i),
                        // lowercase to "ignore case"
                        values[i].toLowerCase());
            }

            q.setMaxResults(MAX_RESULTS);
            return q.getResultList();
        } catch (RuntimeException x) {
            throw QExceptionUtil.createQException(x);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<CustomerJpa> fetchCustomers(List<Long> ids) throws QException {
        try {
            // The whole id list binds to positional parameter 1 inside the IN clause, and no row
            // limit applies.
            final Query q = entityManager.createQuery("select c from CustomerJpa c where c.id in (:1)");
            q.setParameter(1, ids);
            return q.getResultList();
        } catch (RuntimeException x) {
            throw QExceptionUtil.createQException(x);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Long> getAllIds() throws QException {
        // Returns every id with no limit, and runtime persistence errors are not turned into
        // QException here.
        return entityManager.createQuery("select c.id from CustomerJpa c").getResultList();
    }

    @Override
    public void deleteCustomersNotLinkedToAppointmnet() throws QException {
        try {
            // Per JPA, executeUpdate runs a bulk delete in the database, skips entities already
            // loaded in the persistence context, and needs an active transaction.
            String sql = CustomerJPQLHelper.makeJpqlForDeleteOfUnlinkedCustomers();
            final Query query = entityManager.createQuery(sql);
            query.executeUpdate();
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }

    }

}
