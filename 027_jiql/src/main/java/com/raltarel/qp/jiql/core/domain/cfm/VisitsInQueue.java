/*
 * Keeps one queue's visits in two views that must agree: a map from visit id to VisitInfoInQueue
 * for lookups, and a list in calling order whose 1-based positions are written back onto each
 * visit. The order itself lives in each visit's QueueElementPosition as previous and next queue
 * element ids, forming a doubly linked chain. Appends and deletes at either end edit the list
 * directly. Bulk loads, middle deletes and all inserts first relink the neighbouring visits, then
 * rebuild the whole list by walking the chain from the element with no previous id. Public
 * mutators run under cacheLock, and the private helpers assume it is held.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisitsInQueue {

	private static Logger log = LoggerFactory.getLogger(VisitsInQueue.class);

	/**
	 * List index of the head; positions are 1-based, so index = position - 1 (see getIndex).
	 */
	private static final int FIRST_INDEX = 0;
	private static final int FIRST_POSITION = 1;

	private Long queueId;
	private final Object cacheLock = new Object();
	/**
	 * Holds every visit, including any without a QueueElementPosition, which the rebuild leaves
	 * out of the sorted list.
	 */
	private Map<Long, VisitInfoInQueue> visitsInQueue = new HashMap<>();

	/**
	 * Replaced by a new list on every rebuild, so a list obtained earlier from
	 * getVisitsInQueueSorted stops reflecting later rebuilds.
	 */
	private List<VisitInfoInQueue> visitsInQueueSorted = new ArrayList<>();

	public VisitsInQueue(Long queueId) {
		this.queueId = queueId;
	}

	public Long getQueueId() {
		return queueId;
	}

	/**
	 * Counts the map, so visits skipped by the rebuild for lacking a QueueElementPosition are
	 * still counted.
	 */
	public int getQueueSize() {
		return visitsInQueue.size();
	}

	public void addLast(VisitInfoInQueue visitInfoInQueue) {

		synchronized (cacheLock) {
			log.debug(queueId + " add last: " + visitInfoInQueue.getVisitId());

			if (visitsInQueue.isEmpty()) {
				addVisitToEmptyQueue(visitInfoInQueue);
			} else {
				addVisitLastToNonEmptyQueue(visitInfoInQueue);
			}
		}
	}

	private void addVisitToEmptyQueue(VisitInfoInQueue visitInfoInQueue) {

		visitInfoInQueue.setPositionInQueue(FIRST_POSITION);
		visitsInQueue.put(visitInfoInQueue.getVisitId(), visitInfoInQueue);

		visitsInQueueSorted.add(visitInfoInQueue);
	}

	private void addVisitLastToNonEmptyQueue(VisitInfoInQueue visitToAdd) {

		// Only the old tail's next link is set here; the added visit's own previous link is left
		// as it arrives.
		VisitInfoInQueue oldLastQueueElement = visitsInQueueSorted.get(getLastIndex());

		oldLastQueueElement.getQueueElementPosition().setNextQueueElementId(visitToAdd.getQueueElementPosition().getQueueElementId());

		visitsInQueue.put(visitToAdd.getVisitId(), visitToAdd);
		visitsInQueueSorted.add(visitToAdd);

		// Position is the list size after appending, e.g. two visits queued, the new one gets 3.
		visitToAdd.setPositionInQueue(visitsInQueueSorted.size());
	}

	/*
	 * add a list of visits to the queue, no insert logic here, will be sorted according to queue element id
	 */
	public void addVisits(List<VisitInfoInQueue> listOfVisitInfoInQueue) {

		synchronized (cacheLock) {
			log.debug(queueId + " add visits: " + listOfVisitInfoInQueue.size());

			// Duplicate visit ids overwrite earlier entries; the order of the given list is
			// ignored, since the rebuild follows links only.
			for (VisitInfoInQueue visitInfoInQueue : listOfVisitInfoInQueue) {
				visitsInQueue.put(visitInfoInQueue.getVisitId(), visitInfoInQueue);
			}

			sortQueueElementsInCallingOrderBasedOnQueueElementId();
		}
	}

	public Set<Long> getVisitIds() {
		// A live view of the map's keys, so it changes as visits are added or removed.
		return visitsInQueue.keySet();
	}

	public Integer getWaitingTimeForVisit(Long visitId) {

		// Unknown visits yield null rather than a value.
		if (!visitsInQueue.containsKey(visitId)) {
			return null;
		}

		return visitsInQueue.get(visitId).getWaitingTime();
	}

	public Integer getPositionInQueueForVisit(Long visitId) {

		if (!visitsInQueue.containsKey(visitId)) {
			return null;
		}

		return visitsInQueue.get(visitId).getPositionInQueue();
	}

	public List<VisitInfoInQueue> getVisitsInQueueSorted() {
		return this.visitsInQueueSorted;
	}

	private void sortQueueElementsInCallingOrderBasedOnQueueElementId() {

		Long startQueueElement = null;

		// Keyed by queue element id rather than visit id, because the previous and next links
		// refer to element ids.
		Map<Long, VisitInfoInQueue> queueElementIdToQueueElementMapping = new HashMap<Long, VisitInfoInQueue>();

		for (VisitInfoInQueue queueElement : visitsInQueue.values()) {

			QueueElementPosition queueElementPosition = queueElement.getQueueElementPosition();

			// Such a visit stays in the map but never appears in the sorted list.
			if (queueElementPosition == null) {
				continue;
			}

			// If more than one element has no previous id, the one seen last in HashMap iteration
			// order becomes the start.
			if (isStartElement(queueElementPosition)) {
				// There should be only one element with no previous
				startQueueElement = queueElementPosition.getQueueElementId();
			}

			queueElementIdToQueueElementMapping.put(queueElementPosition.getQueueElementId(), queueElement);

		}

		sortVisitsAccordingToQueueElementOrder(startQueueElement, queueElementIdToQueueElementMapping);
	}

	private void sortVisitsAccordingToQueueElementOrder(Long startQueueElement, Map<Long, VisitInfoInQueue> queueElementIdToQueueElementMapping) {

		List<VisitInfoInQueue> sortedQueueElements = new ArrayList<>();

		// Runs once per mapped element, following next links from the start. Example: A(id 10,
		// next 11), B(11, next 12), C(12, next null) yield A=1, B=2, C=3. Every next id reached
		// must be in the mapping, or get returns null.
		for (int positionInQueue = 1; positionInQueue <= queueElementIdToQueueElementMapping.size(); positionInQueue++) {

			VisitInfoInQueue queueElementToSort = queueElementIdToQueueElementMapping.get(startQueueElement);
			queueElementToSort.setPositionInQueue(positionInQueue);

			sortedQueueElements.add(queueElementToSort);

			startQueueElement = queueElementToSort.getQueueElementPosition().getNextQueueElementId();
		}

		visitsInQueueSorted = sortedQueueElements;
	}

	private boolean isStartElement(QueueElementPosition queueElementPosition) {
		return queueElementPosition.getPreviousQueueElementId() == null;
	}

	public boolean isLastInQueue(Long maybeLastInQueue) {

		// Requires a non-empty list; on an empty one the index is -1 and get throws
		// IndexOutOfBoundsException.
		Long lastInQueue = visitsInQueueSorted.get(getLastIndex()).getVisitId();
		return lastInQueue.equals(maybeLastInQueue);
	}

	public void deleteElement(Long visitIdToDelete) {

		synchronized (cacheLock) {
			log.debug(queueId + " delete element: " + visitIdToDelete);

			// The head is tested before the tail, so a single-visit queue goes through the
			// first-element path.
			if (isFirstInQueue(visitIdToDelete)) {
				deleteFirstQueueElementInQueue(visitIdToDelete);

			} else if (isLastInQueue(visitIdToDelete)) {
				deleteLastQueueElementInQueue(visitIdToDelete);

			} else {
				deleteQueueElementInTheMiddle(visitIdToDelete);

			}
		}
	}

	private boolean isFirstInQueue(Long maybeFirstInQueue) {

		Long firstInQueue = visitsInQueueSorted.get(FIRST_INDEX).getVisitId();
		return firstInQueue.equals(maybeFirstInQueue);
	}

	private void deleteFirstQueueElementInQueue(Long visitIdToDelete) {

		// Must run before the removals below, because it reads the visits at indexes 0 and 1.
		updateReferencesOnDeleteFirst();

		visitsInQueue.remove(visitIdToDelete);
		visitsInQueueSorted.remove(FIRST_INDEX);

		// Every remaining visit moves up one, e.g. former position 2 becomes 1.
		recalculatePositionsForSortedList();

	}

	private void recalculatePositionsForSortedList() {
		
		int positionInQueue = 1;
		for (VisitInfoInQueue visit : visitsInQueueSorted) {
			visit.setPositionInQueue(positionInQueue++);
		}
	}

	private void updateReferencesOnDeleteFirst() {

		VisitInfoInQueue firstVisitInQueueToDelete = visitsInQueueSorted.get(FIRST_INDEX);

		QueueElementPosition queueElementPositionForVisitToDelete = firstVisitInQueueToDelete.getQueueElementPosition();

		if (hasNext(queueElementPositionForVisitToDelete)) {

			VisitInfoInQueue newFirstVisitInQueue = visitsInQueueSorted.get(getNextIndex(FIRST_INDEX));
			// The second visit becomes the head of the link chain.
			newFirstVisitInQueue.getQueueElementPosition().setAsFirst();

		}

	}

	private boolean hasNext(QueueElementPosition queueElementPosition) {
		return queueElementPosition.getNextQueueElementId() != null;
	}

	private void deleteLastQueueElementInQueue(Long visitIdToDelete) {

		visitsInQueue.remove(visitIdToDelete);
		// Captured before removal; the second getLastIndex call returns the same value because the
		// list is unchanged until then. Other positions stay valid, so none are recalculated.
		Integer removedVisitInQueueIndex = getLastIndex();

		VisitInfoInQueue newLastElementInQueue = visitsInQueueSorted.get(getPreviousIndex(removedVisitInQueueIndex));

		visitsInQueueSorted.remove(getLastIndex());

		newLastElementInQueue.getQueueElementPosition().setAsLast();

	}

	private int getLastIndex() {
		return visitsInQueueSorted.size() - 1;
	}

	private void deleteQueueElementInTheMiddle(Long visitIdToDelete) {

		// Removed from the map first so the rebuild leaves it out, while the list still holds it
		// so its index can locate its neighbours.
		VisitInfoInQueue removedVisitInQueue = visitsInQueue.remove(visitIdToDelete);

		updateReferencesOnDeleteInTheMiddle(removedVisitInQueue);
		sortQueueElementsInCallingOrderBasedOnQueueElementId();
	}

	private void updateReferencesOnDeleteInTheMiddle(VisitInfoInQueue removedVisitInQueue) {

		// Relies on the stored position still matching the list index, i.e. index = position - 1.
		int removedVisitInQueueIndex = getIndex(removedVisitInQueue);

		VisitInfoInQueue previousVisitInfoInQueue = visitsInQueueSorted.get(getPreviousIndex(removedVisitInQueueIndex));
		VisitInfoInQueue nextVisitInfoInQueue = visitsInQueueSorted.get(getNextIndex(removedVisitInQueueIndex));

		// Previous and next now point at each other, bypassing the removed element's id.
		previousVisitInfoInQueue.getQueueElementPosition().setNextQueueElementId(nextVisitInfoInQueue.getQueueElementPosition().getQueueElementId());

		nextVisitInfoInQueue.getQueueElementPosition().setPreviousQueueElementId(previousVisitInfoInQueue.getQueueElementPosition().getQueueElementId());

	}

	private int getIndex(VisitInfoInQueue removedVisitInQueue) {
		return removedVisitInQueue.getPositionInQueue() - 1;
	}

	private int getNextIndex(int visitInQueueIndex) {
		return visitInQueueIndex + 1;
	}

	private int getPreviousIndex(int visitInQueueIndex) {
		return visitInQueueIndex - 1;
	}

	public void insertVisitIntoMiddleOfQueueForTransferPolicyFirst(VisitInfoInQueue visitInfoInQueueToInsert, Long lastElementWithFirstInsertTypeVisitId) {

		synchronized (cacheLock) {
			log.debug(queueId + " insertVisitIntoMiddleOfQueueForTransferPolicyFirsts: " + visitInfoInQueueToInsert.getVisitId());

			visitsInQueue.put(visitInfoInQueueToInsert.getVisitId(), visitInfoInQueueToInsert);

			// The anchor is looked up by visit id, not by queue element id.
			VisitInfoInQueue lastVisitInfoInQueueWithFirstInsertType = visitsInQueue.get(lastElementWithFirstInsertTypeVisitId);

			// Only the neighbours are relinked here; the rebuild follows the inserted visit's own
			// next link, so that link must already point at its successor.
			updateReferencesToSurroundingVisits(visitInfoInQueueToInsert, lastVisitInfoInQueueWithFirstInsertType);

			sortQueueElementsInCallingOrderBasedOnQueueElementId();
		}
	}

	public void insertFirstNonEmptyCache(VisitInfoInQueue visitInfoInQueue) {

		synchronized (cacheLock) {
			log.debug(queueId + " insertFirstNonEmptyCache : " + visitInfoInQueue.getVisitId());

			visitsInQueue.put(visitInfoInQueue.getVisitId(), visitInfoInQueue);

			// The old head gets a previous id and stops being a start element; the new visit must
			// carry no previous id to become the start.
			updateReferencesInsertFirstNonEmptyQueue(visitInfoInQueue);

			sortQueueElementsInCallingOrderBasedOnQueueElementId();
		}
	}

	private void updateReferencesInsertFirstNonEmptyQueue(VisitInfoInQueue visitInfoInQueue) {

		// Requires a non-empty list, hence the method's name.
		VisitInfoInQueue oldFirstElement = visitsInQueueSorted.get(0);
		oldFirstElement.getQueueElementPosition().setPreviousQueueElementId(visitInfoInQueue.getQueueElementPosition().getQueueElementId());
	}

	public void insertSorted(VisitInfoInQueue visitInfoInQueueToInsertSorted) {

		synchronized (cacheLock) {
			log.debug(queueId + " insertVisitIntoMiddleOfQueueForTransferPolicyFirsts: " + visitInfoInQueueToInsertSorted.getVisitId());

			visitsInQueue.put(visitInfoInQueueToInsertSorted.getVisitId(), visitInfoInQueueToInsertSorted);

			updateReferencesOnInsertSorted(visitInfoInQueueToInsertSorted);

			sortQueueElementsInCallingOrderBasedOnQueueElementId();
		}
	}

	private void updateReferencesOnInsertSorted(VisitInfoInQueue visitInfoInQueueToInsertSorted) {

		// The previous link is preferred; the next link is used only when no previous id is set.
		if (doesVisitInfoInQueueHavePreviousReference(visitInfoInQueueToInsertSorted)) {

			Long visitInFrontOfVisitToInsert = visitInfoInQueueToInsertSorted.getQueueElementPosition().getPreviousQueueElementId();

			VisitInfoInQueue maybeVisitInFrontOfVisitToInsert = getReferencedVisit(visitInFrontOfVisitToInsert);
			// If no queued element has that id, no links change, but the rebuild still runs.
			if (maybeVisitInFrontOfVisitToInsert != null) {
				updateReferencesToSurroundingVisits(visitInfoInQueueToInsertSorted, maybeVisitInFrontOfVisitToInsert);
			}

		} else {

			Long visitBehindVisitToInsert = visitInfoInQueueToInsertSorted.getQueueElementPosition().getNextQueueElementId();

			VisitInfoInQueue maybeVisitBehindVisitToInsert = getReferencedVisit(visitBehindVisitToInsert);
			if (maybeVisitBehindVisitToInsert != null) {
				updateVisitBehindVisitToInsert(visitInfoInQueueToInsertSorted, maybeVisitBehindVisitToInsert);
			}

		}

	}

	private VisitInfoInQueue getReferencedVisit(Long visitInFrontOfVisitToInsert) {

		// Linear scan of the sorted list by queue element id; the visit being inserted is only in
		// the map, so it is never matched.
		for (VisitInfoInQueue maybeVisitInFrontOfVisitToInsert : visitsInQueueSorted) {

			if (isThisTheReferencedVisitInfoInQueue(visitInFrontOfVisitToInsert, maybeVisitInFrontOfVisitToInsert)) {
				return maybeVisitInFrontOfVisitToInsert;
			}

		}

		return null;
	}

	private boolean doesVisitInfoInQueueHavePreviousReference(VisitInfoInQueue visitInfoInQueueToInsertSorted) {
		return visitInfoInQueueToInsertSorted.getQueueElementPosition().getPreviousQueueElementId() != null;
	}

	private void updateReferencesToSurroundingVisits(VisitInfoInQueue visitInfoInQueueToInsertSorted, VisitInfoInQueue visitInFrontOfVisitToInsert) {

		updateVisitInFrontOfVisitToInsert(visitInfoInQueueToInsertSorted, visitInFrontOfVisitToInsert);

		// Example: an anchor at position 3 sits at index 2, so its successor is at index 3, which
		// exists only if the list has at least four entries.
		int indexOfVisitAfterVisitToInsert = getNextIndex(getIndex(visitInFrontOfVisitToInsert));

		if (doesVisitIndexExist(indexOfVisitAfterVisitToInsert)) {

			VisitInfoInQueue visitBehindVisitToInsert = visitsInQueueSorted.get(indexOfVisitAfterVisitToInsert);
			updateVisitBehindVisitToInsert(visitInfoInQueueToInsertSorted, visitBehindVisitToInsert);
		}

	}

	private boolean doesVisitIndexExist(int indexOfVisitAfterVisitToInsert) {
		return indexOfVisitAfterVisitToInsert <= getLastIndex();
	}

	private void updateVisitBehindVisitToInsert(VisitInfoInQueue visitToInsert, VisitInfoInQueue visitBehindVisitToInsert) {

		QueueElementPosition positionOfVisitToInsert = visitToInsert.getQueueElementPosition();
		QueueElementPosition positionOfElementBehindElementToInsert = visitBehindVisitToInsert.getQueueElementPosition();

		positionOfElementBehindElementToInsert.setPreviousQueueElementId(positionOfVisitToInsert.getQueueElementId());

	}

	private void updateVisitInFrontOfVisitToInsert(VisitInfoInQueue visitToInsert, VisitInfoInQueue visitInFrontOfVisitToInsert) {

		QueueElementPosition positionOfVisitInFrontOfVisitToInsert = visitInFrontOfVisitToInsert.getQueueElementPosition();
		QueueElementPosition positionOfVisitToInsert = visitToInsert.getQueueElementPosition();

		positionOfVisitInFrontOfVisitToInsert.setNextQueueElementId(positionOfVisitToInsert.getQueueElementId());

	}

	private boolean isThisTheReferencedVisitInfoInQueue(Long queueElementId, VisitInfoInQueue sortedVisitInfoInQueue) {
		return sortedVisitInfoInQueue.getQueueElementPosition().getQueueElementId().equals(queueElementId);
	}

}
