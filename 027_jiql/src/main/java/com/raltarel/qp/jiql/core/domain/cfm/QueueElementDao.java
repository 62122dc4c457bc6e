package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Queue elements form a doubly linked list through their previous and next values. The head is the
 * element whose previous is null, and the tail is the one whose next is null. For an empty queue,
 * both findFirstInQueue and findLastInQueue therefore find nothing and return null. The
 * single-result finders return null when nothing matches and throw QException on any other
 * failure.
 */
public interface QueueElementDao extends Dao<QueueElementJpa> {

    /**
     * Retrieves the first QueueElement in a Queue.
     * 
     * @param queueId
     *            Queue identifier
     * @return The QueueElement that represents the first visit in the Queue
     * @throws QException
     */
    QueueElementJpa findFirstInQueue(Long queueId) throws QException;

    /**
     * Retrieves the last QueueElement in a Queue.
     * 
     * @param queueId
     *            Queue identifier
     * @return The QueueElement that represents the last visit in the Queue
     * @throws QException
     */
    QueueElementJpa findLastInQueue(Long queueId) throws QException;

    /**
     * Returns the number of visits in queue.
     * 
     * @param queueId
     *            Queue identifier
     * @return The total number of QueueElements inside the queue
     * @throws QException
     */
    Integer sizeOfQueue(Long queueId) throws QException;

    /**
     * Returns a list including all the QueueElements inside the queue
     * 
     * @param queueId
     *            Queue identifier
     * @return List of QueueElements
     * @throws QException
     */
    List<QueueElementJpa> findAllByQueue(Long queueId) throws QException;

    /**
     * Find the QueueElement associated with the specified visit
     * 
     * @param visitId
     *            Visit identifier
     * @return The corresponding QueueElement object
     * @throws QException
     */
    QueueElementJpa findByVisitId(Long visitId) throws QException;

    /**
     * Returns a QueueElement with the specified branchId and ticketId or null if the QueueElement doesn't exists.
     * 
     * @param branchId
     *            Branch id
     * @param ticketId
     *            TicketId
     * @return QueueElement
     * @throws QException
     */
    QueueElementJpa findByBranchAndTicketId(Integer branchId, String ticketId) throws QException;

    /**
     * Returns a QueueElement provided an appointment ID. Returns null if none is found
     * 
     * @param appointmentId
     *            Appointment identifier
     * @return QueueElement associated with the appointment
     * @throws QException
     */
    public QueueElementJpa findByAppointmentId(Integer appointmentId) throws QException;

}
