/*
 * Reads and deletes a branch's queues, queue elements and waiting visits, using JPQL, one
 * Hibernate native SQL query and bulk delete statements. Each query string is built on its first
 * use, stored in a static field and reused after that. Query rows come back as Object arrays and
 * are mapped by column index into QPQueue, VisitJpa or VisitInfoInQueue objects. Queue elements
 * form a linked list through previous and next element ids, and only findVisitsByQueue walks that
 * chain to return visits in calling order. The query and delete methods turn any RuntimeException
 * into a QException through QExceptionUtil.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.core.domain.JpaDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.queue.QPQueue;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManagerUtil;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.SQLQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

public class QueueJpaDao extends JpaDao<QueueJpa> implements QueueDao {

	private static final String QUEUE_ELEMENT_PREVIOUS_QUEUE_ELEMENT_NEXT_QUEUE_ELEMENT_ID = "qe.previous, qe.next, qe.id";
	private static final String QUEUE_ELEMENT_QUEUE_ID_QUEUE_ELEMENT_VISIT_ID = "qe.queue.id, qe.visitId,";
	/**
	 * Named-parameter keys shared by several of the queries below, so the strings must match the
	 * ":queueId" and ":branchId" placeholders.
	 */
	private static final String QUEUE_ID = "queueId";
	private static final String BRANCH_ID = "branchId";
	private static final String USER_QUEUE = "userQueue";
	private static final String APPOINTMENT_QUEUE = "appointmentQueue";
	/**
	 * Query caches, each filled by its own getter on first call and reused by every later call.
	 */
	private static String BRANCH_QUEUE_INFO_SQL;
	private static String WORK_PROFILE_QUEUE_TEMPLATE_IDS_ORDERED_SQL;
	private static String VISITS_IN_QUEUE_INFO_SQL;
	private static String VISITS_IN_QUEUE_SQL;
	private static String VISITS_IN_BRANCH_SQL;
	private static String VISITS_ON_BRANCH_SQL_CACHEABLE;

	/**
	 * The container injects the "qp_agent" persistence unit here; the field set is inherited from
	 * JpaDao and used directly by several queries.
	 */
	@PersistenceContext(unitName = "qp_agent")
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public List<QueueJpa> getByBranch(Integer branchId) throws QException {
		try {
			// Only queues whose template has one of the three listed queue types are returned; a
			// branch's queues of any other type are left out.
			Query query = entityManager.createQuery("select q from QueueJpa q JOIN q.queueTemplate qt where "
					+ "q.branchId=:branchId AND (qt.queueType=:queue or qt.queueType=:userQueue or qt.queueType=:appointmentQueue)");

			query.setParameter(BRANCH_ID, branchId);
			query.setParameter("queue", QueueType.QUEUE);
			query.setParameter("userQueue", QueueType.USER_QUEUE);
			query.setParameter("appointmentQueue", QueueType.APPOINTMENT_QUEUE);

			return query.getResultList();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public void deleteByBranch(Integer branchId) throws QException {
		try {
			// Deletes only the queues getByBranch finds, one at a time through deleteById, so each
			// queue's visits, events and elements go with it.
			List<QueueJpa> queues = getByBranch(branchId);
			for (QueueJpa queueItem : queues) {
				deleteById(queueItem.getId());
			}
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public void clearQueuesByBranch(Integer branchId) throws QException {
		try {
			// A bulk JPQL delete runs straight against the database and skips the persistence
			// context. It empties every queue of the branch but keeps the queue rows and the
			// visits.
			String queryString = "DELETE FROM QueueElementJpa qe WHERE qe.branchId = :branchId";
			Query query = getEntityManager().createQuery(queryString);
			query.setParameter("branchId", branchId);
			query.executeUpdate();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public void deleteById(Object queueId) throws QException {
		try {
			// The order matters. Visit events and visits are found through the queue's elements,
			// so they must be removed before the elements are. Appointment ticket numbers are
			// found through the queue row, so they must go before the queue row itself.
			List<String> cleanQueueQueries = new ArrayList<String>();
			cleanQueueQueries.add("DELETE FROM VisitEventJpa ve WHERE ve.visit.id IN (SELECT qe.visitId FROM QueueElementJpa qe WHERE qe.queue.id = :queueId)");
			cleanQueueQueries.add("DELETE FROM AppointmentTicketNumberJpa atn WHERE atn.queueTemplateId IN (SELECT q.queueTemplate.id FROM QueueJpa q WHERE q.id = :queueId)");
			cleanQueueQueries.add("DELETE FROM VisitJpa v WHERE v.id IN (SELECT qe.visitId FROM QueueElementJpa qe WHERE qe.queue.id = :queueId)");
			cleanQueueQueries.add("DELETE FROM QueueElementJpa qe WHERE qe.queue.id = :queueId");
			cleanQueueQueries.add("DELETE FROM QueueJpa q WHERE q.id = :queueId");

			for (String queryString : cleanQueueQueries) {
				// The id must be a Long. Any other type throws ClassCastException, which the catch
				// below turns into a QException.
				executeCleanQueueQuery(queryString, (Long) queueId);
			}
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	/**
	 * Runs one bulk statement with the queue id bound to ":queueId"; every statement in deleteById
	 * uses that placeholder.
	 */
	private void executeCleanQueueQuery(String jpql, Long queueId) {
		Query query = getEntityManager().createQuery(jpql);
		query.setParameter("queueId", queueId);
		query.executeUpdate();
	}

	/**
	 * Gets the queue with all its properties fetched.
	 */
	@Override
	public QueueJpa getQueue(Long queueId) throws QException {
		try {
			// "fetch all properties" is Hibernate HQL syntax that also loads lazy properties.
			// getSingleResult throws when no queue matches, and that error is turned into a
			// QException.
			Query q = entityManager.createQuery("SELECT q FROM QueueJpa q fetch all properties WHERE q.id = :id");
			q.setParameter("id", queueId);
			return (QueueJpa) q.getSingleResult();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	private String getWorkProfileQueueTemplateIdsOrderedByQueueOrder() {
		// Joins branch, work profile, calling rule and calling-rule-to-template links, returns the
		// template entities and sorts them by the link's queueOrder.
		if (WORK_PROFILE_QUEUE_TEMPLATE_IDS_ORDERED_SQL == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT crqt.queueTemplate ");
			sb.append("FROM BranchJpa b JOIN b.workProfiles wp JOIN wp.callingRules cr JOIN cr.callingRuleToQueueTemplates crqt ");
			sb.append("WHERE b.id = :branchId ");
			sb.append("AND wp.id = :workProfileId ");
			sb.append("ORDER BY crqt.queueOrder ");
			WORK_PROFILE_QUEUE_TEMPLATE_IDS_ORDERED_SQL = sb.toString();
		}
		return WORK_PROFILE_QUEUE_TEMPLATE_IDS_ORDERED_SQL;
	}

	@Override
	public List<QueueTemplateJpa> getQueueTemplatesForWorkProfileOrderedByQueueOrder(Integer branchId, Integer workProfileId) throws QException {
		try {
			TypedQuery<QueueTemplateJpa> query = getEntityManager()
								.createQuery(getWorkProfileQueueTemplateIdsOrderedByQueueOrder(), QueueTemplateJpa.class);
			query.setParameter("branchId", branchId);
			query.setParameter("workProfileId", workProfileId);
			return query.getResultList();
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	@Override
	public Map<Long, QPQueue> getQueueInfoForBranch(Integer branchId) throws QException {
		try {
			// The native query is unwrapped to Hibernate's SQLQuery so that each column gets a
			// declared scalar type. This yields the Long, Integer and String values that
			// createQPQueueList casts to.
			Query queueQuery = getEntityManager().createNativeQuery(getQueueInfoForBranchSql());
			queueQuery.setParameter(BRANCH_ID, branchId);
			queueQuery.unwrap(SQLQuery.class).addScalar("queueId", LongType.INSTANCE).addScalar("queuesize", IntegerType.INSTANCE)
						.addScalar("enterqueuetime", StringType.INSTANCE).addScalar("visitcreatetime", StringType.INSTANCE)
						.addScalar("queueTemplateName", StringType.INSTANCE).addScalar("queueTemplateServiceLevel", IntegerType.INSTANCE)
						.addScalar("queueTemplateId", IntegerType.INSTANCE).addScalar("queueTemplateOrigId", IntegerType.INSTANCE)
						.addScalar("queueTemplateType", StringType.INSTANCE);

			List<Object[]> result = queueQuery.getResultList();
			return createQPQueueList(result);
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	private String getQueueInfoForBranchSql() {
		// Alias qe is the queue template, not an element. qe_enter joins only the head element
		// (prev IS NULL) and supplies its enter and create times; qe_size joins all elements for
		// COUNT. For a queue with 3 elements there is 1 head row times 3 size rows, giving 3 rows
		// and queuesize 3. An empty queue still appears, with queuesize 0 and null times, because
		// of the LEFT JOINs.
		if (BRANCH_QUEUE_INFO_SQL == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT q.id as queueid, ");
			sb.append("     COUNT(qe_size.id) as queuesize, ");
			sb.append("     qe_enter.enter_queue_time as enterqueuetime, ");
			sb.append("     qe_enter.visit_create_time visitcreatetime, ");
			sb.append("     qe.name queueTemplateName, ");
			sb.append("     qe.service_level queueTemplateServiceLevel, ");
			sb.append("     qe.id queueTemplateId, ");
			sb.append("     qe.orig_id queueTemplateOrigId, ");
			sb.append("     qe.queue_type queueTemplateType ");
			sb.append("FROM cfm_queue q ");
			sb.append("LEFT JOIN cfm_queue_elements qe_enter ");
			sb.append("     ON (q.id = qe_enter.queue_id AND qe_enter.prev IS NULL) ");
			sb.append("LEFT JOIN cfm_queue_elements qe_size ");
			sb.append("     ON (q.id = qe_size.queue_id) ");
			sb.append("LEFT JOIN cfm_queue_template qe ");
			sb.append("     ON (q.queue_template_id = qe.id) ");
			sb.append("WHERE q.branch_id = :branchId ");
			sb.append("GROUP BY q.id, qe_enter.enter_queue_time, qe_enter.visit_create_time");
			sb.append(", qe.name, qe.service_level, qe.id, qe.orig_id, qe.queue_type");
			BRANCH_QUEUE_INFO_SQL = sb.toString();
		}
		return BRANCH_QUEUE_INFO_SQL;
	}

	/*
	 * 0 - queue id, 1 - size, 2 - enter_queue_time, 3 - visit_create_time, 4 -
	 * template name, 5 - serv level, 6 - template id, 7 - orig_id, 8 - queue type
	 */
	private Map<Long, QPQueue> createQPQueueList(List<Object[]> result) {
		// Result is keyed by queue id. If two rows share an id, the later row replaces the earlier
		// one.
		Map<Long, QPQueue> ret = new HashMap<Long, QPQueue>();
		if (result != null) {
			for (Object[] row : result) {
				// The id and size go through Number first, so any numeric type the driver returns
				// can be converted.
				Long queueId = ((Number) row[QueueQueryIndexes.ID]).longValue();
				int size = ((Number) row[QueueQueryIndexes.SIZE]).intValue();
				String enterQueueTime = (String) row[QueueQueryIndexes.ENTER_QUEUE_TIME];
				String visitCreateTime = (String) row[QueueQueryIndexes.VISIT_CREATE_TIME];
				String queueTemplateName = (String) row[QueueQueryIndexes.TEMPLATE_NAME];
				Integer queueTemplateServiceLevel = (Integer) row[QueueQueryIndexes.TEMPLATE_SERVICE_LEVEL];
				Integer queueTemplateId = (Integer) row[QueueQueryIndexes.TEMPLATE_ID];
				Integer queueTemplateOrigId = (Integer) row[QueueQueryIndexes.TEMPLATE_ORIG_ID];
				String queueType = (String) row[QueueQueryIndexes.TYPE];
				QPQueue qpQueue = new QPQueue(queueId, size, enterQueueTime, visitCreateTime);
				qpQueue.setName(queueTemplateName);
				qpQueue.setServiceLevel(queueTemplateServiceLevel);
				qpQueue.setQueueTemplateId(queueTemplateId);
				qpQueue.setQueueTemplateOrigId(queueTemplateOrigId);
				qpQueue.setQueueType(queueType);
				ret.put(queueId, qpQueue);
			}
		}
		return ret;
	}

	/**
	 * Gets all visits from a specific queue.
	 * 
	 */
	@Override
	public List<VisitJpa> findVisitsByQueue(Integer branchId, Long queueId, String timeZone) throws QException {
		try {
			// Theta join on visitId. Each row holds the visit entity, enterQueueTime, previous,
			// next and element id, in that order;
			// sortQueueElementsInCallingOrderBasedOnQueueElementId depends on this order.
			Query q = entityManager.createQuery(getVisitsInQueueSql());
			q.setParameter(QUEUE_ID, queueId);
			q.setParameter(BRANCH_ID, branchId);
			List<Object[]> result = q.getResultList();
			return createVisitList(result, timeZone);
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	private String getVisitsInQueueSql() {
		if (VISITS_IN_QUEUE_SQL == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT v, qe.enterQueueTime, qe.previous, qe.next, qe.id ");
			sb.append("FROM QueueElementJpa qe, VisitJpa v ");
			sb.append("WHERE qe.queue.id = :queueId ");
			sb.append("AND qe.branchId = :branchId ");
			sb.append("AND qe.visitId = v.id ");
			VISITS_IN_QUEUE_SQL = sb.toString();
		}
		return VISITS_IN_QUEUE_SQL;
	}

	List<VisitJpa> createVisitList(List<Object[]> dbResult, String timeZone) {
		List<VisitJpa> ret = new ArrayList<VisitJpa>();
		if (dbResult != null) {
			// Two or more rows are put into chain order. A single row needs no ordering. A null or
			// empty result gives an empty list.
			if (hasMoreThanOneResult(dbResult)) {
				sortInCallingOrder(dbResult, timeZone, ret);
			} else if (hasOneResult(dbResult)) {
				ret.add(createVisitJpa(dbResult.get(0), timeZone));
			}
		}
		return ret;
	}

	private boolean hasOneResult(List<Object[]> dbResult) {
		return dbResult.size() == 1;
	}

	private boolean hasMoreThanOneResult(List<Object[]> dbResult) {
		return dbResult.size() > 1;
	}

	private void sortInCallingOrder(List<Object[]> dbResult, String timeZone, List<VisitJpa> ret) {
		List<Object[]> sortedList = sortQueueElementsInCallingOrderBasedOnQueueElementId(dbResult);
		for (Object[] visit : sortedList) {
			ret.add(createVisitJpa(visit, timeZone));
		}
	}

	private VisitJpa createVisitJpa(Object[] row, String timeZone) {
		// Reads the row layout produced by getVisitsInQueueSql.
		VisitJpa visit = (VisitJpa) row[FullVisitQueryIndexes.VISIT];
		String enterQueueTime = (String) row[FullVisitQueryIndexes.ENTER_QUEUE_TIME];
		Integer waitingTime = QueueManagerUtil.getWaitingTime(enterQueueTime, timeZone);
		// The computed waiting time is attached to the visit as the "waitingTime" parameter.
		visit.setParameter("waitingTime", waitingTime);
		return visit;
	}

	/**
	 * Gets visits on a specific branch.
	 */
	@Override
	public List<VisitsInQueue> findVisitsByBranch(Integer branchId, String timeZone) throws QException {
		try {
			Query q;
			q = entityManager.createQuery(getVisitsForBranchSql());
			q.setParameter(BRANCH_ID, branchId);
			List<Object[]> result = q.getResultList();
			return createVisitOnBranchListSmall(result, timeZone);
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	private String getVisitsForBranchSql() {
		if (VISITS_IN_BRANCH_SQL == null) {
			StringBuilder sb = new StringBuilder();
			// Reads only element columns, with no visit join, so every element of the branch
			// appears even when it has no matching visit row.
			sb.append("SELECT qe.queue.id, qe.visitId, qe.previous, qe.next, qe.id, qe.enterQueueTime ");
			sb.append("FROM QueueElementJpa qe ");
			sb.append("WHERE qe.branchId = :branchId ");
			VISITS_IN_BRANCH_SQL = sb.toString();
		}
		return VISITS_IN_BRANCH_SQL;
	}

	List<VisitsInQueue> createVisitOnBranchListSmall(List<Object[]> dbResult, String timeZone) {
		List<VisitsInQueue> queueVisitsList = new ArrayList<VisitsInQueue>();
		if (dbResult != null) {
			// One VisitsInQueue is built per queue id that has at least one element. Queues come
			// in HashMap iteration order, and visits keep query order, not chain order.
			Map<Long, List<Object[]>> unsortedQueueVisitMap = getVisitsPerQueue(dbResult);
			for (Long queueId : unsortedQueueVisitMap.keySet()) {
				VisitsInQueue visitsInQueue = new VisitsInQueue(queueId);
				List<VisitInfoInQueue> visitInfoInQueueList = transformQueueElementToVisitInQueueSmall(unsortedQueueVisitMap.get(queueId), timeZone);
				visitsInQueue.addVisits(visitInfoInQueueList);
				queueVisitsList.add(visitsInQueue);
			}
		}
		return queueVisitsList;
	}

	private List<VisitInfoInQueue> transformQueueElementToVisitInQueueSmall(List<Object[]> sortedVisits, String timeZone) {
		List<VisitInfoInQueue> listOfVisitInfo = new ArrayList<VisitInfoInQueue>();
		for (Object[] visitInQueue : sortedVisits) {
			VisitInfoInQueue smallVisitInfoInQueue = createSmallVisitInfoInQueue(visitInQueue, timeZone);
			listOfVisitInfo.add(smallVisitInfoInQueue);

		}
		return listOfVisitInfo;
	}

	private VisitInfoInQueue createSmallVisitInfoInQueue(Object[] row, String timeZone) {
		VisitInfoInQueue smallVisitInfoInQueue = new VisitInfoInQueue();
		// The VisitQueryIndexes positions apply to rows from getVisitsForBranchSql; its first six
		// columns match the cacheable queries' layout.
		smallVisitInfoInQueue.setVisitId((Long) row[VisitQueryIndexes.ID]);
		String enterQueueTime = (String) row[VisitQueryIndexes.ENTER_QUEUE_TIME];
		smallVisitInfoInQueue.setEnterQueueTime(enterQueueTime);
		Integer waitingTime = QueueManagerUtil.getWaitingTime(enterQueueTime, timeZone);
		smallVisitInfoInQueue.setWaitingTime(waitingTime);
		QueueElementPosition queueElementPosition = new QueueElementPosition((Long) row[VisitQueryIndexes.ELEMENT_ID], (Long) row[VisitQueryIndexes.PREVIOUS_QUEUE_ELEMENT_ID], (Long) row[VisitQueryIndexes.NEXT_QUEUE_ELEMENT_ID]);
		smallVisitInfoInQueue.setQueueElementPosition(queueElementPosition);
		return smallVisitInfoInQueue;
	}

	@Override
	public List<VisitInfoInQueue> findByQueue(Integer branchId, Long queueId) throws QException {
		// With a null time zone, createVisitInfo leaves the waiting time unset.
		return findByQueue(branchId, queueId, null);
	}

	@Override
	public List<VisitInfoInQueue> findByQueue(Integer branchId, Long queueId, String timeZone) throws QException {
		try {
			Query q = entityManager.createQuery(getVisitsForBranchAndQueueCacheableSql());
			q.setParameter(QUEUE_ID, queueId);
			q.setParameter(BRANCH_ID, branchId);
			return createVisitInfoInQueueList(q.getResultList(), timeZone);
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	private String getVisitsForBranchAndQueueCacheableSql() {
		if (VISITS_IN_QUEUE_INFO_SQL == null) {
			StringBuilder sb = new StringBuilder();
			// Same column layout as getVisitsForBranchCacheableSql, narrowed to one queue, with
			// ticket, parameters and appointment data added from the visit.
			sb.append("SELECT qe.queue.id, qe.visitId, qe.previous, qe.next, qe.id, qe.enterQueueTime, qe.queue.queueTemplate.origId, v.ticketId, v.parameters, v.appointmentId, v.appointmentStartTime ");
			sb.append("FROM QueueElementJpa qe, VisitJpa v ");
			sb.append("WHERE qe.queue.id = :queueId AND ");
			sb.append("qe.branchId = :branchId ");
			sb.append("AND qe.visitId = v.id ");
			VISITS_IN_QUEUE_INFO_SQL = sb.toString();
		}
		return VISITS_IN_QUEUE_INFO_SQL;
	}

	List<VisitInfoInQueue> createVisitInfoInQueueList(List<Object[]> dbResult, String timeZone) {
		List<VisitInfoInQueue> visitInfoInQueue = new ArrayList<VisitInfoInQueue>();
		// Rows stay in query order; no chain sort is done here.
		if (dbResult != null) {
			visitInfoInQueue = transformQueueElementToVisitInQueue(dbResult, timeZone);
		}
		return visitInfoInQueue;
	}

	@Override
	public List<VisitsInQueue> findVisitsByBranchCacheable(Integer branchId, String timeZone) throws QException {
		try {
			Query q;
			q = entityManager.createQuery(getVisitsForBranchCacheableSql());
			q.setParameter(BRANCH_ID, branchId);
			List<Object[]> result = q.getResultList();
			return createCacheableVisitsOnBranchList(result, timeZone);
		} catch (RuntimeException e) {
			throw QExceptionUtil.createQException(e);
		}
	}

	private String getVisitsForBranchCacheableSql() {
		if (VISITS_ON_BRANCH_SQL_CACHEABLE == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT qe.queue.id, qe.visitId, qe.previous, qe.next, qe.id, qe.enterQueueTime, qe.queue.queueTemplate.origId, v.ticketId, v.parameters, v.appointmentId, v.appointmentStartTime ");
			sb.append("FROM QueueElementJpa qe, VisitJpa v ");
			sb.append("WHERE qe.branchId = :branchId ");
			sb.append("AND qe.visitId = v.id ");
			VISITS_ON_BRANCH_SQL_CACHEABLE = sb.toString();
		}
		return VISITS_ON_BRANCH_SQL_CACHEABLE;
	}

	private List<VisitsInQueue> createCacheableVisitsOnBranchList(List<Object[]> dbResult, String timeZone) {
		List<VisitsInQueue> queueVisitsList = new ArrayList<VisitsInQueue>();
		if (dbResult != null) {
			// Same grouping as createVisitOnBranchListSmall, but each visit is built with the full
			// createVisitInfo mapping.
			Map<Long, List<Object[]>> unsortedQueueVisitMap = getVisitsPerQueue(dbResult);
			for (Long queueId : unsortedQueueVisitMap.keySet()) {
				VisitsInQueue visitsInQueue = new VisitsInQueue(queueId);
				List<Object[]> unsortedVisits = unsortedQueueVisitMap.get(queueId);
				List<VisitInfoInQueue> visitInfoInQueueList = transformQueueElementToVisitInQueue(unsortedVisits, timeZone);
				visitsInQueue.addVisits(visitInfoInQueueList);
				queueVisitsList.add(visitsInQueue);
			}
		}
		return queueVisitsList;
	}

	private List<VisitInfoInQueue> transformQueueElementToVisitInQueue(List<Object[]> unsortedVisits, String timeZone) {
		List<VisitInfoInQueue> listOfVisitInfo = new ArrayList<VisitInfoInQueue>();
		for (Object[] visit : unsortedVisits) {
			VisitInfoInQueue visitInfoInQueue = createVisitInfo(visit, timeZone);
			listOfVisitInfo.add(visitInfoInQueue);
		}
		return listOfVisitInfo;
	}

	private VisitInfoInQueue createVisitInfo(Object[] row, String timeZone) {
		VisitInfoInQueue visitInfo = new VisitInfoInQueue();
		visitInfo.setVisitId((Long) row[VisitQueryIndexes.ID]);
		String enterQueueTime = (String) row[VisitQueryIndexes.ENTER_QUEUE_TIME];
		visitInfo.setEnterQueueTime(enterQueueTime);
		visitInfo.setQueueOrigId((Integer) row[VisitQueryIndexes.QUEUE_ORIG_ID]);
		visitInfo.setTicketId((String) row[VisitQueryIndexes.TICKET_ID]);
		visitInfo.setParameters((String) row[VisitQueryIndexes.PARAMETER]);
		visitInfo.setAppointmentId((Integer) row[VisitQueryIndexes.APPOINTMENT_ID]);
		visitInfo.setAppointmentStartTime((String) row[VisitQueryIndexes.APPOINTMENT_START_TIME]);
		// Waiting time is computed only when a time zone is given; findByQueue(branchId, queueId)
		// passes null, so it is skipped.
		if (timeZone != null) {
			Integer waitingTime = QueueManagerUtil.getWaitingTime(enterQueueTime, timeZone);
			visitInfo.setWaitingTime(waitingTime);
		}
		QueueElementPosition queueElementPosition = new QueueElementPosition((Long) row[VisitQueryIndexes.ELEMENT_ID], (Long) row[VisitQueryIndexes.PREVIOUS_QUEUE_ELEMENT_ID], (Long) row[VisitQueryIndexes.NEXT_QUEUE_ELEMENT_ID]);
		visitInfo.setQueueElementPosition(queueElementPosition);
		return visitInfo;
	}

	/*
	 * Visits per queue: ---------------- [Queue1 -> [Row1, Row2], Queue2 -> [Row1,
	 * Row2, Row3], Queue3 -> [Row1]]
	 * 
	 * Visitinfo per row: ------------------ 0-queueid, 1-visitid, 2-qelem_previous,
	 * 3-qelem_next, 4-qelem_id, 5-enter_queue_time, 6-queue_template_orig, 7-tick_id,
	 * 8-params, 9-appointment_id, 10-appointment_start_time
	 */
	protected Map<Long, List<Object[]>> getVisitsPerQueue(List<Object[]> dbResult) {
		// Groups rows by their queue id column and keeps query order inside each queue. For
		// example, rows for queues 7, 9, 7 give {7=[row1, row3], 9=[row2]}.
		Map<Long, List<Object[]>> queueVisitMap = new HashMap<Long, List<Object[]>>();

		for (Object[] row : dbResult) {
			Long queueForRow = (Long) row[VisitQueryIndexes.QUEUE_ID];
			List<Object[]> visitMapForQueue = queueVisitMap.get(queueForRow);
			visitMapForQueue = addListForQueueIfNotYetCreated(queueVisitMap, queueForRow, visitMapForQueue);
			visitMapForQueue.add(row);
		}
		return queueVisitMap;
	}

	private List<Object[]> addListForQueueIfNotYetCreated(Map<Long, List<Object[]>> queueVisitMap, Long queueForRow, List<Object[]> visitMapForQueue) {
		// Creates the list and registers it in the map the first time a queue id is seen; the
		// caller then adds to that same list.
		if (visitMapForQueue == null) {
			visitMapForQueue = new ArrayList<Object[]>();
			queueVisitMap.put(queueForRow, visitMapForQueue);
		}
		return visitMapForQueue;
	}

	/**
	 * Orders the queue elements in calling order: starts at the element that has
	 * no previous element and follows the next links.
	 */
	private List<Object[]> sortQueueElementsInCallingOrderBasedOnQueueElementId(List<Object[]> unsortedQueueElements) {

		List<Object[]> sortedQueueElements = new ArrayList<Object[]>();
		// Columns 2, 3 and 4 are previous, next and element id in the getVisitsInQueueSql layout.
		// If several rows have no previous element, the last one wins.
		Long firstQueueElementId = null;

		Map<Long, Object[]> queueElementIdToQueueElementMapping = new HashMap<Long, Object[]>();
		for (Object[] queueElement : unsortedQueueElements) {
			if (queueElement[2] == null) {
				firstQueueElementId = (Long) queueElement[4];
			}
			queueElementIdToQueueElementMapping.put((Long) queueElement[4], queueElement);
		}

		Long nextQueueElementId = firstQueueElementId;
		// The loop runs exactly as many steps as there are rows. For elements 5 (prev null, next
		// 8), 8 (next 3) and 3 (next null), it yields 5, 8, 3 and stops after the third step.
		for (int callingOrderIndex = 0; callingOrderIndex < unsortedQueueElements.size(); callingOrderIndex++) {
			Object[] queueElementToSort = queueElementIdToQueueElementMapping.get(nextQueueElementId);

			sortedQueueElements.add(queueElementToSort);
			// Follows the next link; on the last element this becomes null just as the loop ends.
			nextQueueElementId = (Long) queueElementToSort[3];
		}
		return sortedQueueElements;
	}

}
