package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Data access class QueueElementJpaDao used to retrieve and store persistence objects.
 * <p>
 * Contains the implementation of the QueueElementDao interface.
 */
public class QueueElementJpaDao extends JpaDao<QueueElementJpa> implements QueueElementDao {

    /**
     * The container injects the entity manager bound to the qp_agent persistence unit.
     */
    @PersistenceContext(unitName = "qp_agent")
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Returns the QueueElement object that holds the Visit that is now first in queue
     * <p>
     * Attribute 'previous' value of the wanted QueueElement is check to be null. There can be only one QueueElement in
     * a queue with the null value.
     * 
     * @return QueueElementJpa first element in queue
     */
    public QueueElementJpa findFirstInQueue(final Long queueId) throws QException {
        try {

            String strQuery = "" + "SELECT qe " + "FROM QueueElementJpa qe "
                    + "WHERE qe.queue.id = :queueId AND qe.previous IS NULL";

            TypedQuery<QueueElementJpa> query = getEntityManager().createQuery(strQuery, QueueElementJpa.class);
            query.setParameter("queueId", queueId);

            // If the links are broken and more than one element has a null previous,
            // getSingleResult throws. That failure surfaces as a QException, not null.
            return query.getSingleResult();

        } catch (NoResultException e) {
            /* No Results (=null) indicates that the queue is empty */
            return null;
        } catch (RuntimeException e) {
            // Any other persistence runtime failure is rethrown as a QException.
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Returns the QueueElement object that holds the Visit which is positioned as last in queue.
     * <p>
     * Attribute 'next' value of the wanted QueueElement is check to be null. There can be only one QueueElement in a
     * queue with the null value.
     * 
     * @return QueueElementJpa last element in queue
     */
    public QueueElementJpa findLastInQueue(final Long queueId) throws QException {
        try {
            String strQuery = "SELECT qe FROM QueueElementJpa qe WHERE qe.queue.id = :queueId AND qe.next IS NULL";

            TypedQuery<QueueElementJpa> query = getEntityManager().createQuery(strQuery, QueueElementJpa.class);
            query.setParameter("queueId", queueId);
            // As with the head, more than one element with a null next ends in a QException.
            return query.getSingleResult();

        } catch (NoResultException e) {
            /* No Results (=null) indicates that the queue is empty */
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Returns the total number of visits in a Queue based on the Queue ID
     * 
     * @return in size of the queue
     */
    public Integer sizeOfQueue(final Long queueId) throws QException {
        try {
            String strQuery = "SELECT count(*) FROM QueueElementJpa qe WHERE qe.queue.id = :queueId";

            TypedQuery<Long> query = getEntityManager().createQuery(strQuery, Long.class);
            query.setParameter("queueId", queueId);
            // count returns a Long, which is narrowed to Integer here. An empty queue gives 0.
            return query.getSingleResult().intValue();

        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Returns all QueueElements in the specified queue
     * 
     * @param queueId
     *            Queue identifier
     * @return List<QueueElementJpa> The list with the Qe's
     */
    public List<QueueElementJpa> findAllByQueue(final Long queueId) throws QException {
        try {

            String strQuery = "SELECT qe FROM QueueElementJpa qe WHERE qe.queue.id = :queueId ";

            TypedQuery<QueueElementJpa> query = getEntityManager().createQuery(strQuery, QueueElementJpa.class);
            query.setParameter("queueId", queueId);

            // getResultList returns an empty list for an empty queue. Rows come back in no defined
            // order, so callers must follow previous and next to get queue order.
            return query.getResultList();

        } catch (NoResultException e) {
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    /**
     * Returns the QueueElement for the specified Visit
     * 
     * @param visitId
     *            The visit id will be used to return the related QueueElement
     * @return QueueElementJpa The QueueElement that holds a reference to specified Visit
     */
    @Override
    public QueueElementJpa findByVisitId(final Long visitId) throws QException {
        try {

            String strQuery = "SELECT qe FROM QueueElementJpa qe WHERE  qe.visitId = :visitId";

            TypedQuery<QueueElementJpa> query = getEntityManager().createQuery(strQuery, QueueElementJpa.class);
            query.setParameter("visitId", visitId);

            // A visit is expected in at most one element. Two matches end in a QException.
            return query.getSingleResult();

        } catch (NoResultException e) {
            /* No Results (=null) indicates that no element holds the visit */
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

    @Override
    public QueueElementJpa findByBranchAndTicketId(final Integer branchId, final String ticketId) throws QException {
        try {
            // Ticket ids are matched across every queue in the branch. A ticket id present in two
            // queues of one branch ends in a QException.
            String strQuery = "SELECT qe FROM QueueElementJpa qe WHERE qe.branchId = :branchId AND qe.ticketId = :ticketId";

            TypedQuery<QueueElementJpa> query = getEntityManager().createQuery(strQuery, QueueElementJpa.class);
            query.setParameter("branchId", branchId);
            query.setParameter("ticketId", ticketId);

            return query.getSingleResult();

        } catch (NoResultException e) {
            /* No Results (=null) indicates that no element matches */
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }
    
    
    public QueueElementJpa findByAppointmentId(final Integer appointmentId) throws QException {
        try {
            // Element and visit are joined through visitId because no association is mapped
            // between them. A visit with the appointment that is not in any queue yields null.
            String strQuery = "SELECT qe FROM QueueElementJpa qe, VisitJpa v WHERE v.appointmentId = :appointmentId AND v.id = qe.visitId";

            TypedQuery<QueueElementJpa> query = getEntityManager().createQuery(strQuery, QueueElementJpa.class);
            query.setParameter("appointmentId", appointmentId);

            return query.getSingleResult();

        } catch (NoResultException e) {
            /* No Results (=null) indicates that no element matches */
            return null;
        } catch (RuntimeException e) {
            throw QExceptionUtil.createQException(e);
        }
    }

}
