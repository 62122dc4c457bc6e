package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.BranchTimeZoneCache;
import com.raltarel.qp.jiql.core.domain.cfm.QueueDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitsInQueue;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QueueElementManagerBean {

	private static Logger log = LoggerFactory.getLogger(QueueElementManagerBean.class);

	private BranchTimeZoneCache branchTimeZoneCache;

	private QueueDao queueDao;

	private QueueElementDao queueElementDao;

	private QueueElementCompositionResolver queueResolver;

	/**
	 * Plain HashMap, guarded only by the synchronized getBranchQueuesCacheLock. Entries are never
	 * removed, not even by evictCache, so a branch keeps the same lock object across evictions.
	 */
	private Map<Integer, Object> branchQueuesCacheLocks = new HashMap<>();

	/**
	 * key1 = branchId key2 = queueId
	 */
	Map<Integer, Map<Long, VisitsInQueue>> branchQueueIdVisitsCache = new ConcurrentHashMap<>();

	/**
	 * Loads the visits of all queues in a branch into the cache once; later calls for the same
	 * branch find it cached and return at once.
	 */
	private void initVisitCache(Integer branchId) throws QException {
		Object branchQueuesCacheLock = getBranchQueuesCacheLock(branchId);
		synchronized (branchQueuesCacheLock) {
			// Checked again inside the lock so that, of several threads reaching an uncached
			// branch, only the first loads it.
			if (isNotInitializedForBranch(branchId)) {
				Map<Long, VisitsInQueue> branchQueueVisits = new HashMap<>();
				// The map is registered under the lock only after it is filled, so
				// isNotInitializedForBranch stays true until the load has completed.

				List<VisitsInQueue> visitsByBranch = queueDao.findVisitsByBranchCacheable(branchId,
						branchTimeZoneCache.getBranchTimeZone(branchId));
				Map<Long, QPQueue> cachedQueuesForBranch = queueDao.getQueueInfoForBranch(branchId);
				cachedQueuesForBranch = sanitizeQueuesAndReloadIfRequired(branchId, cachedQueuesForBranch);

				// We must make sure all queues are initialized in the cache,
				// even if they are empty
				Set<Long> queuesNotInitialized = new HashSet<>();
				// Every queue in the branch gets an entry, including ones with no visits, so
				// getVisitsInQueue returns an empty VisitsInQueue for them instead of null.
				for (Long queueId : cachedQueuesForBranch.keySet()) {
					queuesNotInitialized.add(queueId);
				}
				// Visit groups whose queue is not in the queue info are still cached under their
				// own queue id.
				for (VisitsInQueue visitsInQueue : visitsByBranch) {
					branchQueueVisits.put(visitsInQueue.getQueueId(), visitsInQueue);
					queuesNotInitialized.remove(visitsInQueue.getQueueId());
				}

				for (Long nonInitializedQueue : queuesNotInitialized) {
					VisitsInQueue visitsInQueue = new VisitsInQueue(nonInitializedQueue);
					branchQueueVisits.put(nonInitializedQueue, visitsInQueue);
				}
				branchQueueIdVisitsCache.put(branchId, branchQueueVisits);
			}
		}
	}

	private boolean isNotInitializedForBranch(Integer branchId) {
		return !branchQueueIdVisitsCache.containsKey(branchId);
	}

	/**
	 * For each branch there is a lock. To avoid lock contention one branch should not lock on the same lock as a
	 * different branch. Different branches can access and operate independently.
	 */
	private synchronized Object getBranchQueuesCacheLock(Integer branchId) {
		// The enclosing method synchronizes on the bean itself, so every branch passes through it
		// briefly, but only to fetch or create its own lock.
		Object branchQueuesCacheLock = branchQueuesCacheLocks.get(branchId);
		if (branchQueuesCacheLock == null) {
			branchQueuesCacheLock = new Object();
			branchQueuesCacheLocks.put(branchId, branchQueuesCacheLock);
		}
		return branchQueuesCacheLock;
	}

	/**
	 * @return A up-to-date queue information list.
	 */
	public Map<Long, QPQueue> sanitizeQueuesAndReloadIfRequired(Integer branchId, Map<Long, QPQueue> branchQueues)
			throws QException {

		// One repaired queue is enough to reload the info for the whole branch. When nothing was
		// repaired the map passed in is returned unchanged.
		boolean queuesFixed = fixFaultyQueues(branchQueues);
		if (queuesFixed) {
			log.debug("Detected faulty queues, reloading queue information.");
			branchQueues = queueDao.getQueueInfoForBranch(branchId);
		}
		return branchQueues;
	}

	/**
	 * Returns true when at least one queue was repaired.
	 */
	private boolean fixFaultyQueues(Map<Long, QPQueue> branchQueues) throws QException {
		boolean queuesFixed = false;
		for (QPQueue queue : branchQueues.values()) {
			if (queueHasInvalidState(queue)) {
				queuesFixed = true;
				fixQueue(queue);
			}
		}
		return queuesFixed;
	}

	private void fixQueue(QPQueue queue) throws QException {
		QueueJpa queueJpa = queueDao.getQueue(queue.getQueueId());
		fixElementsInQueue(queueJpa);
	}

	/**
	 * Sanity check for a state we know is wrong. If more checks are needed here, add more.
	 */
	private boolean queueHasInvalidState(QPQueue queue) {
		// A queue counts as broken only when it is not empty but has neither an oldest enter time
		// nor a visit create time.
		return !queue.isEmpty() && noFirstElementDefinedInQueue(queue);
	}

	private boolean noFirstElementDefinedInQueue(QPQueue queue) {
		return queue.getEnterTimeOfOldestVisit() == null && queue.getVisitCreateTime() == null;
	}

	@Autowired
	public void setQueueElementDao(QueueElementDao queueElementDao) {
		this.queueElementDao = queueElementDao;
	}

	@Autowired
	public void setQueueElementCompositionResolver(QueueElementCompositionResolver queueResolver) {
		this.queueResolver = queueResolver;
	}

	private void fixElementsInQueue(QueueJpa queueJpa) throws QException {
		queueResolver.fixFaultyQueue(queueJpa);
	}

	public void addFirstInQueueAfterElementsWithFirstInsertType(QueueElementJpa newElementWithFirstInsertType,
			Integer cachedQueueSize, VisitJpa visit) throws QException {
		initVisitCache(visit.getBranchId());
		Long newQueueElementQueueId = newElementWithFirstInsertType.getQueue().getId();
		QueueElementJpa oldFirstElement = queueElementDao.findFirstInQueue(newQueueElementQueueId);
		oldFirstElement = fixCorruptQueueNoFirstElement(newElementWithFirstInsertType, cachedQueueSize,
				newQueueElementQueueId, oldFirstElement);
		// An empty queue takes the element directly. A FIRST-type head means earlier FIRST
		// elements stay ahead and the new one joins behind the last of them. Any other head is
		// pushed back by one.
		if (isQueueEmpty(oldFirstElement)) {
			addFirstInQueue(newElementWithFirstInsertType, visit);
		} else if (isTransferPolicyFirst(oldFirstElement)) {
			QueueElementJpa lastElementWithFirstInsertType = getNextElementWithFirstInsertType(oldFirstElement);
			insertIntoMiddleOfQueueForTransferPolicyFirst(newElementWithFirstInsertType, visit,
					lastElementWithFirstInsertType);
		} else {
			insertAsFirstInQueue(newElementWithFirstInsertType, visit, oldFirstElement);
		}
	}

	private void insertAsFirstInQueue(QueueElementJpa newElementWithFirstInsertType, VisitJpa visit,
			QueueElementJpa oldFirstElement) throws QException {
		insertAsFirstInQueueDB(newElementWithFirstInsertType, oldFirstElement);
		insertFirstNonEmptyCache(newElementWithFirstInsertType, visit);
	}

	private void insertIntoMiddleOfQueueForTransferPolicyFirst(QueueElementJpa newElementWithFirstInsertType,
			VisitJpa visit, QueueElementJpa lastElementWithFirstInsertType) throws QException {
		insertIntoMiddleOfQueueForTransferPolicyFirst(newElementWithFirstInsertType,
				lastElementWithFirstInsertType);
		insertVisitIntoMiddleOfQueueCacheForTransferPolicyFirst(newElementWithFirstInsertType, visit,
				lastElementWithFirstInsertType.getVisitId());
	}

	private void addFirstInQueue(QueueElementJpa newElementWithFirstInsertType, VisitJpa visit) throws QException {
		queueElementDao.create(newElementWithFirstInsertType);
		// Adding last to the queue's empty cache entry places the visit first.
		addVisitFirstToEmptyCache(newElementWithFirstInsertType, visit);
	}

	private boolean isTransferPolicyFirst(QueueElementJpa oldFirstElement) {
		return oldFirstElement.getInsertType() == TransferSortPolicy.FIRST;
	}

	private void addVisitFirstToEmptyCache(QueueElementJpa newFirstElement, VisitJpa visit) throws QException {
		VisitsInQueue visitsInQueueFromCache = getVisitsInQueueFromCache(newFirstElement);
		String timeZone = getBranchTimeZone(newFirstElement);
		visitsInQueueFromCache.addLast(new VisitInfoInQueue(newFirstElement, visit, timeZone));
	}

	private QueueElementJpa fixCorruptQueueNoFirstElement(QueueElementJpa newElement, Integer cachedQueueSize,
			Long newQueueElementQueueId, QueueElementJpa oldFirstElement) throws QException {
		// A null head while the cached size is above zero means the database list lost its head,
		// so the queue is repaired and the head read again. A null or zero cached size lets a null
		// head mean an empty queue.
		if (oldFirstElement == null && cachedQueueSize != null && cachedQueueSize > 0) {
			fixFaultyQueueAndReloadCache(newElement.getQueue());
			oldFirstElement = queueElementDao.findFirstInQueue(newQueueElementQueueId);
		}
		return oldFirstElement;
	}

	/**
	 * Check if corruption was detected and thus updated, then do reload for cache.
	 */
	protected void fixFaultyQueueAndReloadCache(QueueJpa queue) throws QException {
		// The cache is reloaded only when the repair returns an update count above zero.
		int updateCount = queueResolver.fixFaultyQueue(queue);
		if (hasUpdateOccurred(updateCount)) {
			reloadCacheForQueue(queue);
		}
	}

	private boolean hasUpdateOccurred(int updateCount) {
		return updateCount > 0;
	}

	private void reloadCacheForQueue(QueueJpa queue) throws QException {
		int branchId = queue.getBranchId();
		Long queueId = queue.getId();
		Object branchQueuesCacheLock = getBranchQueuesCacheLock(branchId);
		// The reload runs under the branch lock so it cannot interleave with initVisitCache,
		// evictCache or addNewQueueToVisitCache for the same branch.
		synchronized (branchQueuesCacheLock) {
			reloadCacheForQueue(branchId, queueId);
		}
	}

	private void reloadCacheForQueue(int branchId, Long queueId) throws QException {
		Map<Long, VisitsInQueue> branchVisitInQueueCache = branchQueueIdVisitsCache.get(branchId);
		// If the branch is not cached there is nothing to refresh; the next initVisitCache loads
		// it from the database.
		if (cacheIsPopulated(branchVisitInQueueCache)) {
			VisitsInQueue newCacheEntry = getVisitsInQueue(branchId, queueId);
			// The entry is replaced whole with a list rebuilt from the database rather than
			// patched.
			branchVisitInQueueCache.put(queueId, newCacheEntry);
		}
	}

	private VisitsInQueue getVisitsInQueue(int branchId, Long queueId) throws QException {
		VisitsInQueue newCacheEntry = new VisitsInQueue(queueId);
		String timeZone = branchTimeZoneCache.getBranchTimeZone(branchId);
		List<VisitInfoInQueue> visitInfoInQueues = queueDao.findByQueue(branchId,
				queueId, timeZone);
		newCacheEntry.addVisits(visitInfoInQueues);
		return newCacheEntry;
	}

	private boolean cacheIsPopulated(Map<Long, VisitsInQueue> branchVisitInQueueCache) {
		return branchVisitInQueueCache != null;
	}

	/**
	 * Returns the last element of the unbroken run of FIRST-type elements that starts at the given
	 * one, reading each successor from the database. The recursion depth equals the length of that
	 * run.
	 */
	private QueueElementJpa getNextElementWithFirstInsertType(QueueElementJpa queueElement) throws QException {
		if (!hasNext(queueElement)) {
			return queueElement;
		}
		QueueElementJpa nextElement = queueElementDao.findById(queueElement.getNext());
		if (isTransferPolicyFirst(nextElement)) {
			return getNextElementWithFirstInsertType(nextElement);
		}
		return queueElement;
	}

	private void insertIntoMiddleOfQueueForTransferPolicyFirst(QueueElementJpa elementToInsert,
			QueueElementJpa lastElementWithFirstAsInsertType) throws QException {
		Long elementAfterLastElementWithFirstAsInsertTypeId = lastElementWithFirstAsInsertType.getNext();
		elementToInsert.setNext(elementAfterLastElementWithFirstAsInsertTypeId);
		elementToInsert.setPrevious(lastElementWithFirstAsInsertType.getId());
		// The element is created before the neighbours are touched because its generated id is
		// only known afterwards, and both neighbours must point to it.
		queueElementDao.create(elementToInsert);
		Long elementToInsertId = elementToInsert.getId();

		// With no follower the new element becomes the last one and only the predecessor's next
		// changes.
		if (hasNext(lastElementWithFirstAsInsertType)) {
			updateElementWithNewPrevious(elementAfterLastElementWithFirstAsInsertTypeId, elementToInsertId);
		}
		lastElementWithFirstAsInsertType.setNext(elementToInsertId);
		queueElementDao.update(lastElementWithFirstAsInsertType);
	}

	private void insertFirstNonEmptyCache(QueueElementJpa newElementWithFirstInsertType, VisitJpa visit)
			throws QException {
		VisitsInQueue visitsInQueueFromCache = getVisitsInQueueFromCache(newElementWithFirstInsertType);
		String timeZone = getBranchTimeZone(newElementWithFirstInsertType);
		visitsInQueueFromCache
				.insertFirstNonEmptyCache(new VisitInfoInQueue(newElementWithFirstInsertType, visit, timeZone));
	}

	private void insertVisitIntoMiddleOfQueueCacheForTransferPolicyFirst(QueueElementJpa elementToInsert,
			VisitJpa visit, Long lastElementWithFirstInsertTypeVisitId) throws QException {
		VisitsInQueue visitsInQueueFromCache = getVisitsInQueueFromCache(elementToInsert);
		VisitInfoInQueue visitInfoInQueueToInsert = new VisitInfoInQueue(elementToInsert, visit,
				getBranchTimeZone(elementToInsert));
		visitsInQueueFromCache.insertVisitIntoMiddleOfQueueForTransferPolicyFirst(visitInfoInQueueToInsert,
				lastElementWithFirstInsertTypeVisitId);
	}

	private boolean hasNext(QueueElementJpa elementThatMightHaveNext) {
		return elementThatMightHaveNext.getNext() != null;
	}

	/**
	 * Fetches the QueueElement from db and updates previous.
	 *
	 * @param elementToUpdateId
	 *            Id of the QueueElement that needs its previous field updated.
	 * @param newPreviousId
	 *            The new previous id of the element.
	 */
	private void updateElementWithNewPrevious(Long elementToUpdateId, Long newPreviousId) throws QException {
		QueueElementJpa elementToUpdate = queueElementDao.findById(elementToUpdateId);
		elementToUpdate.setPrevious(newPreviousId);

		queueElementDao.update(elementToUpdate);
	}

	private void insertAsFirstInQueueDB(QueueElementJpa newFirstElement, QueueElementJpa oldFirstElement)
			throws QException {
		newFirstElement.setNext(oldFirstElement.getId());
		// Created before the old head is updated, because the old head's previous needs the new
		// id.
		queueElementDao.create(newFirstElement);

		oldFirstElement.setPrevious(newFirstElement.getId());
		queueElementDao.update(oldFirstElement);
	}

	/**
	 * The cached size is used only to tell an empty queue from one whose last element is missing
	 * in the database.
	 */
	public void addLastInQueue(QueueElementJpa newLastQueueElement, Integer cachedQueueSize, VisitJpa visit)
			throws QException {
		initVisitCache(visit.getBranchId());

		try {
			Long queueId = newLastQueueElement.getQueue().getId();
			QueueElementJpa oldLastQueueElement = queueElementDao.findLastInQueue(queueId);
			oldLastQueueElement = fixCorruptQueue(newLastQueueElement, cachedQueueSize, queueId, oldLastQueueElement);
			addLast(newLastQueueElement, oldLastQueueElement, visit);
		} catch (QException e) {
			// E2009 is reported to the caller as E8042
			if (e.getErrorCode() == QExceptionCode.E2009.getCode()) {
				throw new QException(QExceptionCode.E8042);
			} else {
				throw e;
			}
		}
	}

	private void addLast(QueueElementJpa newLastQueueElement, QueueElementJpa oldLastQueueElement, VisitJpa visit)
			throws QException {
		addLastDB(newLastQueueElement, oldLastQueueElement);
		addLastCache(newLastQueueElement, visit);
	}

	private void addLastDB(QueueElementJpa newLastQueueElement, QueueElementJpa oldLastQueueElement)
			throws QException {
		if (isQueueEmpty(oldLastQueueElement)) {
			queueElementDao.create(newLastQueueElement);
		} else {
			insertLastInDBWithNonEmptyQueue(newLastQueueElement, oldLastQueueElement);
		}
	}

	private void addLastCache(QueueElementJpa queueElementToAdd, VisitJpa visit) throws QException {
		VisitsInQueue cachedVisitsInQueue = getVisitsInQueueFromCache(queueElementToAdd);
		String timeZone = getBranchTimeZone(queueElementToAdd);
		VisitInfoInQueue visitInfoInQueueToAddLast = new VisitInfoInQueue(queueElementToAdd, visit, timeZone);
		cachedVisitsInQueue.addLast(visitInfoInQueueToAddLast);
	}


	private String getBranchTimeZone(QueueElementJpa queueElement) throws QException {
		return branchTimeZoneCache.getBranchTimeZone(queueElement.getBranchId());
	}

	private boolean isQueueEmpty(QueueElementJpa elementThatShouldBeNull) {
		return elementThatShouldBeNull == null;
	}

	private QueueElementJpa fixCorruptQueue(QueueElementJpa newLastQueueElement, Integer cachedQueueSize, Long queueId,
			QueueElementJpa oldLastQueueElement) throws QException {
		if (oldLastQueueElement == null && cachedQueueSize != null && cachedQueueSize > 0) {
			fixFaultyQueueAndReloadCache(newLastQueueElement.getQueue());
			oldLastQueueElement = queueElementDao.findLastInQueue(queueId);
		}
		return oldLastQueueElement;
	}

	public QueueElementJpa findById(Long queueElementId) throws QException {
		return queueElementDao.findById(queueElementId);
	}

	public QueueElementJpa findByVisitId(Long visitId) throws QException {
		return queueElementDao.findByVisitId(visitId);
	}

	public QueueElementJpa findByAppointmentId(Integer appointmentId) throws QException {
		return queueElementDao.findByAppointmentId(appointmentId);
	}

	public QueueElementJpa findByBranchAndTicketId(Integer branchId, String ticketId) throws QException {
		return queueElementDao.findByBranchAndTicketId(branchId, ticketId);
	}

	/**
	 * Removes and returns the head element, or returns null when the queue is empty even after a
	 * repair attempt.
	 */
	public QueueElementJpa pollQueue(Integer branchId, Long queueId, Integer cachedQueueSize) throws QException {
		initVisitCache(branchId);
		QueueElementJpa firstQueueElement = queueElementDao.findFirstInQueue(queueId);
		firstQueueElement = fixCorruptQueue(queueId, cachedQueueSize, firstQueueElement);
		if (!isQueueEmpty(firstQueueElement)) {
			delete(firstQueueElement);
		}
		return firstQueueElement;
	}

	private QueueElementJpa fixCorruptQueue(Long queueId, Integer cachedQueueSize, QueueElementJpa firstQueueElement)
			throws QException {
		if (firstQueueElement == null && cachedQueueSize != null && cachedQueueSize > 0) {
			QueueJpa queue = new QueueJpa();
			queue.setId(queueId);
			// Only the id and branch are set on this queue object; the branch is derived from the
			// queue id by CommonUtil.getBranchId.
			queue.setBranchId(CommonUtil.getBranchId(queueId));
			fixFaultyQueueAndReloadCache(queue);
			firstQueueElement = queueElementDao.findFirstInQueue(queueId);
		}
		return firstQueueElement;
	}

	private void insertLastInDBWithNonEmptyQueue(QueueElementJpa newLastQueueElement,
			QueueElementJpa oldLastQueueElement) throws QException {
		newLastQueueElement.setPrevious(oldLastQueueElement.getId());
		queueElementDao.create(newLastQueueElement);

		oldLastQueueElement.setNext(newLastQueueElement.getId());
		queueElementDao.update(oldLastQueueElement);
	}

	public void insertSortedInQueue(QueueElementJpa queueElementToInsert, VisitJpa visitJpa) throws QException {
		initVisitCache(visitJpa.getBranchId());
		Long queueId = queueElementToInsert.getQueue().getId();

		if (isEmpty(queueId)) {
			addToEmptyQueue(queueElementToInsert, visitJpa);
		} else {
			QueueElementJpa maybeYoungerElement = getYoungerElement(queueElementToInsert);
			// Null means every non-FIRST element is as old as or older than the new one, so it
			// goes last.
			if (isNewElementTheYoungest(maybeYoungerElement)) {
				addLastInQueue(queueElementToInsert, visitJpa, queueId);
			} else {
				insertSorted(queueElementToInsert, maybeYoungerElement, visitJpa);
			}
		}
	}

	/**
	 * No data in queue, add to db and add to cache.
	 */
	private void addToEmptyQueue(QueueElementJpa queueElementToInsert, VisitJpa visitJpa) throws QException {
		queueElementDao.create(queueElementToInsert);
		addLastCache(queueElementToInsert, visitJpa);
	}

	/**
	 * Compare the existing QueueElements in the queue with the time of the visit creation of the new element. Points to
	 * the first element younger than the element we are about to insert. This is used when inserting into the queue
	 * something sorted. A "younger" element have been created AFTER the current queue element.
	 *
	 * @param queueElementJpa
	 *            A queue element that needs to be inserted sorted
	 * @return The element that the new element should be inserted in front of.
	 */
	protected QueueElementJpa getYoungerElement(QueueElementJpa queueElementJpa) throws QException {
		Map<Long, QueueElementJpa> elementMap = new HashMap<>();
		Long queueId = queueElementJpa.getQueue().getId();
		QueueElementJpa firstElement = getAllInQueueAsMap(queueId, elementMap);
		String visitCreateTime = queueElementJpa.getVisitCreateTime();
		return getYoungerElement(firstElement, visitCreateTime, elementMap);
	}

	/**
	 * Get a list of all the elements in the current queue and populate a Map of id, QueueElement. To be able to access
	 * individual elements in the queue without having to go back to the db several times.
	 *
	 * @param elementMap
	 *            Empty map that will be filled with all the elements in the current queue.
	 * @return The first element in queue.
	 */
	private QueueElementJpa getAllInQueueAsMap(Long queueId, Map<Long, QueueElementJpa> elementMap)
			throws QException {
		List<QueueElementJpa> elementList = queueElementDao.findAllByQueue(queueId);
		QueueElementJpa first = null;

		if (elementList != null) {
			for (QueueElementJpa element : elementList) {
				elementMap.put(element.getId(), element);
				// The head is the element whose previous is null. A null or empty list yields
				// null.
				if (element.getPrevious() == null) {
					first = element;
				}
			}
		}
		return first;
	}

	/**
	 * Walks the linked list from the head and returns the first element that must stay behind the
	 * new one, or null if the new element belongs last. Elements with insert type FIRST are always
	 * passed over, whatever their create time, so a sorted insert never lands ahead of them.
	 * Create times are compared as strings, so the order is chronological only when the stored
	 * format sorts lexicographically.
	 */
	private QueueElementJpa getYoungerElement(QueueElementJpa currentElement, String visitCreateTime,
			Map<Long, QueueElementJpa> elementMap) {
		if (isTransferPolicyFirst(currentElement)) {
			if (currentElement.getNext() == null) {
				return null;
			}
			QueueElementJpa next = elementMap.get(currentElement.getNext());
			return getYoungerElement(next, visitCreateTime, elementMap);
		} else {
			// An equal create time counts as older, so the new element goes behind it. With
			// existing times "10:00" and "10:05" and a new "10:05", the walk reaches the end, null
			// is returned and the element is added last.
			if (currentElement.getVisitCreateTime().compareTo(visitCreateTime) <= 0) {
				if (currentElement.getNext() == null) {
					return null;
				} else {
					QueueElementJpa next = elementMap.get(currentElement.getNext());
					return getYoungerElement(next, visitCreateTime, elementMap);
				}
			} else {
				return currentElement;
			}
		}
	}

	private boolean isNewElementTheYoungest(QueueElementJpa youngerElement) {
		return youngerElement == null;
	}

	private void insertSorted(QueueElementJpa queueElementToInsert, QueueElementJpa maybeYoungerElement,
			VisitJpa visitJpa) throws QException {
		insertSortedDB(queueElementToInsert, maybeYoungerElement);
		insertSortedCache(queueElementToInsert, visitJpa);
	}

	/**
	 * Add a new queue element at the end of the queue. First fix error if any.
	 */
	private void addLastInQueue(QueueElementJpa newQueueElement, VisitJpa visit, Long queueId) throws QException {
		// The queue is known to be non-empty here, so a null last element is always treated as
		// corruption, without looking at a cached size.
		QueueElementJpa lastQueueElement = queueElementDao.findLastInQueue(queueId);
		lastQueueElement = fixCorruptQueue(newQueueElement, queueId, lastQueueElement);
		insertLastInDBWithNonEmptyQueue(newQueueElement, lastQueueElement);
		addLastCache(newQueueElement, visit);
	}

	/**
	 * Add the visit, sorted, to the cached queue.
	 */
	private void insertSortedCache(QueueElementJpa persistedQueueElementToInsert, VisitJpa visit)
			throws QException {
		VisitsInQueue visitsInQueueFromCache = getVisitsInQueueFromCache(persistedQueueElementToInsert);
		String timeZone = getBranchTimeZone(persistedQueueElementToInsert);
		VisitInfoInQueue visitInfoInQueueToInsertSorted = new VisitInfoInQueue(persistedQueueElementToInsert,
				visit, timeZone);
		visitsInQueueFromCache.insertSorted(visitInfoInQueueToInsertSorted);
	}

	/**
	 * Insert QueueElement into the database by making changes to the elements before and after itself. And then insert
	 * itself.
	 *
	 * @param queueElementToInsert
	 *            A newly fetched QueueElement that has not yet been added to the queue. The QueueElement is a new queue
	 *            element with it's visit already set and the queue information where to be inserted.
	 * @param maybeYoungerElement
	 *            From a list of all the QueueElements in the queue get the QueueElement that is younger than the new
	 *            Queue Element.
	 */
	private void insertSortedDB(QueueElementJpa queueElementToInsert, QueueElementJpa maybeYoungerElement)
			throws QException {
		// The new element is created first to obtain its id. Then the element ahead of the younger
		// one, if any, points forward to it, and finally the younger element points back to it.
		// When the younger element was the head, its null previous is copied to the new element,
		// which becomes the head.
		insertQueueElementInFrontOfOtherElement(queueElementToInsert, maybeYoungerElement);
		if (isYoungerElementNotFirstInQueue(maybeYoungerElement)) {
			moveElementInFrontOfYoungerElementInFrontOfElementToInsert(queueElementToInsert, maybeYoungerElement);
		}
		moveYoungerElementBehindElementToInsert(queueElementToInsert, maybeYoungerElement);
	}

	/**
	 * The new element will change relations to the QueueElement placed before and behind.
	 *
	 * @param newElementInQueue
	 *            A new QueueElement that contains all the information to be inserted into the queue, but has not yet
	 *            been saved in database.
	 */
	private void insertQueueElementInFrontOfOtherElement(QueueElementJpa newElementInQueue,
			QueueElementJpa queueElementBehindNewElement) throws QException {
		setElementThatShouldBeInFrontOfNewElement(newElementInQueue, queueElementBehindNewElement);
		setElementThatShouldBeBehindNewElement(newElementInQueue, queueElementBehindNewElement);
		queueElementDao.create(newElementInQueue);
	}

	/**
	 * Sets the previous field of the younger element to the inserted element.
	 */
	private void moveYoungerElementBehindElementToInsert(QueueElementJpa queueElementToInsert,
			QueueElementJpa youngerElement) throws QException {
		youngerElement.setPrevious(queueElementToInsert.getId());
		queueElementDao.update(youngerElement);
	}

	/**
	 * Points the next field of the element in front of the younger element to the inserted element. If that element
	 * is missing, the queue is fixed first.
	 *
	 * @param maybeYoungerElement
	 *            The element that is now behind the inserted element.
	 */
	private void moveElementInFrontOfYoungerElementInFrontOfElementToInsert(
			QueueElementJpa queueElementToInsert, QueueElementJpa maybeYoungerElement) throws QException {
		QueueElementJpa elementBeforeYoungerElement = queueElementDao
				.findById(maybeYoungerElement.getPrevious());
		// A previous id with no row behind it means the list is broken; the queue is repaired and
		// the predecessor read again.
		if (elementBeforeYoungerElement == null) {
			fixFaultyQueueAndReloadCache(queueElementToInsert.getQueue());
			elementBeforeYoungerElement = queueElementDao
					.findById(((QueueElementJpa) queueElementDao.findById(maybeYoungerElement.getId())).getPrevious());
		}
		elementBeforeYoungerElement.setNext(queueElementToInsert.getId());
		queueElementDao.update(elementBeforeYoungerElement);
	}

	private boolean isYoungerElementNotFirstInQueue(QueueElementJpa maybeYoungerElement) {
		return maybeYoungerElement.getPrevious() != null;
	}

	/**
	 * Sets the next field of the new element.
	 *
	 * @param newElementInQueue
	 *            Next field will be overridden
	 */
	private void setElementThatShouldBeBehindNewElement(QueueElementJpa newElementInQueue,
			QueueElementJpa queueElementBehindNewElement) {
		Long id = queueElementBehindNewElement.getId();
		newElementInQueue.setNext(id);
	}

	/**
	 * Sets the previous field of the new element.
	 */
	private void setElementThatShouldBeInFrontOfNewElement(QueueElementJpa newElementInQueue,
			QueueElementJpa queueElementBehindNewElement) {
		Long elementThatShouldBeInFrontOfNewElementInQueue = queueElementBehindNewElement.getPrevious();
		newElementInQueue.setPrevious(elementThatShouldBeInFrontOfNewElementInQueue);
	}

	/**
	 * Expects the last in queue element; if null, the queue is corrupt. Fix it and fetch the last element again.
	 */
	private QueueElementJpa fixCorruptQueue(QueueElementJpa newQueueElement, Long queueId,
			QueueElementJpa lastQueueElement) throws QException {
		if (lastQueueElement == null) {
			fixFaultyQueueAndReloadCache(newQueueElement.getQueue());
			lastQueueElement = queueElementDao.findLastInQueue(queueId);
		}
		return lastQueueElement;
	}

	private boolean isEmpty(Long queueId) throws QException {
		// The literal 0 is boxed to an Integer, so equals compares by value.
		return queueElementDao.sizeOfQueue(queueId).equals(0);
	}

	/**
	 * Delete a queueElement from the database and from the cache.
	 */
	public void delete(QueueElementJpa queueElementToDelete) throws QException {
		// always before any operation
		initVisitCache(queueElementToDelete.getBranchId());

		// The database is changed before the cache; the cache entry is removed by visit id.
		deleteDBQueueElement(queueElementToDelete);
		deleteCachedQueueElement(queueElementToDelete);
	}

	private void deleteCachedQueueElement(QueueElementJpa queueElementToDelete) throws QException {
		VisitsInQueue cachedVisitsInQueue = getVisitsInQueueFromCache(queueElementToDelete);
		// A queue with no entry in the branch cache has nothing to remove.
		if (cachedVisitsInQueue != null) {
			cachedVisitsInQueue.deleteElement(queueElementToDelete.getVisitId());
		}
	}

	private void deleteDBQueueElement(QueueElementJpa queueElementToDelete) throws QException {
		// When a neighbour was missing and the queue was repaired, the element is read again
		// because the repair may have changed its links.
		QueueElementJpa correctedQueueElementToDelete = corruptQueuesCheckForDelete(queueElementToDelete);
		// An element that is both first and last takes this branch; with no next,
		// dbDeleteFirstElement only deletes it.
		if (isFirstInQueue(correctedQueueElementToDelete.getPrevious())) {
			dbDeleteFirstElement(correctedQueueElementToDelete);
		} else if (isLastInQueue(correctedQueueElementToDelete.getNext())) {
			dbDeleteLastElement(correctedQueueElementToDelete);
		} else {
			dbDeleteQueueElementInTheMiddle(correctedQueueElementToDelete);
		}
	}

	private QueueElementJpa corruptQueuesCheckForDelete(QueueElementJpa queueElementToDelete) throws QException {
		if (isElementCorrected(queueElementToDelete)) {
			return queueElementDao.findById(queueElementToDelete.getId());
		}
		return queueElementToDelete;
	}

	/**
	 * Checks whether the previous or next element referenced by the given element is missing, and fixes the queue if
	 * so.
	 *
	 * @return true if the queue was fixed.
	 */

	private boolean isElementCorrected(QueueElementJpa queueElement) throws QException {
		// if size of queue is 1 and both next and prev is null then we do not need to check
		boolean isPreviousCorruptAndFixed = determinePreviousElementAndFixAnyQueueErrors(queueElement);
		// Both neighbours are checked in separate statements, so this check runs even when the
		// previous check already repaired the queue.
		boolean isNextCorruptAndFixed = determineNextElementAndFixAnyQueueErrors(queueElement);

		return isPreviousCorruptAndFixed || isNextCorruptAndFixed;
	}

	private boolean isLastInQueue(Long nextElementId) {
		return nextElementId == null;
	}

	private boolean isFirstInQueue(Long previousElementId) {
		return previousElementId == null;
	}

	private boolean determinePreviousElementAndFixAnyQueueErrors(QueueElementJpa queueElement) throws QException {
		boolean isCorrected = false;
		if (hasPrevious(queueElement)) {
			QueueElementJpa previousElement = queueElementDao.findById(queueElement.getPrevious());
			if (previousElement == null) {
				fixFaultyQueueAndReloadCache(queueElement.getQueue());
				isCorrected = true;
			}
		}
		return isCorrected;
	}

	private boolean hasPrevious(QueueElementJpa queueElement) {
		return queueElement.getPrevious() != null;
	}

	private boolean determineNextElementAndFixAnyQueueErrors(QueueElementJpa queueElement) throws QException {
		boolean isCorrected = false;
		if (hasNext(queueElement)) {
			QueueElementJpa nextElement = queueElementDao.findById(queueElement.getNext());
			if (nextElement == null) {
				fixFaultyQueueAndReloadCache(queueElement.getQueue());
				isCorrected = true;
			}
		}
		return isCorrected;
	}

	private void dbDeleteFirstElement(QueueElementJpa oldFirstElement) throws QException {
		updateReferencesForDBDeleteFirst(oldFirstElement);
		queueElementDao.deleteById(oldFirstElement.getId());
	}

	private void updateReferencesForDBDeleteFirst(QueueElementJpa oldFirstElement) throws QException {
		if (hasNext(oldFirstElement)) {
			setElementFirstInQueue(oldFirstElement.getNext());
		}
	}

	private void setElementFirstInQueue(Long newFirstQueueElementId) throws QException {
		QueueElementJpa newFirstElement = queueElementDao.findById(newFirstQueueElementId);
		newFirstElement.setPrevious(null);
		queueElementDao.update(newFirstElement);
	}

	private void dbDeleteQueueElementInTheMiddle(QueueElementJpa queueElementToDelete) throws QException {
		QueueElementJpa elementInFront = queueElementDao.findById(queueElementToDelete.getPrevious());
		QueueElementJpa elementBehind = queueElementDao.findById(queueElementToDelete.getNext());

		// Each neighbour is updated only if it was found.
		if (elementInFront != null) {
			updateReferencesForElementInFrontOfDeletedElement(elementInFront, queueElementToDelete.getNext());
		}
		if (elementBehind != null) {
			updateReferencesForElementBehindDeletedElement(elementBehind, queueElementToDelete.getPrevious());
		}
		queueElementDao.deleteById(queueElementToDelete.getId());
	}

	private void updateReferencesForElementInFrontOfDeletedElement(QueueElementJpa elementInFront,
			Long idOfElementBehind) throws QException {
		elementInFront.setNext(idOfElementBehind);
		queueElementDao.update(elementInFront);
	}

	private void updateReferencesForElementBehindDeletedElement(QueueElementJpa elementBehind,
			Long idOfElementInFront) throws QException {
		elementBehind.setPrevious(idOfElementInFront);
		queueElementDao.update(elementBehind);
	}

	/**
	 * The element we want to delete is the last element in the queue. Need to let the one before us now be the new
	 * last element.
	 *
	 * @param queueElementToDelete
	 *            The last element in the queue that is about to be removed.
	 */
	private void dbDeleteLastElement(QueueElementJpa queueElementToDelete) throws QException {
		updateReferencesDeleteLastElement(queueElementToDelete);
		queueElementDao.deleteById(queueElementToDelete.getId());
	}

	private void updateReferencesDeleteLastElement(QueueElementJpa queueElementToDelete) throws QException {
		QueueElementJpa newLastQueueElement = queueElementDao.findById(queueElementToDelete.getPrevious());
		newLastQueueElement.setNext(null);
		queueElementDao.update(newLastQueueElement);
	}

   private VisitsInQueue getVisitsInQueueFromCache(QueueElementJpa queueElementInCache)
         throws QException
   {
		Integer branchId = queueElementInCache.getBranchId();
		Long queueId = queueElementInCache.getQueue().getId();
		return getVisitsInQueue(branchId, queueId);

   }

	/**
	 * Loads the branch on first use. Returns null for a queue id that has no entry in the branch.
	 */
	public VisitsInQueue getVisitsInQueue(Integer branchId, Long queueId) throws QException {
		initVisitCache(branchId);
		Map<Long, VisitsInQueue> cacheOfQueuesForBranch = branchQueueIdVisitsCache.get(branchId);
		return cacheOfQueuesForBranch.get(queueId);
	}

	public void evictCache(Integer branchId) {
		Object branchQueuesCacheLock = getBranchQueuesCacheLock(branchId);
		synchronized (branchQueuesCacheLock) {
			// Removing the branch map makes the next access reload it from the database; the lock
			// object stays.
			if (branchQueueIdVisitsCache.containsKey(branchId)) {
				branchQueueIdVisitsCache.remove(branchId);
			}
		}
		// The time zone entry is evicted outside the branch lock.
		branchTimeZoneCache.evictCache(branchId);
	}

	@Autowired
	public void setQueueDao(QueueDao queueDao) {
		this.queueDao = queueDao;
	}

	/**
	 * Adds an empty entry for a new queue. An entry that already exists, such as one created by
	 * the load in initVisitCache, is left untouched.
	 */
	public void addNewQueueToVisitCache(QueueJpa queue) throws QException {
		Integer branchId = queue.getBranchId();
		Long queueId = queue.getId();
		Object branchQueuesCacheLock = getBranchQueuesCacheLock(branchId);
		synchronized (branchQueuesCacheLock) {
			// initVisitCache takes the same lock again, which Java monitors allow because they are
			// reentrant.
			initVisitCache(branchId);
			Map<Long, VisitsInQueue> branchVisitInQueueCache = branchQueueIdVisitsCache.get(branchId);
			if (cacheIsPopulated(branchVisitInQueueCache) && !branchVisitInQueueCache.containsKey(queueId)) {
				branchVisitInQueueCache.put(queueId, new VisitsInQueue(queueId));
			}
		}
	}

	@Autowired
	public void setBranchTimeZoneCache(BranchTimeZoneCache branchTimeZoneCache) {
		this.branchTimeZoneCache = branchTimeZoneCache;
	}
}
