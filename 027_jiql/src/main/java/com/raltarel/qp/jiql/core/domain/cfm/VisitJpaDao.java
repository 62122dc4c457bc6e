/*
 * Stores and queries visits and their visit events for one branch through a JPA entity manager,
 * turning runtime persistence failures into QException. Lookups by ticket id or appointment id
 * return one visit, or null when nothing matches. The matrix lookup either runs a native SQL join
 * with queue elements for a list of ticket ids, building a new unmanaged VisitJpa from each row,
 * or returns every visit of the branch. The entity manager is injected through the setter and must
 * be set before any query runs.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

/**
 * Specialises the generic JpaDao for VisitJpa; the entityManager field used directly by the
 * queries is inherited and filled by setEntityManager.
 */
public class VisitJpaDao extends JpaDao<VisitJpa> implements VisitDao {

    /**
     * Native SQL text built on the first call to getFindVisitQueryStr and then reused; being
     * static, it is shared by every instance.
     */
    private static String FIND_VISITS_BY_ID = null;

    @Override
    public <E> E create(E entity) throws QException {
        ((VisitJpa)entity).setCreatedTimestamp(new Date().getTime());
        return super.create(entity);
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#deleteByBranch(java.lang.Integer)
     */
    @Override
    public void deleteByBranch(Integer branchId) throws QException {
        try {
            // Events go first because each event refers to a visit (see ve.visit in
            // deleteEventsWithoutVisitsByBranch), so no event is left referring to a deleted
            // visit.
            String queryString = "DELETE FROM VisitEventJpa ve WHERE ve.branchId = :branchId";
            Query query = getEntityManager().createQuery(queryString);
            query.setParameter("branchId", branchId);
            query.executeUpdate();

            queryString = "DELETE FROM VisitJpa v WHERE v.branchId = :branchId";
            query = getEntityManager().createQuery(queryString);
            query.setParameter("branchId", branchId);
            query.executeUpdate();
        } catch (RuntimeException e) {
          throw QExceptionUtil.createQException(e);
        }

    }
    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#findByTicketId(java.lang.String, java.lang.Integer)
     */
    @Override
    public VisitJpa findByTicketId(String ticketId, Integer branchId) throws QException {
        try {
            String queryStr = "select v from VisitJpa v where v.ticketId = :ticketId and v.branchId = :branchId";
            TypedQuery<VisitJpa> q = entityManager.createQuery(
                    queryStr, VisitJpa.class);
            q.setParameter("ticketId", ticketId);
            q.setParameter("branchId",branchId);
            // Two matching visits raise NonUniqueResultException, a RuntimeException, so it
            // reaches the caller wrapped as QException rather than as null.
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#findById(java.lang.Long)
     */
    @Override
    public VisitJpa findById(Long id) throws QException {
        // Loading is delegated to JpaDao; a missing id gives null, which is returned unchanged.
        VisitJpa visit = super.findById(id);
        // initialize visit events to eager load them and avoid
        // a lazy initialization exception once the entity is detached
        if (visit != null && visit.getVisitEvents() != null) {
            visit.getVisitEvents().size();
        }
       return visit;
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#findByAppointmentId(java.lang.Integer, java.lang.Integer)
     */
    @Override
    public VisitJpa findByAppointmentId(Integer appointmentId, Integer branchId) throws QException {
        try {
            String queryStr = "select v from VisitJpa v where v.appointmentId = :appointmentId and v.branchId = :branchId";
            TypedQuery<VisitJpa> q = entityManager.createQuery(
                    queryStr, VisitJpa.class);
            q.setParameter("appointmentId", appointmentId);
            q.setParameter("branchId",branchId);
            // Same single-result rule as findByTicketId: no match gives null, several matches give
            // a QException.
            return q.getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * The container injects the manager of the qp_agent persistence unit; every query below reads
     * entityManager directly.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    private String getFindVisitQueryStr() {
        if (FIND_VISITS_BY_ID == null) {
            StringBuffer sb = new StringBuffer();
            // The column aliases must match the scalar names registered in findByTicketIds; the
            // LEFT JOIN keeps visits that have no queue element, leaving enterQueueTime null.
            sb.append("SELECT v.id as id, v.ticket_id as ticketId, v.parameters as parameters, qe.enter_queue_time as enterQueueTime ");
            sb.append("FROM cfm_visits v ");
            sb.append("LEFT JOIN cfm_queue_elements qe ");
            sb.append("ON qe.ticket_id = v.ticket_id AND qe.branch_id = v.branch_id ");
            // The ticketIds list bound to IN is expanded into one placeholder per element.
            sb.append("WHERE v.ticket_id IN :ticketIds AND v.branch_id = :branchId");
            FIND_VISITS_BY_ID = sb.toString();
        }
        return FIND_VISITS_BY_ID;
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#findByMatrix(java.lang.Integer, java.util.Map)
     */
    @Override
    public List<VisitJpa> findByMatrix(Integer branchId, Map<String, List<String>> parameters) throws QException  {
        // Only the "ticketId" key is read. For example {"ticketId": ["A001", "A002"]} runs the
        // native query for those two tickets, while a missing key or an empty list returns all
        // visits of the branch.
        List<String> ticketIds = parameters.get("ticketId");
        if (ticketIds != null && !ticketIds.isEmpty()) {
            return findByTicketIds(branchId, ticketIds);
        }
        return findByBranchId(branchId);
    }

    @SuppressWarnings({ "unchecked", "unused" })
    private List<VisitJpa> findByTicketIds(Integer branchId, List<String> ticketIds) throws QException {

        Query q = entityManager.createNativeQuery(getFindVisitQueryStr());
        q.setParameter("ticketIds", ticketIds);
        q.setParameter("branchId", branchId);
        // Unwrapping to Hibernate's SQLQuery lets each alias get an explicit type; the order
        // registered here gives the positions 0 to 3 that createVisit reads.
        SQLQuery finalQuery = q.unwrap(SQLQuery.class);
        // The id is registered as Integer; createVisit reads it through Number.longValue, so the
        // setter receives a long.
        finalQuery.addScalar("id", IntegerType.INSTANCE);
        finalQuery.addScalar("ticketId", StringType.INSTANCE);
        finalQuery.addScalar("parameters", StringType.INSTANCE);
        finalQuery.addScalar("enterQueueTime", StringType.INSTANCE);
        // Each element is an Object[] holding the four scalars in registration order.
        List<Object> results = q.getResultList();

        return createVisits(results);


    }
    private List<VisitJpa> createVisits(List<Object> results) throws QException {
    	try {
    		List<VisitJpa> visits = new ArrayList<VisitJpa>();
    		// A null result list yields an empty list rather than null.
    		if (results != null) {
    			for (Object arr : results) {
    				VisitJpa visit = createVisit((Object[])arr);
    				visits.add(visit);
    			}
    		}
    		return visits;
    	} catch (IOException e) {
            // I/O and SQL errors raised while reading a Clob column are both reported with the
            // generic code E2000, and the original cause is not attached.
            throw new QException(QExceptionCode.E2000);
    	} catch (SQLException e) {
    	    throw new QException(QExceptionCode.E2000);
    	}
    }

    private VisitJpa createVisit(Object[] result) throws IOException, SQLException {
        VisitJpa visit = new VisitJpa();
        // Row layout: 0 visit id, 1 ticket id, 2 parameters text, 3 queue entry time.
        visit.setId(((Number)result[0]).longValue());
        visit.setTicketId((String)result[1]);

        String parameter = null;
        if (result[2] != null) {
            // The parameters column may come back as a String or as a Clob, depending on the
            // column type and driver; any other type leaves the parameters unset.
            if (result[2] instanceof String) {
                parameter = (String)result[2];
            } else if (result[2] instanceof Clob) {
                Reader reader = ((Clob)result[2]).getCharacterStream();
                BufferedReader br = new BufferedReader(reader);
                parameter = br.readLine();
            }
            if (parameter != null) {
                visit.setParameters(parameter);
            }
        }
        if (result[3] != null) {
            // The queue entry time is stored as an extra named parameter and is present only when
            // the left join found a queue element.
            visit.setParameter("enterQueueTime", (String)result[3]);
        }
        return visit;
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#findByBranchId(java.lang.Integer)
     */
    @Override
    public List<VisitJpa> findByBranchId(Integer branchId) throws QException{
        try {
            String queryStr = "select v from VisitJpa v where v.branchId = :branchId";
            TypedQuery<VisitJpa> q = entityManager.createQuery(
                    queryStr, VisitJpa.class);
            q.setParameter("branchId",branchId);
            // Returns an empty list when the branch has no visits.
            return q.getResultList();
         } catch (RuntimeException e) {
           throw QExceptionUtil.createQException(e);
         }
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#getVisitEventsByType(java.lang.Integer, java.lang.String)
     */
    @Override
    public List<VisitEventJpa> getVisitEventsByType(Integer branchId, String eventName) throws QException {
        try {
            // Any runtime failure, such as an unknown event name property, is wrapped as
            // QException.
            return entityManager.createQuery("select ve from VisitEventJpa ve WHERE ve.branchId = :branchId AND ve.eventName = :eventName")
                    .setParameter("branchId", branchId)
                    .setParameter("eventName", eventName)
                    .getResultList();
        } catch (RuntimeException e) {
          throw QExceptionUtil.createQException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#getVisitEvents(java.lang.Integer)
     */
    @Override
    public List<VisitEventJpa> getVisitEvents(Integer branchId) {
        // Ascending event time gives callers the events in the order they happened.
        String queryStr = "select ve from VisitEventJpa ve WHERE ve.branchId = :branchId ORDER BY ve.eventTime ASC";
        Query query = entityManager.createQuery(queryStr);
        query.setParameter("branchId", branchId);
        return query.getResultList();
    }

    /**
     * ORs one condition per field, with named parameters p0, p1 and so on, in field order.
     * customerId uses LIKE so that the caller can bind a pattern. For example, ["customerId",
     * "ticketId"] gives "select v from VisitJpa v where v.customerId LIKE :p0 OR v.ticketId =
     * :p1".
     */
    public String makeJpql(Object[] fields) {
        String jpql = "select v from VisitJpa v where ";
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                jpql += " OR ";
            }
            if (fields[i].equals("customerId")) {
                 jpql += "v." + fields[i] + " LIKE " + ":" + "p" + i;
            } else {
                 jpql += "v." + fields[i] + " = " + ":" + "p" + i;
            }
        }
        return jpql;
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#update(com.raltarel.qp.jiql.core.domain.cfm.VisitJpa)
     */
    @Override
    public VisitJpa update(VisitJpa visit) throws QException {
        try {
            // merge returns the managed instance, which is why the argument is reassigned. flush
            // sends the SQL at once, so constraint violations are raised and wrapped here instead
            // of at commit.
            visit = entityManager.merge(visit);
            entityManager.flush();
            return visit;
        } catch (RuntimeException rte) {
           throw QExceptionUtil.createQException(rte);
        }
    }

    /* (non-Javadoc)
     * @see com.raltarel.qp.jiql.core.domain.cfm.VisitDao#deleteEventsWithoutVisitsByBranch(java.lang.Integer)
     */
    @Override
    public void deleteEventsWithoutVisitsByBranch(Integer branchId) throws QException {
        try {
            // Removes the events of the branch whose visit is no longer among that branch's
            // visits. The two parameter names both carry the same branch id, one for the outer
            // query and one for the subquery.
            String queryStr = "DELETE FROM VisitEventJpa ve WHERE ve.branchId= :branchId1 AND  ve.visit.id NOT IN " +
                    "(SELECT v.id FROM VisitJpa v WHERE v.branchId = :branchId2)";
            Query query = entityManager.createQuery(queryStr);
            query.setParameter("branchId1", branchId);
            query.setParameter("branchId2", branchId);
            query.executeUpdate();
        } catch (RuntimeException e) {
          throw QExceptionUtil.createQException(e);
        }
    }
}
