/*
 * Holds a queue element id with the ids of its previous and next neighbours, a mutable record of
 * one link position in a queue.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

public class QueueElementPosition {

	private Long queueElementId;
	private Long previousQueueElementId;
	private Long nextQueueElementId;

	/**
	 * Constructor
	 * 
	 * @param queueElementId
	 * @param previousQueueElementId
	 * @param nextQueueElementId
	 */
	public QueueElementPosition(Long queueElementId,
			Long previousQueueElementId, Long nextQueueElementId) {
		// No argument is checked, so any id may be null.
		this.queueElementId = queueElementId;
		this.previousQueueElementId = previousQueueElementId;
		this.nextQueueElementId = nextQueueElementId;
	}

	public Long getQueueElementId() {
		return queueElementId;
	}

	public void setQueueElementId(Long queueElementId) {
		this.queueElementId = queueElementId;
	}

	public Long getPreviousQueueElementId() {
		return previousQueueElementId;
	}

	public void setPreviousQueueElementId(Long previousQueueElementId) {
		this.previousQueueElementId = previousQueueElementId;
	}

	public Long getNextQueueElementId() {
		return nextQueueElementId;
	}

	public void setNextQueueElementId(Long nextQueueElementId) {
		this.nextQueueElementId = nextQueueElementId;
	}

	/**
	 * A null next id marks the tail, as in the last-element query on queue elements; the previous
	 * id is left unchanged.
	 */
	public void setAsLast() {
		this.nextQueueElementId = null;
	}

	/**
	 * A null previous id marks the head, which the first-element query looks for; the next id is
	 * left unchanged.
	 */
	public void setAsFirst() {
		this.previousQueueElementId = null;
	}

}
