/*
 * Repairs the previous/next id links of a queue's elements, which are stored as a doubly linked
 * list by id. fixFaultyQueue loads every element of the queue once into a map keyed by id, then
 * runs five passes in a fixed order over that shared map: choose a head, choose a tail, fix
 * dangling previous ids, fix dangling next ids, and bridge one gap. Each pass changes the
 * in-memory elements and writes every changed one through QueueElementDao.update, so later passes
 * see earlier repairs. The sum of changes made is returned.
 */
package com.raltarel.qp.jiql.core.cfm.queue;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QueueElementCompositionResolver {
	private static Logger log = LoggerFactory.getLogger(QueueElementCompositionResolver.class);

    private QueueElementDao queueElementDao;

    @Autowired
    public void setQueueElementDao(QueueElementDao queueElementDao) {
        this.queueElementDao = queueElementDao;
    }

    /**
     * Repairs broken previous/next links between the elements of a queue.
     * 
     * @return the number of repairs made
     */
    public int fixFaultyQueue(QueueJpa queue) throws QException {
    	// Each pass returns how many repairs it made; an empty queue returns 0 without any update.
    	int updateCount = 0;
    	
        Map<Long, QueueElementJpa> queueElements = getQueueElementsForQueue(queue.getId());
        if(queueElements.size() > 0) {
            // Head and tail are settled first because the bridging pass needs both an element with
            // no previous and one with no next to walk from.
            updateCount += fixInvalidStartElement(queueElements, queue);
            updateCount += fixInvalidEndElement(queueElements, queue);
            updateCount += fixInvalidPreviousReferences(queueElements, queue);
            updateCount += fixInvalidNextReferences(queueElements, queue);
            updateCount += bridgeDisconnectedQueueComposition(queueElements, queue);
        }
        
        return updateCount;
    }

	private int fixInvalidStartElement(Map<Long, QueueElementJpa> queueElements, QueueJpa queue) throws QException {
		QueueElementJpa startElement = null;
		
		// Runs only when no element has a null previous. With a tail, it walks back from it;
		// without one, it takes the first element in map order whose previous id is not in the
		// map.
		if(hasNoFirstElement(queueElements.values())) {
			QueueElementJpa lastElement = getLastQueueElementInQueue(queueElements.values());
			if(lastElement == null) {
				for (QueueElementJpa element : queueElements.values()) {
					if(hasNonExistingPreviousReference(element, queueElements)) {
						startElement = element;
						break;
					}
				}
			} else {
				// Example: 7.prev=6, 6.prev=5, 5.prev=4 with 4 absent and 7 the tail: the walk
				// goes 7, 6, 5 and returns 5, which then becomes the head.
				startElement = findClosestElementWithInvalidPreviousReferenceStartingFromElement(lastElement, queueElements);
			}

			if(startElement != null) {
				log.error("Resolving start of queue [{}] on branch [{}] with element [{}]", queue.getId(), queue.getBranchId(), startElement.getId());
				startElement.setPrevious(null);
				queueElementDao.update(startElement);
			}
		}
		// At most one start element is changed, so this pass adds 0 or 1.
		return zeroIfNullOtherwiseOne(startElement);
	}

	private int zeroIfNullOtherwiseOne(QueueElementJpa startElement) {
		return (startElement == null ? 0 : 1);
	}

	private int fixInvalidPreviousReferences(Map<Long, QueueElementJpa> queueElements, QueueJpa queue) throws QException {
		int updateCount = 0;
		for (QueueElementJpa element : queueElements.values()) {
			// A dangling previous is rewired to the element whose next names this one; if no such
			// element exists, the dangling id stays as it is.
			if(hasNonExistingPreviousReference(element, queueElements)) {
				QueueElementJpa validPreviousElement = findElementWhichHasNextReferencingElement(element.getId(), queueElements);
				if(validPreviousElement != null) {
					log.error("Resolving invalid previous reference for element [{}] by connecting element [{}] to it in queue [{}] on branch [{}]", element.getId(), validPreviousElement.getId(), queue.getId(), queue.getBranchId());
					element.setPrevious(validPreviousElement.getId());
					queueElementDao.update(element);
					updateCount++;
				}
			}
		}
		return updateCount;
	}

	private boolean hasNonExistingPreviousReference(QueueElementJpa element, Map<Long, QueueElementJpa> validQueueElements) {
		// A null previous marks a head and is not treated as dangling.
		return element.getPrevious() != null && validQueueElements.get(element.getPrevious()) == null;
	}

	/**
	 * Returns the first match in HashMap iteration order, so if several elements name the same
	 * next, which one is used is not fixed.
	 */
	private QueueElementJpa findElementWhichHasNextReferencingElement(Long targetElementId, Map<Long, QueueElementJpa> queueElements) {
		for (QueueElementJpa element : queueElements.values()) {
			if(targetElementId.equals(element.getNext())) {
				return element;
			}
		}
		return null;
	}

	private int fixInvalidNextReferences(Map<Long, QueueElementJpa> queueElements, QueueJpa queue) throws QException {
		int updateCount = 0;
		for (QueueElementJpa element : queueElements.values()) {
			if(hasNonExistingNextReference(element, queueElements)) {
				// Mirror of the previous-reference pass: the next id is set to the element whose
				// previous names this one, and left dangling when none does.
				QueueElementJpa validNextElement = findElementWhichHasPreviousReferencingElement(element.getId(), queueElements);
				if(validNextElement != null) {
					log.error("Resolving invalid next reference for element [{}] with next value [{}] in queue [{}] on branch [{}]", element.getId(), validNextElement.getId(), queue.getId(), queue.getBranchId());
					element.setNext(validNextElement.getId());
					queueElementDao.update(element);
					updateCount++;
				}

			}
		}
		return updateCount;
	}

	private QueueElementJpa findElementWhichHasPreviousReferencingElement(Long targetElementId, Map<Long, QueueElementJpa> queueElements) {
		for (QueueElementJpa element : queueElements.values()) {
			if(targetElementId.equals(element.getPrevious())) {
				return element;
			}
		}
		return null;
	}

	private boolean hasNonExistingNextReference(QueueElementJpa element, Map<Long, QueueElementJpa> validQueueElements) {
		return element.getNext() != null && validQueueElements.get(element.getNext()) == null;
	}

	private QueueElementJpa findClosestElementWithInvalidPreviousReferenceStartingFromElement(QueueElementJpa elementToTraverseFrom, Map<Long, QueueElementJpa> elements) {
		QueueElementJpa currentElement = elementToTraverseFrom;
		
		// The loop is capped at the map size, so a cycle of valid links ends with null instead of
		// looping forever.
		for (int index = 0; index < elements.size(); index++) {
			// Reaching a head (null previous) means the chain back from the start is whole, so
			// there is nothing to return.
			if(currentElement.getPrevious() == null) {
				return null;
			}
			
			if(elements.get(currentElement.getPrevious()) == null) {
				return currentElement;
			}
			
			currentElement = elements.get(currentElement.getPrevious());
		}
		
		return null;
	}

	private int fixInvalidEndElement(Map<Long, QueueElementJpa> queueElements, QueueJpa queue) throws QException {
		QueueElementJpa lastElement = null;
		// Runs only when no element has a null next and a head exists; with neither a head nor a
		// tail, the end is left unresolved.
		if(hasNoLastElement(queueElements.values())) {
			QueueElementJpa firstElement = getFirstQueueElementInQueue(queueElements.values());
			if(firstElement != null) {
				// Example: head 1 with 1.next=2, 2.next=3 and 3 absent: the walk returns 2, whose
				// next is then cleared.
				lastElement = findClosestElementWithInvalidNextReferenceStartingFromElement(firstElement, queueElements);
			}
		}
		
		if(lastElement != null) {
			log.error("Resolving end of queue [{}] with element [{}] on branch [{}]", queue.getId(), lastElement.getId(), queue.getBranchId());
			lastElement.setNext(null);
			queueElementDao.update(lastElement);
		}

		return zeroIfNullOtherwiseOne(lastElement);
	}

	private QueueElementJpa findClosestElementWithInvalidNextReferenceStartingFromElement(QueueElementJpa elementToTraverseFrom, Map<Long, QueueElementJpa> elements) {
		QueueElementJpa currentElement = elementToTraverseFrom;
		
		// Same cap and logic as the backward walk, following next ids from the head.
		for (int index = 0; index < elements.size(); index++) {
			if(currentElement.getNext() == null) {
				return null;
			}
			
			if(elements.get(currentElement.getNext()) == null) {
				return currentElement;
			}
			
			currentElement = elements.get(currentElement.getNext());
		}
		
		return null;
	}
	
	private int bridgeDisconnectedQueueComposition(Map<Long, QueueElementJpa> queueElements, QueueJpa queue) throws QException {
    	int updateCount = 0;

    	QueueElementJpa firstElement = getFirstQueueElementInQueue(queueElements.values());
    	QueueElementJpa lastElement = getLastQueueElementInQueue(queueElements.values());
    	
    	// Walks forward from the head and backward from the tail; if both stop at a dangling id,
    	// the two pieces are joined. Example: 1.next=2, 2.next=9 with 9 absent, 3.prev=8 with 8
    	// absent, 3.next=4 and 4 the tail: 2 and 3 are linked both ways.
    	if(firstElement != null && lastElement != null) {
    		QueueElementJpa endOfFirstPartOfQueue = findClosestElementWithInvalidNextReferenceStartingFromElement(firstElement, queueElements);
    		QueueElementJpa startOfSecondPartOfQueue = findClosestElementWithInvalidPreviousReferenceStartingFromElement(lastElement, queueElements);
    		
    		if(endOfFirstPartOfQueue != null && startOfSecondPartOfQueue != null) {
    			log.error("Resolving disconnected queue with elements [{}] and [{}] in queue [{}] on branch [{}]", endOfFirstPartOfQueue.getId(), startOfSecondPartOfQueue.getId(), queue.getId(), queue.getBranchId());
    			connectElements(endOfFirstPartOfQueue, startOfSecondPartOfQueue);
    			// Only one gap is bridged per call, so a queue split into three pieces needs
    			// another call.
    			updateCount++;
    		}
    	}
    	
    	return updateCount;
	}

	/**
	 * Sets both directions and persists both elements so the two sides of the new link agree.
	 */
	private void connectElements(QueueElementJpa startElement, QueueElementJpa endElement) throws QException {
		startElement.setNext(endElement.getId());
		endElement.setPrevious(startElement.getId());

		queueElementDao.update(startElement);
		queueElementDao.update(endElement);
	}

	private Map<Long, QueueElementJpa> getQueueElementsForQueue(Long queueId) throws QException {
		List<QueueElementJpa> unsortedQueueElements = queueElementDao.findAllByQueue(queueId);
		Map<Long, QueueElementJpa> queueElementsById = new HashMap<>();
		// Elements sharing an id collapse to the last one returned by the DAO.
		for (QueueElementJpa queueElement : unsortedQueueElements) {
			queueElementsById.put(queueElement.getId(), queueElement);
		}
		return queueElementsById;
	}

	private QueueElementJpa getFirstQueueElementInQueue(Collection<QueueElementJpa> queueElementsById) {
		for (QueueElementJpa queueElement : queueElementsById) {
			// With several heads present, the first one in map iteration order is returned.
			if(queueElement.getPrevious() == null) {
				return queueElement;
			}
		}
		return null;
	}
	
	private QueueElementJpa getLastQueueElementInQueue(Collection<QueueElementJpa> queueElements) {
		for (QueueElementJpa queueElement : queueElements) {
			if(queueElement.getNext() == null) {
				return queueElement;
			}
		}
		return null;
	}
	
	private boolean hasNoFirstElement(Collection<QueueElementJpa> queueElements) {
		return getFirstQueueElementInQueue(queueElements) == null;
	}
	
	private boolean hasNoLastElement(Collection<QueueElementJpa> queueElements) {
		return getLastQueueElementInQueue(queueElements) == null;
	}
}
